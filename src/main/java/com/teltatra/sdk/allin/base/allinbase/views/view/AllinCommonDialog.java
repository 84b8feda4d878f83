/*
 * A KwaiFrameView dialog with an optional title, a message and up to two buttons. A nested Builder
 * collects text, gravity, listeners and the cancelable flag, and create() copies them into a new
 * dialog. initView then binds them to the inflated tips layout: absent text hides the matching
 * view. Button clicks and back presses hand the dialog itself to the supplied listeners, and this
 * class never closes itself.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;

public class AllinCommonDialog extends KwaiFrameView {

    private String title;
    private CharSequence message;
    private int messageGravity;
    private String positiveButtonText;
    private String negativeButtonText;
    private OnClickListener positiveButtonListener;
    private OnClickListener negativeButtonListener;
    /**
     * Defaults to true; when the dialog is built through the Bundle constructor it stays true, and
     * so does every other field's default.
     */
    private boolean cancelable = true;
    private OnClickListener onBackPressedListener;


    /**
     * All fields keep their defaults here, so initView hides the title, both buttons and the
     * spacer and sets message gravity 0.
     */
    public AllinCommonDialog(Bundle bundle) {
        super(bundle);
    }

    public AllinCommonDialog(Builder builder) {
        // The superclass gets a null bundle; all content comes from the builder instead.
        super(null);
        // A null builder leaves the same defaults as the Bundle constructor.
        if (builder == null) {
            return;
        }

        title = builder.title;
        message = builder.message;
        messageGravity = builder.messageGravity;
        negativeButtonText = builder.negativeText;
        positiveButtonText = builder.positiveText;
        cancelable = builder.cancelable;

        positiveButtonListener = builder.positiveButtonListener;
        negativeButtonListener = builder.negativeButtonListener;
        onBackPressedListener = builder.onBackPressedListener;
    }


    @Override
    protected void initView() {
        TextView dialogTitle = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_title"));
        TextView dialogMessage = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_message"));
        // messageGravity is 0 unless setMessage was called; TextView treats 0 as top-start.
        dialogMessage.setGravity(messageGravity);

        TextView dialogNegativeButton = (TextView) getRootView().findViewById(
                ResUtil.getId(getActivity(), "dialog_negative_button"));

        View dialogButtonSpacing = (View) getRootView().findViewById(
                ResUtil.getId(getActivity(), "dialog_button_spacing"));

        TextView dialogPositiveButton = (TextView) getRootView().findViewById(
                ResUtil.getId(getActivity(), "dialog_positive_button"));

        // Title
        if (title != null) {
            dialogTitle.setText(title);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }

        // Message
        if (message != null) {
            dialogMessage.setText(message);
        }

        // positive Button
        if (positiveButtonText != null) {
            dialogPositiveButton.setText(positiveButtonText);
            dialogPositiveButton.setOnClickListener(v -> {
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(this);
                }
            });
        } else {
            // The spacer is hidden when either button is missing, so it shows only when both
            // buttons are visible.
            dialogPositiveButton.setVisibility(View.GONE);
            dialogButtonSpacing.setVisibility(View.GONE);
        }

        // negative Button
        if (negativeButtonText != null) {
            dialogNegativeButton.setText(negativeButtonText);
            dialogNegativeButton.setOnClickListener(v -> {
                if (negativeButtonListener != null) {
                    negativeButtonListener.onClick(this);
                }
            });
        } else {
            dialogNegativeButton.setVisibility(View.GONE);
            dialogButtonSpacing.setVisibility(View.GONE);
        }

    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.
                getLayout(getActivity(), "allin_teltatra_common_tips_dialog"), null);
    }


    /**
     * Order matters: a non-cancelable dialog ignores back. Otherwise the negative listener wins,
     * even when its button is hidden because negativeText is null. The back listener runs only
     * when no negative listener exists. Example: cancelable true, negative listener A and back
     * listener B gives A only.
     */
    @Override
    protected void onBackPressed() {
        if (!cancelable) {
            return;
        }

        if (negativeButtonListener != null) {
            negativeButtonListener.onClick(this);
            return;
        }

        // onBackPressed -> close
        if (onBackPressedListener != null) {
            onBackPressedListener.onClick(this);
        }
    }

    @Override
    protected String groupId() {
        return "dialog";
    }

    @Override
    protected String viewId() {
        return "allin_common_tips_dialog";
    }


    /**
     * Receives the dialog instance that raised the event, so one listener can serve several
     * dialogs.
     */
    public interface OnClickListener {
        void onClick(KwaiFrameView dialog);
    }

    /**
     * Mutable and reusable: each create() builds a fresh dialog from the values set so far.
     */
    public static class Builder {

        private String title;
        private CharSequence message;
        private int messageGravity;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveButtonListener;
        private OnClickListener negativeButtonListener;
        private OnClickListener onBackPressedListener;
        private boolean cancelable = true;


        public Builder() {
        }


        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            // The one-argument form always resets gravity to CENTER, overriding an earlier
            // two-argument call.
            messageGravity = Gravity.CENTER;
            return this;
        }

        public Builder setMessage(CharSequence message, int gravity) {
            this.message = message;
            messageGravity = gravity;
            return this;
        }


        /**
         * A null text hides the button even when a listener is given.
         */
        public Builder setPositiveButton(String positiveText,
                                         OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText,
                                         OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeButtonListener = listener;
            return this;
        }

        /**
         * false makes onBackPressed return before any listener runs.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnBackPressedListener(OnClickListener listener) {
            onBackPressedListener = listener;
            return this;
        }

        public AllinCommonDialog create() {
            return new AllinCommonDialog(this);
        }
    }
}
