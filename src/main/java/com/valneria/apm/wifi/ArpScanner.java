/*
 * Counts the devices on the current subnet. scan() first checks that the neighbor table can be
 * read. It then splits the subnet's host range across a thread pool of HostProbeTask probes and
 * waits for them. Last, readNeighbors() reads the kernel neighbor table and posts the number of
 * usable entries to TApmNativeHelper. The probes only serve to get addresses resolved into that
 * table before it is read. On Android Q and later both the check and the read use the "ip
 * neighbor" command; earlier versions use /proc/net/arp.
 */
package com.valneria.apm.wifi;

import android.os.Build;
import android.util.Pair;

import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ArpScanner {

    private int networkAddress = 0;
    private int prefixLength = 0;

    public ArpScanner(int address, int prefixLength) {
        this.networkAddress = address;
        this.prefixLength = prefixLength;
    }

    /**
     * Reads the neighbor table and reports the number of hosts found.
     */
    private void readNeighbors() {
        List<Pair<String, String>> neighborEntries = new ArrayList<>(); // <IP, MAC>

        BufferedReader br = null;
        String line;

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                Runtime runtime = Runtime.getRuntime();
                Process process = runtime.exec("ip neighbor");
                process.waitFor();

                // A nonzero exit returns before anything is posted; br is still null, so the
                // finally block has nothing to close.
                if(process.exitValue() != 0)
                    return;

                br = new BufferedReader((new InputStreamReader(process.getInputStream(), "UTF-8")));

                while ((line = br.readLine()) != null) {
                    String[] splitted = line.split("\\s+");

                    // Resolved lines look like "IP dev IFACE lladdr MAC STATE", with the MAC in
                    // field 4. Lines with at most four fields have no link-layer address and are
                    // skipped.
                    if (splitted.length <= 4)
                        continue;

                    String ipString = splitted[0];

                    // The first field is an address literal, so getByName parses it without a
                    // lookup. A malformed field throws, and the catch below ends the whole read
                    // without posting.
                    InetAddress ipAddress = InetAddress.getByName(ipString);
                    // skip link-local and loopback addresses
                    if (ipAddress.isLinkLocalAddress() || ipAddress.isLoopbackAddress()) {
                        continue;
                    }
                    String mac = splitted[4];
                    // The last field is the neighbor state. FAILED and INCOMPLETE entries never
                    // learned a MAC, so they are not counted.
                    String lastColumn = splitted[splitted.length - 1];

                    if ("FAILED".equals(lastColumn) ||
                            "INCOMPLETE".equals(lastColumn)) {
                        continue;
                    }
                    neighborEntries.add(new Pair<>(ipString, mac));
                }
            } else {
                // /proc/net/arp columns are IP address, HW type, Flags, HW address, Mask and
                // Device, so fields 0, 2 and 3 are the IP, the flags and the MAC.
                br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/arp"), "UTF-8"));
                // skip the header line
                br.readLine();
                while ((line = br.readLine()) != null) {
                    String[] splitted = line.split("\\s+");
                    String ip = splitted[0];
                    String flags = splitted[2];
                    String mac = splitted[3];

                    // Flags 0x0 marks an entry that never completed, and an all-zero MAC means no
                    // hardware address was learned; neither is counted.
                    if ("0x0".equals(flags) || "00:00:00:00:00:00".equals(mac)) {
                        continue;
                    }

                    neighborEntries.add(new Pair<>(ip, mac));
                }
            }

            Logger.debug("Wifi GetScanResult " + neighborEntries.size());
            TApmNativeHelper.postWifiHosts(neighborEntries.size());
        } catch (Exception e) {
            Logger.error("Unable to read ARP entries: " + e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void scan() {
        Logger.debug("wifi info, begin scan host");
        // On Q and later, a trial run of "ip neighbor" must exit 0. An IOException or an interrupt
        // is only logged, and the scan goes on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Runtime runtime = Runtime.getRuntime();
                Process process = runtime.exec("ip neighbor");
                process.waitFor();
                if (process.exitValue() != 0) {
                    Logger.info("Unable to access ARP entries");
                    return;
                }
            } catch (IOException | InterruptedException e) {
                Logger.error(e.getMessage());
            }
        } else {
            File file = new File("/proc/net/arp");
            if (!file.exists()) {
                Logger.info("Unable to find ARP table");
                return;
            }
            if (!file.canRead()) {
                Logger.info("Unable to find ARP table");
            }
        }
        int neighbors = 32 - this.prefixLength;
        int hosts = 32 - this.prefixLength;
        int hostAddresses = (int) Math.pow(2, neighbors); // addresses in the subnet

        // The network address of the subnet.
        int endAddress = -1 >> hosts << hosts & this.networkAddress;
        // The first address of the network range.
        int startAddress = endAddress + 1;
        // Use a executor pool to probe ports.
        ExecutorService executor = Executors.newCachedThreadPool();
        // Number of threads.
        int threadStatusCount = 32 - this.prefixLength;
        // The interval of hosts thread will probe.
        int probeInterval = (int) Math.ceil((double) (hostAddresses - 2) / threadStatusCount);
        // End of the first probe range.
        endAddress = startAddress + probeInterval - 2;
        // Traced for a /24 relative to the base: the tasks cover 1–31, 32–63, 64–95 … 224–255. The
        // first range is one shorter because it starts at base + 1.
        for (int i = 0; i < threadStatusCount; i++) {
            executor.execute(new HostProbeTask(startAddress, endAddress));
            // Next range starts after the previous one.
            startAddress = endAddress + 1;
            // endAddress + probeInterval
            endAddress = startAddress + probeInterval - 1;
        }

        // shutdown() refuses new tasks but lets the submitted ones run. awaitTermination then
        // waits up to two minutes before shutdownNow interrupts the tasks still running.
        executor.shutdown();

        try {
            executor.awaitTermination(2, TimeUnit.MINUTES);
            executor.shutdownNow();
        } catch (InterruptedException ignored) {
        }

        // The table is read only after the probes, so entries they caused are included in the
        // count.
        readNeighbors();
    }

}
