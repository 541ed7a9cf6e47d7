/*
 * Shows a list of feedback reasons that the user can pick from, with at most one chosen at a time,
 * plus a text field capped at 80 characters, and reports the outcome to an OnDislikeListener.
 * onCreate sets up the window, then looks up the views, then builds one row per string in the
 * feedback_content array, pairing each string by position with a numeric code from a fixed table.
 * Rows and list entries share the same index. The listener must be set before show(), because
 * onCreate reports onDislikeShow. On submit, the selected code and the typed text are reported;
 * any other close reports code -1 with an empty message.
 */
package com.xiaomi.xout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both buttons and as its own dismiss listener, which is where a
 * submit is told apart from a cancel.
 */
public class FeedbackDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Codes reported to the listener; initData pairs them by position with the feedback_content
     * strings in the order 11, 12, 14, 17, 18, 16, so the sixth string gets 16.
     */
    private final static int  NOT_INTERESTED_CODE             = 11;

    private final static int  REPETITIVE_CODE                 = 12;

    private final static int  INAPPROPRIATE_CODE              = 14;

    private final static int  MISLEADING_CODE                 = 17;

    private final static int  ILLEGAL_CONTENT_CODE            = 18;

    private final static int  OTHER_CODE                      = 16;

    private Context           mContext;

    private OnDislikeListener mOnDislikeListener;

    private Button            mCancleBtn;

    private Button            mSubmitBtn;

    private EditText          mContentEt;

    /**
     * One entry per reason row, in the same order as the rows appended to mSelectedContentLayout;
     * changeState relies on that index match.
     */
    private List<HintBean>    mList                           = new ArrayList<>();

    private LinearLayout      mSelectedContentLayout;

    private TextView          mCharTv;

    /**
     * Set only by the submit button, so onDismiss can tell a submit from a cancel, a back press or
     * any other dismissal and report -1 for those.
     */
    private boolean           isSubmitCancle                  = false;

    /**
     * Cap on the free text, enforced by the TextWatcher in initView and shown in the counter as
     * "n/80".
     */
    private int               maxLength                       = 80;

    private String[]          mContentData;

    private int[]             mCodeData;

    public FeedbackDialog(@NonNull Context context) {
        this(context, 0);
    }

    public FeedbackDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_layout);
        initWindows();
        initView();
        // initData runs last because createView appends rows to mSelectedContentLayout, which
        // initView looks up.
        initData();
    }

    private void initData() {

        mContentData = mContext.getResources().getStringArray(R.array.feedback_content);
        mCodeData = new int[] { NOT_INTERESTED_CODE, REPETITIVE_CODE,
                INAPPROPRIATE_CODE, MISLEADING_CODE, ILLEGAL_CONTENT_CODE, OTHER_CODE};
        for (int i = 0; i < mContentData.length; i ++) {
            HintBean bean = new HintBean();
            bean.content = mContentData[i];
            // Strings past the sixth have no code and keep the int default 0.
            if (i < mCodeData.length){
                bean.code = mCodeData[i];
            }
            bean.isSelected = false;
            mList.add(bean);
            createView(bean.content,i);
        }
        // The listener is only seen here if setOnDislikelistener was called before show(), since
        // onCreate runs on the first show.
        if (mOnDislikeListener != null){
            mOnDislikeListener.onDislikeShow();
        }
        this.setOnDismissListener(this);
    }

    /**
     * Makes the choice single-select: the tapped row's state toggles and every other row is
     * cleared. Submit is enabled exactly when the tapped row ends up selected, so tapping the
     * chosen row again deselects it and disables submit. Only rows whose container holds an
     * ImageView are updated.
     */
    private void changeState(int index) {

        for (int i = 0; i < mSelectedContentLayout.getChildCount(); i++) {
            View childView = mSelectedContentLayout.getChildAt(i);
            // Assumes layout child i and mList entry i describe the same reason.
            HintBean hintBean = mList.get(i);
            if (childView instanceof ViewGroup) {
                int childCount = ((ViewGroup) childView).getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View childAt = ((ViewGroup) childView).getChildAt(j);
                    if (childAt instanceof ImageView) {
                        ImageView imageView = (ImageView) childAt;
                        if (i == index) {
                            hintBean.isSelected = !hintBean.isSelected;
                            mSubmitBtn.setEnabled(hintBean.isSelected);
                        } else {
                            hintBean.isSelected = false;
                        }
                        imageView.setImageResource(hintBean.isSelected ? R.drawable.selected_icon : R.drawable.unselected_icon);
                    }

                }
            }
        }

    }

    private void initView() {

        mSelectedContentLayout = findViewById(R.id.selected_content_layout);
        mCancleBtn = findViewById(R.id.dialog_cancle_btn);
        mSubmitBtn = findViewById(R.id.dialog_submit_btn);
        mContentEt = findViewById(R.id.input_et);
        mCharTv = findViewById(R.id.char_tv);
        mCancleBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        // Stays disabled until a reason is selected in changeState.
        mSubmitBtn.setEnabled(false);
        mCharTv.setText(mContentEt.getText().length() + "/" + maxLength);
        mContentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // If a paste brings the text to 95 characters, characters 80 to 94 are removed.
                // setText then fires this watcher again with 80 characters, which only refreshes
                // the counter.
                if (s.length() > maxLength) {
                    // Truncate extra characters
                    s.delete(maxLength, s.length());
                    mContentEt.setText(s);
                    mContentEt.setSelection(s.length()); // Move the cursor to the end
                }
                mCharTv.setText(s.length() + "/" + maxLength);
            }
        });

    }

    /**
     * Builds one reason row: a single-line label that ends in an ellipsis, with a 72dp end margin
     * so it stops short of the 24dp state icon aligned to the end. The click listener captures
     * index, which must match the bean's position in mList.
     */
    private void createView(String content,int index) {

        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        relativeLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);
        relativeLayout.setPadding(0, convertDpToPx(16), 0,convertDpToPx(16));
        relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeState(index);
            }

        });

        TextView textView = new TextView(mContext);
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.setMarginEnd(convertDpToPx(72));
        textView.setLayoutParams(textViewParams);
        textView.setText(content);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.feedback_title_color));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        relativeLayout.addView(textView);

        ImageView imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                convertDpToPx(24), convertDpToPx(24));
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        imageView.setLayoutParams(imageViewParams);
        imageView.setImageResource(R.drawable.unselected_icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        relativeLayout.addView(imageView);

        mSelectedContentLayout.addView(relativeLayout);

    }

    /**
     * Sets a wrap-content size, a transparent background, the dialog animation and zero decor
     * padding, then applies the size and gravity for the current orientation.
     */
    private void initWindows() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.dialogAnimation);
        window.getDecorView().setPadding(0, 0, 0, 0);
        adjustLayoutForOrientation();
    }

    /**
     * According to the device direction, re-layout the parent layout
     */
    public void adjustLayoutForOrientation() {
        // Landscape gives a horizontally centred panel 392dp wide and full height; portrait docks
        // it at the bottom with full width and wrap height. Any other orientation value leaves the
        // current attributes unchanged. Being public, it can be called again after the orientation
        // changes.
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.width = convertDpToPx(392);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(lp);
    }

    /**
     * Converts dp to pixels for the current density, truncating toward zero; at density 2.75, 16dp
     * gives 44px and 392dp gives 1078px.
     */
    public int convertDpToPx(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mContext.getResources().getDisplayMetrics()));
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.dialog_cancle_btn) {
            dismiss();
        } else if (id == R.id.dialog_submit_btn) {
            // changeState keeps at most one bean selected, so this reports at most one code along
            // with the typed text. Submit is enabled only while a reason is selected.
            if (mOnDislikeListener != null) {
                for (int i = 0; i < mList.size(); i++) {
                    HintBean hintBean = mList.get(i);
                    if (hintBean.isSelected) {
                        mOnDislikeListener.onDislikeSelected(hintBean.code,mContentEt.getText().toString());
                    }
                }

            }
            // Set before dismiss() so that onDismiss skips the -1 report.
            isSubmitCancle = true;
            dismiss();
        }

    }

    /**
     * Must be called before show() for onDislikeShow to fire; the other callbacks read the field
     * at the time they run.
     */
    public void setOnDislikelistener(OnDislikeListener onDislikeListener) {
        this.mOnDislikeListener = onDislikeListener;
    }

    /**
     * Runs on every dismissal. The listener gets onDislikeDismiss first and then, if the dialog
     * was not submitted, onDislikeSelected(-1, ""). So on a cancel the selection arrives after the
     * dismiss callback, whereas on a submit it arrives before it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnDislikeListener == null) {
            return;
        }
        mOnDislikeListener.onDislikeDismiss();
        if (!isSubmitCancle){
            mOnDislikeListener.onDislikeSelected(-1,"");
        }
    }

    /**
     * dislikeCode is one of the codes above, 0 for a reason without a code, or -1 when the dialog
     * closed without a submit.
     */
    public interface OnDislikeListener {
        void onDislikeShow();
        void onDislikeSelected(int dislikeCode,String message);
        void onDislikeDismiss();
    }

    /**
     * State of one reason row: its label, the code reported on submit and whether its icon shows
     * as selected.
     */
    class HintBean {
        String  content;
        int     code;
        boolean isSelected;
    }

}
