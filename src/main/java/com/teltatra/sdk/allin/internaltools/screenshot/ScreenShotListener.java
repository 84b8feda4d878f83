package com.teltatra.sdk.allin.internaltools.screenshot;

/**
 * Hears screenshots the player takes while the game runs.
 */
public interface ScreenShotListener {

    /**
     * @param uri the screenshot's path or content uri; "" when the system does not tell it
     */
    void onShot(String uri);
}
