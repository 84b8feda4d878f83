package com.teltatra.sdk.allin.internaltools.photos.interfaces;

import org.json.JSONObject;

/**
 * Result of choosePhotos: code 1 with the chosen pictures in extra, else an error code.
 */
public interface ChoosePhotosCallback {

    void onResult(int code, String msg, JSONObject extra);
}
