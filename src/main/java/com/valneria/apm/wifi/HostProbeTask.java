/*
 * Sends a TCP connect to port 7 with a 300 ms timeout to every int address from startAddress to
 * endAddress inclusive, one at a time. The result is ignored, because the attempt itself makes the
 * kernel resolve the address into its neighbor table.
 */
package com.valneria.apm.wifi;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HostProbeTask implements Runnable {

    private int startAddress;
    private int endAddress;

    public HostProbeTask(int startAddress, int endAddress) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    @Override
    public void run() {

        Socket socket;
        for (int i = this.startAddress; i <= this.endAddress; i++) {
            socket = new Socket();
            try {
                socket.setTcpNoDelay(true);
                // BigInteger gives the minimal two's-complement bytes, which is 4 bytes whenever
                // the first octet is nonzero. A shorter array makes getByAddress throw, and the
                // catch skips that address.
                byte[] bytes = BigInteger.valueOf(i).toByteArray();
                InetAddress address = InetAddress.getByAddress(bytes);
                socket.connect(new InetSocketAddress(address, 7), 300); // timeout in 300 ms
            } catch (IOException ignored) {

            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {

                }
            }
        }
    }
}
