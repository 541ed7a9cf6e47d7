/*
 * Shows a bottom-docked dialog with links to advertiser info and a privacy policy, an entry that
 * copies a token to the clipboard, and a close entry. setData must run before show(), because
 * onCreate runs on the first show and initView reads the stored strings to decide which entries
 * appear. Advertiser info and the token entry appear only when AndroidUtils.isRegionRU returns
 * true and their value is non-empty. The privacy policy appears whenever its URL is non-empty.
 * Show and dismiss events are forwarded to the PrivacyDialogListener.
 */
package com.xiaomi.xout;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xiaomi.xout.util.AndroidUtils;

public class PrivacyDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    private static final String TAG = "PrivacyDialog";
    /**
     * Receives show and dismiss events; when it is null, those events are dropped.
     */
    private PrivacyDialogListener mDialogListener;
    /**
     * mToken is copied to the clipboard, while mAdvertiserInfo and mPrivacyPolicy are URLs opened
     * with ACTION_VIEW. A null or empty value hides its entry.
     */
    private String mToken;
    private String mAdvertiserInfo;
    private String mPrivacyPolicy;

    /**
     * Labels for the four entries, applied in initView.
     */
    private String mTextToken;
    private String mTextAdvertiserInfo;
    private String mTextPrivacyPolicy;
    private String mTextClose;

    public PrivacyDialog(@NonNull Context context) {
        this(context, 0);
    }

    public PrivacyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy_layout);
        initWindows();
        initView();
        // Taps outside do not close the dialog; the close entry or the back key still do.
        setCanceledOnTouchOutside(false);
        // Both listeners are the dialog itself, so the forwarding in onShow and onDismiss runs.
        setOnDismissListener(this);
        setOnShowListener(this);
    }

    /**
     * Only stores values. It has no effect on a dialog whose onCreate has already run, since the
     * views are filled once in initView.
     */
    public void setData(String token, String advertiserInfo, String privacyPolicy,
                        String textToken, String textAdvertiserInfo, String textPrivacyPolicy, String textClose,
                        PrivacyDialogListener listener) {
        mToken = token;
        mAdvertiserInfo = advertiserInfo;
        mPrivacyPolicy = privacyPolicy;
        mTextToken = textToken;
        mTextAdvertiserInfo = textAdvertiserInfo;
        mTextPrivacyPolicy = textPrivacyPolicy;
        mTextClose = textClose;
        mDialogListener = listener;
    }

    private void initWindows() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The 16dp side insets leave a gap between the full-width panel and the screen edges.
        window.getDecorView().setPadding(convertDpToPx(16), 0, convertDpToPx(16), 0);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    private void initView() {
        boolean isRegionRU = AndroidUtils.isRegionRU(getContext());

        TextView tvClose = findViewById(R.id.close);
        tvClose.setText(mTextClose);
        tvClose.setOnClickListener(this);

        TextView tvAdvertiserInfo = findViewById(R.id.advertiser_info);
        // Click listeners are attached only to visible entries; hidden ones are set to GONE so
        // they take no space.
        if (isShowAdvertiserInfo(mAdvertiserInfo, isRegionRU)) {
            tvAdvertiserInfo.setText(mTextAdvertiserInfo);
            tvAdvertiserInfo.setOnClickListener(this);
            tvAdvertiserInfo.setVisibility(View.VISIBLE);
        } else {
            tvAdvertiserInfo.setVisibility(View.GONE);
        }

        TextView tvToken = findViewById(R.id.copy_token);
        if (isShowToken(mToken, isRegionRU)) {
            tvToken.setText(mTextToken);
            tvToken.setOnClickListener(this);
            tvToken.setVisibility(View.VISIBLE);
        } else {
            tvToken.setVisibility(View.GONE);
        }

        TextView tvPrivacyPolicy = findViewById(R.id.privacy_policy);
        if (isShowPrivacyPolicy(mPrivacyPolicy)) {
            tvPrivacyPolicy.setText(mTextPrivacyPolicy);
            tvPrivacyPolicy.setOnClickListener(this);
            tvPrivacyPolicy.setVisibility(View.VISIBLE);
        } else {
            tvPrivacyPolicy.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates toward zero; at density 3, 16dp gives 48px.
     */
    public int convertDpToPx(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics()));
    }

    private boolean isShowPrivacyPolicy(String adChoiceClickUrl) {
        return !TextUtils.isEmpty(adChoiceClickUrl);
    }

    private boolean isShowToken(String token, boolean isRegionRU) {
        return isRegionRU && !TextUtils.isEmpty(token);
    }

    private boolean isShowAdvertiserInfo(String advertiserInfo, boolean isRegionRU) {
        return isRegionRU && !TextUtils.isEmpty(advertiserInfo);
    }

    /**
     * Does nothing for an empty URL or a null context. NEW_TASK lets the viewer start from a
     * non-activity context; any failure, such as no app handling the URI, is logged and swallowed.
     */
    private void jumpByUrl(Context context, String strUrl) {
        if (TextUtils.isEmpty(strUrl) || context == null) {
            return;
        }
        try {
            Uri uri = Uri.parse(strUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "PrivacyTokenView jump exception：" + e.getMessage());
        }
    }

    /**
     * Puts the token on the clipboard as plain text labelled "privacy_token", and does nothing for
     * a null context or an empty token. The dialog stays open after copying.
     */
    private void copyToken(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("privacy_token", token);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Dispatches by view id; only entries made visible in initView carry this listener, apart from
     * the close entry, which always does.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.advertiser_info) {
            jumpByUrl(getContext(), mAdvertiserInfo);
        } else if (v.getId() == R.id.copy_token) {
            copyToken(getContext(), mToken);
        } else if (v.getId() == R.id.privacy_policy) {
            jumpByUrl(getContext(), mPrivacyPolicy);
        } else if (v.getId() == R.id.close) {
            dismiss();
        }
    }

    /**
     * Fires for every dismissal, including the close entry and the back key.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialogListener != null) {
            mDialogListener.onPrivacyDialogDismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (mDialogListener != null) {
            mDialogListener.onPrivacyDialogShow();
        }
    }

    public interface PrivacyDialogListener {
        void onPrivacyDialogShow();
        void onPrivacyDialogDismiss();
    }
}
