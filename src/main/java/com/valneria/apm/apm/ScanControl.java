package com.valneria.apm.apm;

/**
 * A background scanner the APM engine can pause, resume and stop with the app.
 */
public interface ScanControl {

    void pause();

    void resume();

    void onDestroy();
}
