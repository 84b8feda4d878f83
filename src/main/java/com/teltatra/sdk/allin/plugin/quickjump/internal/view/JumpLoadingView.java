package com.teltatra.sdk.allin.plugin.quickjump.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Spinner over a banner page while its image loads (allin_teltatra_quick_jump_banner_item).
 */
public class JumpLoadingView extends ProgressBar {

    public JumpLoadingView(Context context) {
        this(context, null);
    }

    public JumpLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
