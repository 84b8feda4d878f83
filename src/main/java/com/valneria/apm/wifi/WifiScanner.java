/*
 * Runs rate-limited Wi-Fi diagnostics. The constructor registers a ScanResultReceiver for
 * scan-result broadcasts. scan() marks a scan as in progress, asks WifiManager to scan, and queues
 * a ScanTask for the subnet host count. The receiver reads enabled, scanInProgress and wifiManager
 * and calls overlaps(); ScanTask calls convertAddress() and prefixLength(). onDestroy() stops the
 * executor and unregisters the receiver.
 */
package com.valneria.apm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.valneria.apm.apm.ScanControl;
import com.valneria.apm.cloudcontrol.APMCCStrategy;
import com.valneria.apm.util.Logger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiScanner implements ScanControl {

    /**
     * Written by pause() and resume() and read by the receiver on another thread, hence volatile;
     * scan() does not check it.
     */
    volatile boolean enabled = true;

    @SuppressWarnings("FieldCanBeLocal")
    volatile boolean scanInProgress = false;


    final WifiManager wifiManager;

    @SuppressWarnings("FieldCanBeLocal")
    Context context = null;

    private int scanIntervalSeconds;
    private long lastScanTime= 0;
    @SuppressWarnings("FieldCanBeLocal")
    private ExecutorService executor;

    BroadcastReceiver receiver = new ScanResultReceiver(this);


    public WifiScanner(Context context, APMCCStrategy apmccStrategy) {
        // A single thread, so ScanTasks queued by successive scan() calls run one after another.
        executor = Executors.newSingleThreadExecutor(new ScannerThreadFactory(this));

        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        scanIntervalSeconds = apmccStrategy.getWifiScanInterval();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.context.registerReceiver(receiver, filter);
    }

    final int prefixLength(String address) {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            return 0;
        }
        int prefix = Integer.bitCount(dhcp.netmask);
        // Implausible counts, such as 0 when DHCP gave no mask, fall back to the interface's own
        // prefix. If that lookup finds no matching address or throws, the small DHCP count is
        // still returned.
        if (prefix < 4 || prefix > 32) {

            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);

                if (iface == null) {
                    return 0;
                }

                List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    if (inetAddress != null && inetAddress.equals(addr.getAddress())) {
                        return addr.getNetworkPrefixLength();
                    }
                }
            } catch (SocketException | UnknownHostException ignored) {
            }
        }
        return prefix;
    }

    <T> T convertAddress(int ipAddress, Class<T> outputType) throws UnknownHostException {

        byte[] bytes = BigInteger.valueOf(
                ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                        Integer.reverseBytes(ipAddress) :
                        ipAddress
        ).toByteArray();

        if (outputType.isInstance("")) {
            InetAddress address = InetAddress.getByAddress(bytes);
            return outputType.cast(address.getHostAddress());
        }

        // Other types get the 4 bytes read back as a big-endian int, so a first octet of 128 or
        // more gives a negative value. The cast succeeds only for Integer.
        return outputType.cast(
                new BigInteger(
                        InetAddress.getByAddress(bytes).getAddress()
                ).intValue()
        );
    }

    /**
     * True when any range in one list shares more than an edge point with any range in the other.
     * (2402, 2422) vs (2417, 2437) overlaps because 2422 > 2417; (2402, 2422) vs (2422, 2442) does
     * not. An empty list on either side gives false.
     */
    boolean overlaps(List<Pair<Integer, Integer>> ranges, List<Pair<Integer, Integer>> other) {
        for (Pair<Integer, Integer> range : ranges) {
            int left = range.first;
            int right = range.second;
            for (Pair<Integer, Integer> otherRange : other) {
                int otherLeft = otherRange.first;
                int otherRight = otherRange.second;
                if (left <= otherLeft) {
                    if (right > otherLeft)
                        return true;
                } else {
                    if (left < otherRight)
                        return true;
                }
            }
        }
        return false;
    }


    private boolean isWifiConnected() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return connected;
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        return connected;
    }

    @Override
    public void pause() {
        enabled = false;
    }

    @Override
    public void resume() {
        enabled = true;
    }

    public void scan() {
        if (wifiManager == null || scanIntervalSeconds == 0) {
            return;
        }

        if (!isWifiConnected()) {
            Logger.warn("Can not scan wifi info, no connect");
            return;
        }

        // Whole seconds: with a 60-second interval and a last scan at 1000, calls before 1060 are
        // rejected, and an interval of 0 already returned above.
        long now = System.currentTimeMillis() / 1000;
        if (now < lastScanTime + scanIntervalSeconds) {
            Logger.warn("Failed to scan wifi info, too often");
            return;
        }
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        if(wifiInfo == null) {
            return;
        }

        scanInProgress = true;
        // The timestamp is set before startScan(), so a failed or throwing request still counts
        // toward the rate limit.
        lastScanTime = now;
        Logger.debug("scan wifi");
        try {
            if (!wifiManager.startScan()) {
                Logger.warn("failed to scan wifi");
            }
        } catch (Exception e) {
            Logger.info("scan wifi " + e.getMessage());
        }
        executor.execute(new ScanTask(this, wifiInfo));
    }

    @Override
    public void onDestroy() {
        // shutdown() lets a ScanTask already queued finish and refuses only new ones.
        executor.shutdown();

        if (context == null) {
            return;
        }

        if (receiver == null) {
            return;
        }

        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.error("unregister error: " + e.getMessage());
        }
    }
}
