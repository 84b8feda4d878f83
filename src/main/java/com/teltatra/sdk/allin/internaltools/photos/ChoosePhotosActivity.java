package com.teltatra.sdk.allin.internaltools.photos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.internaltools.Constants;

/**
 * Invisible activity that starts the gallery picker for result (request code 0x1234) and hands
 * the answer to ChoosePhotosManager, so the result does not depend on the game's activity relaying
 * it. Must be declared in the manifest (translucent theme, not exported).
 */
public class ChoosePhotosActivity extends Activity {

    private static final String TAG = "ChoosePhotosActivity";

    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ChoosePhotosManager.getInstance().isWaiting()) {
            mAnswered = true;
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Recreated while the picker was up; its answer still comes here.
            return;
        }
        try {
            startActivityForResult(ChoosePhotosManager.getInstance().buildPickIntent(),
                    Constants.ALLIN_CHOOSE_PHOTO_REQUEST_CODE);
        } catch (Exception e) {
            Flog.e(TAG, "cannot open the picker", e);
            mAnswered = true;
            ChoosePhotosManager.getInstance().onPickerFailed("open album failed: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.ALLIN_CHOOSE_PHOTO_REQUEST_CODE || mAnswered) {
            return;
        }
        mAnswered = true;
        finish();
        overridePendingTransition(0, 0);
        ChoosePhotosManager.getInstance().onPickerResult(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed without an answer: nothing was picked.
        if (!mAnswered && !isChangingConfigurations()) {
            mAnswered = true;
            ChoosePhotosManager.getInstance().onPickerResult(RESULT_CANCELED, null);
        }
    }
}
