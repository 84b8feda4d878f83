package com.kwai.chat.kwailink.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves one host name on its own thread, so a lookup that hangs can be given up after a
 * timeout. execute blocks the caller and reports exactly once before returning.
 */
public class DnsThread extends Thread {

    /** The name does not resolve. */
    public static final int ERROR_UNKNOWN_HOST = -1;
    /** The lookup took longer than the timeout. */
    public static final int ERROR_TIMEOUT = -2;
    /** The waiting thread was interrupted. */
    public static final int ERROR_INTERRUPTED = -3;

    private final String mHost;
    private volatile InetAddress[] mAddresses;

    public DnsThread(String host) {
        super("kwailink-dns");
        setDaemon(true);
        mHost = host;
    }

    @Override
    public void run() {
        try {
            mAddresses = InetAddress.getAllByName(mHost);
        } catch (UnknownHostException | RuntimeException e) {
            mAddresses = null;
        }
    }

    /**
     * Starts the lookup and waits for it, at most timeoutMs (0 or less: until it ends).
     */
    public void execute(long timeoutMs, DnsListener listener) {
        start();
        try {
            join(Math.max(timeoutMs, 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            listener.onFailed(ERROR_INTERRUPTED);
            return;
        }
        InetAddress[] addresses = mAddresses;
        if (addresses != null && addresses.length > 0) {
            listener.onSuccess(addresses);
        } else {
            listener.onFailed(isAlive() ? ERROR_TIMEOUT : ERROR_UNKNOWN_HOST);
        }
    }

    /**
     * The outcome of a lookup.
     */
    public interface DnsListener {
        void onFailed(int ret);

        void onSuccess(InetAddress[] inetAddresses);
    }

    /**
     * A holder for a listener's result, read after execute returns.
     */
    public static class DnsResult {
        private volatile Object mResultObj;

        public void setResultObj(Object resultObj) {
            mResultObj = resultObj;
        }

        public Object getResultObj() {
            return mResultObj;
        }
    }
}
