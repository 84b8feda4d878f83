package com.teltatra.sdk.allin.plugin.monitor.performance;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

/**
 * The performance thread of a game scene. While a scene runs it counts the frames drawn on the
 * main thread and samples the app's CPU and memory once a second; it prints the figures every
 * print interval and reports them every report interval (allin_sdk_performance_fps,
 * allin_sdk_performance_Info). Intervals are in seconds; quitting the scene reports what is left.
 */
public class ReportTask extends Thread {
    private static final String TAG = "PerformanceReportTask";

    static final String EVENT_FPS = "allin_sdk_performance_fps";
    static final String EVENT_PERFORMANCE_INFO = "allin_sdk_performance_Info";
    private static final long SAMPLE_MILLIS = 1000L;
    private static final int MAX_FRAMES_PER_SAMPLE = 240;

    private volatile int mFPSPrintInterval = 10;
    private volatile int mFPSReportInterval = 120;
    private volatile int mPerformancePrintInterval = 20;
    private volatile int mPerformanceReportInterval = 300;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the scene state and the samples; the thread waits on it while no scene runs.
     */
    private final Object mLock = new Object();
    private volatile boolean mSceneStarted;

    /**
     * Frames drawn since the last sample, counted on the main thread. Counting pauses at
     * MAX_FRAMES_PER_SAMPLE until the next sample, so a host whose frames take no time (a test
     * host) cannot keep the main thread in frame callbacks.
     */
    private volatile int mFrames;
    private volatile boolean mFrameCallbackPosted;
    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!mSceneStarted) {
                mFrameCallbackPosted = false;
                return;
            }
            mFrames++;
            if (mFrames < MAX_FRAMES_PER_SAMPLE) {
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                mFrameCallbackPosted = false;
            }
        }
    };

    private final Stats mFps = new Stats();
    private final Stats mCpu = new Stats();
    private final Stats mMemory = new Stats();
    private int mTicks;
    private long mLastCpuTime = -1;
    private long mLastSampleNanos;

    public ReportTask() {
        super("allin-performance-report");
        setDaemon(true);
    }

    /**
     * Samples once a second while a scene runs, and sleeps while none does.
     */
    @Override
    public void run() {
        while (true) {
            try {
                long lastSample;
                long sleepMillis;
                synchronized (mLock) {
                    while (!mSceneStarted) {
                        mLock.wait();
                    }
                    lastSample = mLastSampleNanos;
                    sleepMillis = SAMPLE_MILLIS - (System.nanoTime() - lastSample) / 1000000L;
                }
                if (sleepMillis > 0) {
                    Thread.sleep(sleepMillis);
                }
                synchronized (mLock) {
                    if (mSceneStarted && mLastSampleNanos == lastSample) {
                        tick();
                    }
                }
            } catch (InterruptedException e) {
                Flog.d(TAG, "report task stopped");
                return;
            } catch (Exception e) {
                Flog.e(TAG, "sample failed", e);
            }
        }
    }

    /**
     * Whether a scene is being measured.
     */
    public boolean isStart() {
        return mSceneStarted;
    }

    /**
     * Starts measuring a scene; a scene already running goes on.
     */
    public void startScene() {
        synchronized (mLock) {
            if (mSceneStarted) {
                return;
            }
            resetAll();
            mLastCpuTime = readProcessCpuTime();
            mLastSampleNanos = System.nanoTime();
            mSceneStarted = true;
            mLock.notifyAll();
        }
        postFrameCallback();
        Flog.d(TAG, "start scene: " + PerformanceManager.get().getSceneName());
    }

    /**
     * Stops measuring the scene and reports what was not reported yet.
     */
    public void quite() {
        synchronized (mLock) {
            if (!mSceneStarted) {
                return;
            }
            mSceneStarted = false;
            reportFps();
            reportPerformanceInfo();
        }
        mMainHandler.post(() -> {
            Choreographer.getInstance().removeFrameCallback(mFrameCallback);
            mFrameCallbackPosted = false;
        });
        Flog.d(TAG, "quit scene: " + PerformanceManager.get().getSceneName());
    }

    public void setFPSPrintInterval(int seconds) {
        mFPSPrintInterval = Math.max(1, seconds);
    }

    public void setFPSReportInterval(int seconds) {
        mFPSReportInterval = Math.max(1, seconds);
    }

    public void setPerformancePrintInterval(int seconds) {
        mPerformancePrintInterval = Math.max(1, seconds);
    }

    public void setPerformanceReportInterval(int seconds) {
        mPerformanceReportInterval = Math.max(1, seconds);
    }

    /**
     * FPS figures not reported yet: allinScene, allinFpsAvg, allinFpsMin, allinFpsMax,
     * allinFpsSamples; empty when there are none.
     */
    public HashMap<String, Object> getFPSMap() {
        HashMap<String, Object> map = new HashMap<>();
        synchronized (mLock) {
            if (mFps.count == 0) {
                return map;
            }
            map.put(PerformanceManager.KEY_SCENE, PerformanceManager.get().getSceneName());
            map.put("allinFpsAvg", mFps.avg());
            map.put("allinFpsMin", mFps.min);
            map.put("allinFpsMax", mFps.max);
            map.put("allinFpsSamples", mFps.count);
        }
        return map;
    }

    /**
     * CPU (% of one core) and memory (MB) figures not reported yet: allinScene, allinCpuAvg,
     * allinCpuMax, allinMemoryAvg, allinMemoryMax, allinPss, allinSamples; empty when there are
     * none.
     */
    public HashMap<String, Object> getPerformanceInfoMap() {
        HashMap<String, Object> map = new HashMap<>();
        synchronized (mLock) {
            if (mCpu.count == 0) {
                return map;
            }
            map.put(PerformanceManager.KEY_SCENE, PerformanceManager.get().getSceneName());
            map.put("allinCpuAvg", mCpu.avg());
            map.put("allinCpuMax", mCpu.max);
            map.put("allinMemoryAvg", mMemory.avg());
            map.put("allinMemoryMax", mMemory.max);
            map.put("allinSamples", mCpu.count);
        }
        try {
            map.put("allinPss", Debug.getPss() / 1024);
        } catch (Throwable ignored) {
            // Not every device lets the app read its own PSS.
        }
        return map;
    }

    private void postFrameCallback() {
        mFrameCallbackPosted = true;
        mMainHandler.post(() -> {
            Choreographer.getInstance().removeFrameCallback(mFrameCallback);
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        });
    }

    /**
     * One sample, with the prints and reports that fall due; runs holding mLock.
     */
    private void tick() {
        sample();
        mTicks++;
        if (mTicks % mFPSPrintInterval == 0) {
            PerformanceManager.get().printLog("fps " + getFPSMap());
        }
        if (mTicks % mPerformancePrintInterval == 0) {
            PerformanceManager.get().printLog("performance " + getPerformanceInfoMap());
        }
        if (mTicks % mFPSReportInterval == 0) {
            reportFps();
        }
        if (mTicks % mPerformanceReportInterval == 0) {
            reportPerformanceInfo();
        }
    }

    private void sample() {
        long now = System.nanoTime();
        double seconds = (now - mLastSampleNanos) / 1e9;
        mLastSampleNanos = now;
        if (seconds < SAMPLE_MILLIS / 2000.0) {
            // The clock did not move with the sleep (a host that fakes time): take the interval.
            seconds = SAMPLE_MILLIS / 1000.0;
        }

        int frames = mFrames;
        mFrames = 0;
        if (!mFrameCallbackPosted) {
            postFrameCallback();
        }
        mFps.add(Math.round(frames / seconds));

        long cpuTime = readProcessCpuTime();
        double cpu = 0;
        if (cpuTime >= 0 && mLastCpuTime >= 0) {
            // Clock ticks are 1/100 s on Android and Linux.
            cpu = (cpuTime - mLastCpuTime) / 100.0 / seconds * 100;
        }
        mLastCpuTime = cpuTime;
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize()) / (1024 * 1024);
        mCpu.add(Math.round(cpu));
        mMemory.add(usedMb);
    }

    private void reportFps() {
        HashMap<String, Object> map = getFPSMap();
        mFps.reset();
        if (!map.isEmpty()) {
            PerformanceReport.report(EVENT_FPS, map);
        }
    }

    private void reportPerformanceInfo() {
        HashMap<String, Object> map = getPerformanceInfoMap();
        mCpu.reset();
        mMemory.reset();
        if (!map.isEmpty()) {
            PerformanceReport.report(EVENT_PERFORMANCE_INFO, map);
        }
    }

    private void resetAll() {
        mTicks = 0;
        mFrames = 0;
        mFps.reset();
        mCpu.reset();
        mMemory.reset();
    }

    /**
     * utime + stime of this process in clock ticks, from /proc/self/stat; -1 when unreadable.
     */
    private static long readProcessCpuTime() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return -1;
            }
            // The name field may hold spaces; the fields counted below start after its ')'.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            return -1;
        }
    }

    private static class Stats {
        long count;
        long total;
        long min;
        long max;

        void add(long value) {
            min = count == 0 ? value : Math.min(min, value);
            max = count == 0 ? value : Math.max(max, value);
            total += value;
            count++;
        }

        long avg() {
            return count == 0 ? 0 : total / count;
        }

        void reset() {
            count = 0;
            total = 0;
            min = 0;
            max = 0;
        }
    }
}
