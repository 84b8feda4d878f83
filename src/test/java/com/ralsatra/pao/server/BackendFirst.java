package com.ralsatra.pao.server;

import org.conscrypt.Conscrypt;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

/**
 * Has the stand-in backend listening before Robolectric creates the Application, for every test
 * and the start command, as a real server is up before the app starts. Robolectric finds it
 * through META-INF/services.
 */
public class BackendFirst implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // Robolectric puts Conscrypt first right after this; the server takes its TLS from it, as
        // it did when started later (the JDK's own TLS fails on Conscrypt's EC parameters)
        if (Security.getProvider("Conscrypt") == null) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
        BackendServer.start();
    }
}
