/*
 * Describes the access point the device is connected to. The constructor captures the BSSID, the
 * link speed and a gateway guessed from the IP address. update() later adds frequency, band, RSSI,
 * channel width and occupied frequency ranges from the matching scan result. The static
 * scanOccupiedRanges() computes the same ranges for any scan result, so callers can compare the
 * two lists for overlap. Widths and ranges exist only from Android M on; before that the lists
 * stay empty.
 */
package com.valneria.apm.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Pair;

import com.valneria.apm.util.Logger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WifiConnection {

    private String bssid;
    private String gateway;
    private int linkSpeed;
    /**
     * These stay 0, and band and width stay unknown, until update() runs.
     */
    private int primaryFrequency = 0;
    private int centerFreq0 = 0;
    private int centerFreq1 = 0;
    private int rssi = 0;
    private Band band = Band.GHZ_UNKNOWN;
    private ChannelWidth channelWidth = ChannelWidth.MHZ_UNKNOWN;
    /**
     * update() appends to this list on each call; nothing in this class clears it.
     */
    private List<Pair<Integer, Integer>> occupiedRanges;

    public enum Band {
        GHZ_UNKNOWN,
        GHZ2_4,
        GHZ5

    }

    public enum ChannelWidth {

        /**
         * 20 MHz
         */

        MHZ_20(20),

        /**
         * 40 MHz
         */

        MHZ_40(40),

        /**
         * 80 MHz
         */

        MHZ_80(80),

        /**
         * 160 MHz
         */

        MHZ_160(160),

        /**
         * 80+80 MHz
         */

        MHZ_80_PLUS(80),

        /**
         * 320 MHz
         */

        MHZ_320(320),

        /**
         * unknow channel width
         */

        MHZ_UNKNOWN(-1);

        private final int mhz;
        private final int halfWidth;

        ChannelWidth(int mhz) {
            this.mhz = mhz;
            // Integer division: MHZ_UNKNOWN's -1 gives a half width of 0.
            this.halfWidth = mhz / 2;
        }

        /**
         * MHZ_80_PLUS reports 80, the width of each of its two segments, not the combined total.
         */
        public int getMhz() {
            return mhz;
        }

        public int getHalfWidth() {
            return halfWidth;
        }
    }

    WifiConnection(WifiInfo wifiInfo) {
        bssid = wifiInfo.getBSSID();
        linkSpeed = wifiInfo.getLinkSpeed();
        String address = ipToString(wifiInfo.getIpAddress());
        // Keeps the address up to its last dot and appends 1, so a.b.c.d becomes a.b.c.1. If
        // ipToString returned ERROR there is no dot, lastIndexOf gives -1, and the gateway is just
        // "1".
        gateway = address.substring(0, address.lastIndexOf(".") + 1) + "1";
        occupiedRanges = new ArrayList<>();
    }

    // Frequency ranges occupied by a BSS.
    private static Pair<Integer, Integer> frequencyRange(int centerMHz, ChannelWidth channelWidth) {
        // Example: 20 MHz centred on 2412 gives (2402, 2422); 80 MHz centred on 5210 gives (5170,
        // 5250).
        return new Pair<>(centerMHz - channelWidth.getHalfWidth(), centerMHz + channelWidth.getHalfWidth());
    }

    private static ChannelWidth widthFromCode(int code) {
        switch (code) {
            case ScanResult.CHANNEL_WIDTH_20MHZ:
                return ChannelWidth.MHZ_20;
            case ScanResult.CHANNEL_WIDTH_40MHZ:
                return ChannelWidth.MHZ_40;
            case ScanResult.CHANNEL_WIDTH_80MHZ:
                return ChannelWidth.MHZ_80;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
                return ChannelWidth.MHZ_160;
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                return ChannelWidth.MHZ_80_PLUS;
            case ScanResult.CHANNEL_WIDTH_320MHZ:
                return ChannelWidth.MHZ_320;
            default:
                return ChannelWidth.MHZ_UNKNOWN;
        }
    }

    public static List<Pair<Integer, Integer>> scanOccupiedRanges(ScanResult scanResult) {
        List<Pair<Integer, Integer>> occupiedRanges = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 20 MHz channels are centred on the primary frequency, wider ones on centerFreq0, and
            // 80+80 gives one 80 MHz range per segment. MHZ_UNKNOWN matches no case and adds
            // nothing.
            ChannelWidth channelWidth = widthFromCode(scanResult.channelWidth);
            switch (channelWidth) {
                case MHZ_20:
                    occupiedRanges.add(frequencyRange(scanResult.frequency, channelWidth));
                    break;
                case MHZ_40:
                case MHZ_80:
                case MHZ_160:
                case MHZ_320:
                    occupiedRanges.add(frequencyRange(scanResult.centerFreq0, channelWidth));
                    break;
                case MHZ_80_PLUS:
                    occupiedRanges.add(frequencyRange(scanResult.centerFreq0, ChannelWidth.MHZ_80));
                    occupiedRanges.add(frequencyRange(scanResult.centerFreq1, ChannelWidth.MHZ_80));
                    break;
            }
        }
        return occupiedRanges;
    }

    private static String ipToString(int i) {
        try {
            // On little-endian hosts the bytes are reversed so the first octet becomes the high
            // byte, which BigInteger emits first.
            byte[] bytes = BigInteger
                    .valueOf(
                            ByteOrder.LITTLE_ENDIAN.equals(ByteOrder.nativeOrder())
                                    ? Integer.reverseBytes(i)
                                    : i
                    )
                    .toByteArray();

            InetAddress address = InetAddress.getByAddress(bytes);
            return address.getHostAddress();
        } catch (Exception e) {
            // A failure, such as an array shorter than 4 bytes, yields ERROR, which the
            // constructor's gateway step then processes.
            return "ERROR";
        }
    }

    /**
     * Mirrors scanOccupiedRanges but uses the stored fields and appends to this instance's list.
     */
    private void addOccupiedRanges() {
        switch (channelWidth) {
            case MHZ_20:
                occupiedRanges.add(frequencyRange(primaryFrequency, channelWidth));
                break;
            case MHZ_40:
            case MHZ_80:
            case MHZ_160:
            case MHZ_320:
                occupiedRanges.add(frequencyRange(centerFreq0, channelWidth));
                break;
            case MHZ_80_PLUS:
                occupiedRanges.add(frequencyRange(centerFreq0, ChannelWidth.MHZ_80));
                occupiedRanges.add(frequencyRange(centerFreq1, ChannelWidth.MHZ_80));
                break;
        }
    }

    public String getBssid() {
        return bssid;
    }

    public String getGateway() {
        return gateway;
    }

    public void update(ScanResult scanResult) {
        this.primaryFrequency = scanResult.frequency;

        // Anything above 5000 MHz counts as GHZ5 and everything else as GHZ2_4, e.g. 2437 gives
        // GHZ2_4 and 5180 gives GHZ5.
        if (primaryFrequency > 5000) {
            band = Band.GHZ5;
        } else {
            band = Band.GHZ2_4;
        }

        rssi = scanResult.level;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            centerFreq0 = scanResult.centerFreq0;
            centerFreq1 = scanResult.centerFreq1;
            channelWidth = widthFromCode(scanResult.channelWidth);
            addOccupiedRanges();
        }

        Logger.debug(
                String.format(
                        "wifi ino %d %d %d %d MHZ %d dBm %d Mbps  %s %s",
                        primaryFrequency,
                        centerFreq0,
                        centerFreq1,
                        channelWidth.getMhz(),
                        rssi,
                        linkSpeed,
                        bssid,
                        gateway
                )
        );
    }

    public int getRssi() {
        return rssi;
    }

    public List<Pair<Integer, Integer>> getOccupiedRanges() {
        return occupiedRanges;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public Band getBand() {
        return band;
    }

    public ChannelWidth getChannelWidth() {
        return channelWidth;
    }
}
