/*
 * Reads the device's current local IP address and resolves host names through the system resolver.
 * getIP checks the active network from ConnectivityManager and picks a lookup by transport: Wi-Fi
 * goes to getWifiIP, which formats WifiManager's packed int with intToIp; mobile goes to the first
 * non-loopback IPv4 address on any interface; Ethernet goes to the IPv4 address of the interface
 * named eth0. The IPv4 getters return UNKNOWN_IP when they find nothing or fail, while
 * getLocalIpV6 returns an empty string. The class holds no state, so each method can be called on
 * its own.
 */
package com.teltatra.sdk.allin.base.allinbase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Pair;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 拼装 getIP 获得本地IP类
 */
public class IPUtil {
    private static final String TAG = "IPUtil";
    /**
     * Sentinel returned instead of null when no address can be determined, so the IPv4 getters
     * always yield a non-null string.
     */
    private static final String UNKNOWN_IP = "unknown_ip";

    /**
     * 获取手机IP
     */
    public static String getIP(Context context) {
        // Any exception, such as a missing system service, is printed and then falls through to
        // UNKNOWN_IP.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Only a connected active network is examined; a missing network, or a type other than
            // the three below, also yields UNKNOWN_IP.
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                Flog.d(TAG, "type:" + activeNetInfo.getType());
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return getWifiIP(context);  //WIFI状态下
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Not limited to the cellular interface: this returns the first non-loopback
                    // IPv4 address on any interface, in enumeration order.
                    return getLocalIpAddress(); //3g/4g状态下
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return getLocalOnLineIp();  //以太网状态
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN_IP;
    }

    /**
     * Turns the packed int from WifiInfo into dotted form, lowest byte first. For example,
     * 0x0100A8C0 splits into C0=192, A8=168, 00=0 and 01=1, giving 192.168.0.1. Masking each
     * shifted value with 0xFF keeps every octet in 0..255 even though >> copies the sign bit.
     */
    public static String intToIp(int ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 0xFF).append(".").append((ip >> 8) & 0xFF).append(".").
                append((ip >> 16) & 0xFF).append(".").append((ip >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * WIFI优先，拿到的IP通常为私有IP地址
     */
    public static String getWifiIP(Context context) {
        try {
            // Uses the application context when it is non-null and falls back to the given context
            // otherwise.
            WifiManager wifiManager = (WifiManager) (context.getApplicationContext() != null ? context.getApplicationContext() : context).getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return intToIp(wifiInfo.getIpAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN_IP;
    }

    /**
     * 获取第一个非回环的IPv4地址
     */
    public static String getLocalIpAddress() {
        String ip = UNKNOWN_IP;
        try {
            // The first qualifying address ends the search, so when several interfaces qualify,
            // their enumeration order decides which one is returned.
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Flog.e("localip", ex.toString());
        }
        return ip;
    }

    /**
     * 获取以太网ip
     */
    public static String getLocalOnLineIp() {
        String ip = UNKNOWN_IP;
        try {
            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface netI = enNetI.nextElement();
                String displayName = netI.getDisplayName();
                Flog.d(TAG, "网络名字"+displayName);
                // Only an interface whose display name is exactly eth0 is considered; any other
                // interface name yields UNKNOWN_IP.
                if (displayName.equals("eth0")) {
                    Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            String hostAddress = inetAddress.getHostAddress();
                            Flog.d(TAG, inetAddress.getHostAddress() + "   ");
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Flog.e(TAG, ex.getMessage());
        }
        return ip;
    }

    /**
     * 获取HOST的ipv6
     */
    public static String getLocalIpV6() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // Only loopback is excluded, so link-local IPv6 addresses qualify too; the
                    // first match across all interfaces wins.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IPv6 Address", e.toString());
        }
        return "";
    }

    /**
     * 使用本地DNS解析域名 同步阻塞接口
     */
    public static Pair<String[], String[]> resolveHostByLocalDNS(String domainName) {
        List<String> ipv4ResultList = new ArrayList<>();
        List<String> ipv6ResultList = new ArrayList<>();

        try {
            // Blocks the calling thread until the resolver answers. Any exception, such as
            // UnknownHostException for an unresolvable name, leaves both lists empty.
            InetAddress[] result = InetAddress.getAllByName(domainName);
            if (result != null && result.length != 0) {
                // Each family keeps the resolver's order, and addresses of any other family are
                // dropped.
                for (InetAddress address : result) {
                    if (address instanceof Inet4Address) {
                        ipv4ResultList.add(address.getHostAddress());
                    } else if (address instanceof Inet6Address) {
                        ipv6ResultList.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] ipv4ResultArray = ipv4ResultList.toArray(new String[0]);
        String[] ipv6ResultArray = ipv6ResultList.toArray(new String[0]);

        // Both arrays are always non-null and empty after a failed lookup; first holds the IPv4
        // literals and second the IPv6 ones.
        return new Pair<>(ipv4ResultArray, ipv6ResultArray);
    }

}
