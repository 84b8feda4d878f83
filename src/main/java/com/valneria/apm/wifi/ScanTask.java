/*
 * Runs one subnet host count on the scanner's executor thread. It converts the connected IP to
 * text and to an int, looks up the prefix length, and runs ArpScanner.scan() synchronously. That
 * thread stays busy until the scan returns, and any exception is swallowed.
 */
package com.valneria.apm.wifi;

import android.net.wifi.WifiInfo;

class ScanTask implements Runnable {
    final WifiScanner owner;
    final WifiInfo info;

    ScanTask(WifiScanner owner, WifiInfo wifiInfo) {
        this.owner = owner;
        this.info = wifiInfo;
    }

    @Override
    public void run() {
        try {
            String hostAddress = owner.convertAddress(info.getIpAddress(), String.class);
            Integer address = owner.convertAddress(info.getIpAddress(), Integer.class);
            int prefixLength = owner.prefixLength(hostAddress);
            // 0 is prefixLength's "unknown"; as a prefix it would probe the whole address space.
            if (prefixLength <= 0) {
                return;
            }
            ArpScanner scanner = new ArpScanner(address, prefixLength);
            scanner.scan();
        } catch (Exception e) {

        }
    }
}
