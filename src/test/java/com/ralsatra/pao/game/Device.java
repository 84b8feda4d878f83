package com.ralsatra.pao.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.ralsatra.pao.server.BackendServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The phone the start and the tests run the app on, set up before the game starts: the installed
 * package is signed, as every installed package is, with the certificate the build makes beside the
 * backend's key store (target/backend/server.cer).
 */
public final class Device {

    private Device() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        File keystore = new File(System.getProperty(BackendServer.KEYSTORE_PROPERTY, "target/backend/server.p12"));
        try {
            byte[] certificate = Files.readAllBytes(new File(keystore.getParentFile(), "server.cer").toPath());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(certificate)};
        } catch (IOException e) {
            throw new IllegalStateException("no signing certificate beside " + keystore, e);
        }
    }
}
