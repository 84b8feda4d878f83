/*
 * Names each thread of WifiScanner's executor "APM-Scanner" so that scan work is identifiable.
 */
package com.valneria.apm.wifi;

import java.util.concurrent.ThreadFactory;

class ScannerThreadFactory implements ThreadFactory {
    final WifiScanner owner;

    ScannerThreadFactory(WifiScanner owner) {
        this.owner = owner;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "APM-Scanner");
    }
}
