package com.ralsatra.pao.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatra.pao.server.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * The phone the start and the tests run the app on, set up before the game starts: the installed
 * package is signed, as every installed package is, with the certificate the build makes beside the
 * backend's key store (target/backend/server.cer). It has one back camera, as a phone does; a run or
 * test that shows it pictures registers {@link OpenCamera} with Robolectric's shadows.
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
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        setCameraFeatures(true);
    }

    /** Takes the camera out of the device set up last, as on a phone without one. */
    public static void removeCamera() {
        ShadowCamera.clearCameraInfo();
        setCameraFeatures(false);
    }

    private static void setCameraFeatures(boolean present) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
    }

    /**
     * The activity's window shows: the surfaces of its SurfaceViews are created, as Android creates
     * them, and their holders' callbacks hear it.
     */
    public static void createSurfaces(Activity activity) {
        createSurfaces(activity.getWindow().getDecorView());
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The picture is held before the open camera: its preview callback gets one NV21 frame at the
     * preview size, the picture's luminance scaled to fit on white, chroma 128. False when no
     * camera is previewing.
     */
    public static boolean showPicture(File picture) throws IOException {
        Camera camera = OpenCamera.sOpened;
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return false;
        }
        BufferedImage image = ImageIO.read(picture);
        if (image == null) {
            throw new IOException("not a picture: " + picture);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, size.width, size.height);
        double scale = Math.min((double) size.width / image.getWidth(), (double) size.height / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.drawImage(image, (size.width - w) / 2, (size.height - h) / 2, w, h, null);
        g.dispose();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int rgb = frame.getRGB(x, y);
                nv21[y * size.width + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        return true;
    }

    /** Robolectric's camera, remembering the one the app opened last. */
    @Implements(Camera.class)
    public static class OpenCamera extends ShadowCamera {
        private static Camera sOpened;

        @Implementation
        protected static Camera open(int cameraId) {
            return sOpened = ShadowCamera.open(cameraId);
        }
    }
}
