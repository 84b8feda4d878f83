/*
 * Decides whether the app is running on an emulator by combining independent heuristics:
 * dial-intent resolution, Build fields, CPU info text, known emulator device files, and a second
 * group of checks that read system properties through PropertiesGet. isSimulator is the only
 * public entry point; it runs every check, logs each outcome and returns true if any single check
 * fires. The checks share no state except the constant pipe list, so they can run in any order.
 */
package com.teltatra.sdk.allin.plugin.simulator_checker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.FileUtil;
import com.teltatra.sdk.allin.plugin.simulator_checker.jni.PropertiesGet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 模拟器检测
 */
public class SimulatorChecker {
    private static final String TAG = "SimulatorChecker";

    /**
     * Device paths whose mere existence counts as evidence of an emulator in checkPipes.
     */
    private static final String[] known_pipes = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    /**
     * Each check is stored in a local before the OR, so all five always run and are logged, even
     * when an earlier one is already true.
     */
    public static boolean isSimulator(Context context) {
        boolean checkCallPhone = checkCallPhone(context);
        boolean checkFeatures = checkFeatures();
        boolean checkIsNotRealPhone = checkIsNotRealPhone();
        boolean checkPipes = checkPipes();
        boolean mayOnEmulator = mayOnEmulator();

        boolean result = checkCallPhone || checkFeatures || checkIsNotRealPhone || checkPipes || mayOnEmulator;

        Flog.d(TAG,
                "模拟器检测结果（true模拟器，false手机）："+ result+"\n" +
                        "拨号检测："+checkCallPhone+"\n" +
                        "特征参数设备信息检测："+checkFeatures+"\n" +
                        "cup信息检测："+checkIsNotRealPhone+"\n" +
                        "特有文件检测："+checkPipes+"\n" +
                        "JIN检测："+mayOnEmulator
        );
        return result;
    }

    private static boolean checkCallPhone(Context context) {
        // API levels above 29 skip this check and report false, so it cannot flag devices from
        // Android 11 on.
        if (Build.VERSION.SDK_INT > 29) {
            Flog.d(TAG, "android11设备 跳过拨号检测");
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("tel:" + "123456"));
            intent.setAction(Intent.ACTION_DIAL);
            // The device counts as an emulator when no activity can handle a dial intent for a
            // dummy number; any exception is logged and treated as not an emulator.
            return intent.resolveActivity(context.getPackageManager()) == null;
        } catch (Exception e) {
            Flog.d(TAG, "拨号检测异常，跳过：" + e.getMessage());
        }
        return false;
    }

    private static boolean checkFeatures() {
        // Any single match among these Build substrings is enough, e.g. a FINGERPRINT starting
        // with "generic" or containing "vbox" in any case.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                ;
    }

    private static boolean checkIsNotRealPhone() {
        String cpuInfo = readCpuInfo();
        // The raw file text is matched as-is against lowercase "intel" and "amd"; if reading fails
        // the text is empty and the result is false.
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    private static String readCpuInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Lines are rejoined with "\n"; an IOException leaves whatever was read so far in the
            // builder.
            try (BufferedReader reader = new BufferedReader(
                    new java.io.FileReader("/proc/cpuinfo"));
            ) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    private static boolean checkPipes() {
        // Returns on the first path that exists, so later entries are not checked once one is
        // found.
        for (String pipe : known_pipes) {
            File qemu_socket = new File(pipe);
            if (qemu_socket.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four property and file checks all run before the OR so each result is logged.
     */
    private static boolean mayOnEmulator() {
        boolean qemu = mayOnEmulatorViaQEMU();
        boolean build = isEmulatorViaBuild();
        boolean abi = isEmulatorFromAbi();
        boolean cpu = isEmulatorFromCpu();
        Flog.d(TAG,
                "JNI方法检测：\n" +
                        "QEMU检测：" + qemu + "\n" +
                        "Build检测：" + build + "\n" +
                        "abi检测：" + abi + "\n" +
                        "cup检测：" + cpu
        );
        return qemu || build || abi || cpu;
    }

    private static boolean isEmulatorViaBuild() {
        // The three properties are tried in order (model containing "sdk", manufacturer containing
        // "unknown", device containing "generic"), each lowercased first; an empty value skips
        // that test.
        if (!TextUtils.isEmpty(PropertiesGet.getString("ro.product.model")) &&
                PropertiesGet.getString("ro.product.model").toLowerCase().contains("sdk")) {
            return true;
        }
        if (!TextUtils.isEmpty(PropertiesGet.getString("ro.product.manufacturer")) &&
                PropertiesGet.getString("ro.product.manufacturer").toLowerCase()
                        .contains("unknown")) {
            return true;
        }
        if (!TextUtils.isEmpty(PropertiesGet.getString("ro.product.device")) &&
                PropertiesGet.getString("ro.product.device").toLowerCase()
                        .contains("generic")) {
            return true;
        }
        return false;
    }

    private static boolean mayOnEmulatorViaQEMU() {
        // Only the exact value "1" counts; any other value, including empty, gives false.
        if ("1".equals(PropertiesGet.getString("ro.kernel.qemu"))) {
            return true;
        }
        return false;
    }

    private static boolean isEmulatorFromCpu() {
        String cpu = FileUtil.readFile("/proc/cpuinfo");
        if (!TextUtils.isEmpty(cpu)) {
            // Unlike checkIsNotRealPhone, the text is lowercased before matching, so "Intel" or
            // "AMD" in any case also match.
            if (cpu.toLowerCase().contains("intel") || cpu.toLowerCase().contains("amd")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmulatorFromAbi() {
        String abi = PropertiesGet.getString("ro.product.cpu.abi");
        if (!TextUtils.isEmpty(abi)) {
            // Any ABI containing "x86" matches, for example both "x86" and "x86_64".
            return abi.contains("x86");
        }
        return false;
    }
}
