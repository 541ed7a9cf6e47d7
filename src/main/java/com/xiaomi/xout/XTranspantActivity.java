/*
 * Hosts either the feedback dialog or the privacy dialog in an activity that can be started from
 * any Context, and relays the dialog's events to callbacks held in static fields. startPrivacy
 * packs the privacy strings into extras under the keys below, with the type set to "privacy";
 * start sends no extras, which selects the feedback dialog. The activity registers itself as the
 * dialog's listener, forwards each event to the static callback when one is set, and finishes once
 * its dialog is dismissed. To receive the show event, callbacks must be set through the static
 * setters before launching.
 */
package com.xiaomi.xout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Create a transparent activity to display dislike popup window
 */

public class XTranspantActivity extends AppCompatActivity implements FeedbackDialog.OnDislikeListener,
        PrivacyDialog.PrivacyDialogListener {

    /**
     * Extra keys shared by startPrivacy and onCreate. Any dialog type other than TYPE_PRIVACY, or
     * no extras at all, shows the feedback dialog.
     */
    public static final String DIALOG_TYPE_KEY = "dialog_type";
    public static final String TYPE_PRIVACY = "privacy";
    public static final String PRIVACY_TOKEN_KEY = "token";
    public static final String PRIVACY_ADVERTISER_INFO_KEY = "advertiser_info";
    public static final String PRIVACY_POLICY_KEY = "privacy_policy";
    public static final String DIALOG_TEXT_TOKEN_KEY = "text_token";
    public static final String DIALOG_TEXT_ADVERTISER_INFO_KEY = "text_advertiser_info";
    public static final String DIALOG_TEXT_PRIVACY_POLICY = "text_privacy_policy";
    public static final String DIALOG_TEXT_CLOSE_KEY = "text_close";

    /**
     * Static, so a callback set before start() is picked up by the next launch and stays until it
     * is replaced. getDialog returns the feedback dialog most recently created, or null if none
     * has been or once it has closed and its activity is destroyed.
     */
    private static FeedbackDialog dialog;
    /**
     * Outside callback for feedback events, set with setOnDislikeCallBack; it applies to every
     * later launch until it is replaced or set to null.
     */
    private static OnDislikeListener mOnDislikeListener;
    /**
     * Most recently created privacy dialog, kept so that onConfigurationChanged can dismiss it.
     */
    private static PrivacyDialog privacyDialog;
    /**
     * Outside callback for privacy dialog events, with the same lifetime as mOnDislikeListener.
     */
    private static PrivacyDialogCallBack mPrivacyDialogCallBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden so that no action bar is drawn behind the dialog.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            String type = bundle.getString(DIALOG_TYPE_KEY);
            if (TYPE_PRIVACY.equals(type)) {
                String token = bundle.getString(PRIVACY_TOKEN_KEY);
                String advertiserInfo = bundle.getString(PRIVACY_ADVERTISER_INFO_KEY);
                String privacyPolicy = bundle.getString(PRIVACY_POLICY_KEY);
                String textToken = bundle.getString(DIALOG_TEXT_TOKEN_KEY);
                String textAdvertiserInfo = bundle.getString(DIALOG_TEXT_ADVERTISER_INFO_KEY);
                String textPrivacyPolicy = bundle.getString(DIALOG_TEXT_PRIVACY_POLICY);
                String textClose = bundle.getString(DIALOG_TEXT_CLOSE_KEY);

                // The activity is the listener, so the dialog's show and dismiss events reach
                // onPrivacyDialogShow and onPrivacyDialogDismiss, which forward them and finish.
                privacyDialog = new PrivacyDialog(this);
                privacyDialog.setData(token, advertiserInfo, privacyPolicy,
                        textToken, textAdvertiserInfo, textPrivacyPolicy, textClose, this);
                privacyDialog.show();
                // Returns so that the feedback dialog is not also created.
                return;
            }

        }
        // Reached with no extras or with a non-privacy type. The listener is set before show()
        // because the dialog reports onDislikeShow from its onCreate.
        dialog = new FeedbackDialog(this);
        dialog.setOnDislikelistener(this);
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback runs, the activity finishes instead of re-laying out the open dialog.
        // The dialog is dismissed first, so that its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop closed dialogs, so that the static fields do not keep this activity alive. A dialog
        // still showing may belong to a later launch and stays.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        if (privacyDialog != null && !privacyDialog.isShowing()) {
            privacyDialog = null;
        }
    }

    /**
     * Launches with no extras, so onCreate shows the feedback dialog. NEW_TASK allows launching
     * from a non-activity Context such as the application context.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, XTranspantActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    /**
     * A null context does nothing. Null strings are passed through and hide their matching
     * entries, since PrivacyDialog treats null like empty.
     */
    public static void startPrivacy(Context context, String token, String advertiserInfo, String privacyPolicy,
                                    String textToken, String textAdvertiserInfo, String textPrivacyPolicy, String textClose) {
        if (context != null) {
            Intent intent = new Intent(context, XTranspantActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(DIALOG_TYPE_KEY, TYPE_PRIVACY);
            bundle.putString(PRIVACY_TOKEN_KEY, token);
            bundle.putString(PRIVACY_ADVERTISER_INFO_KEY, advertiserInfo);
            bundle.putString(PRIVACY_POLICY_KEY, privacyPolicy);
            bundle.putString(DIALOG_TEXT_TOKEN_KEY, textToken);
            bundle.putString(DIALOG_TEXT_ADVERTISER_INFO_KEY, textAdvertiserInfo);
            bundle.putString(DIALOG_TEXT_PRIVACY_POLICY, textPrivacyPolicy);
            bundle.putString(DIALOG_TEXT_CLOSE_KEY, textClose);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onDislikeShow() {
        if (mOnDislikeListener != null) {
            mOnDislikeListener.onDislikeShow();
        }
    }

    /**
     * Receives the chosen code on submit, or -1 with an empty message, after onDislikeDismiss,
     * when the dialog closed any other way.
     */
    @Override
    public void onDislikeSelected(int dislikeCode, String message) {
        if (mOnDislikeListener != null) {
            mOnDislikeListener.onDislikeSelected(dislikeCode, message);
        }
    }

    /**
     * The feedback dialog calls this on every dismissal and the activity then finishes. For a
     * close without a submit, the -1 selection still follows, since finish() does not stop the
     * caller's remaining code.
     */
    @Override
    public void onDislikeDismiss() {
        if (mOnDislikeListener != null) {
            mOnDislikeListener.onDislikeDismiss();
        }
        finish();
    }

    public static FeedbackDialog getDialog(){
        return dialog;
    }

    /**
     * Takes effect for events fired after the call; passing null stops forwarding.
     */
    public static void setOnDislikeCallBack(OnDislikeListener onDislikeListener){
        mOnDislikeListener = onDislikeListener;
    }

    public static void setPrivacyDialogCallBack(PrivacyDialogCallBack callBack) {
        mPrivacyDialogCallBack = callBack;
    }

    @Override
    public void onPrivacyDialogShow() {
        if (mPrivacyDialogCallBack != null) {
            mPrivacyDialogCallBack.onPrivacyDialogShow();
        }
    }

    /**
     * Finishes the activity once the privacy dialog closes by any path.
     */
    @Override
    public void onPrivacyDialogDismiss() {
        if (mPrivacyDialogCallBack != null) {
            mPrivacyDialogCallBack.onPrivacyDialogDismiss();
        }
        finish();
    }

    /**
     * Same three callbacks as FeedbackDialog.OnDislikeListener; the activity relays each one
     * unchanged.
     */
    public interface OnDislikeListener {
        void onDislikeShow();
        void onDislikeSelected(int dislikeCode, String message);
        void onDislikeDismiss();
    }

    public interface PrivacyDialogCallBack {
        void onPrivacyDialogShow();
        void onPrivacyDialogDismiss();
    }
}
