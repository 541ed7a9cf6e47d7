/*
 * Runs the host's side once so the callback output and dialog contents can be read on the console.
 * Each start call only queues an intent, so each dialog appears only after Robolectric builds the
 * activity from that intent. The class-wide ru-rRU qualifier gives a locale whose country is RU,
 * so all four privacy items can show.
 */
package com.xiaomi.xout.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.xout.R;
import com.xiaomi.xout.XTranspantActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host app's part, with Robolectric as the host: sets the callbacks, starts both dialogs and
 * prints what they show. Not run by the test command; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class HostExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Both callbacks are set before either start call, so the show callbacks print as each
        // activity comes up.
        XTranspantActivity.setOnDislikeCallBack(new XTranspantActivity.OnDislikeListener() {
            public void onDislikeShow() { System.out.println("onDislikeShow"); }
            public void onDislikeSelected(int code, String message) {
                System.out.println("onDislikeSelected " + code + " \"" + message + "\"");
            }
            public void onDislikeDismiss() { System.out.println("onDislikeDismiss"); }
        });
        XTranspantActivity.setPrivacyDialogCallBack(new XTranspantActivity.PrivacyDialogCallBack() {
            public void onPrivacyDialogShow() { System.out.println("onPrivacyDialogShow"); }
            public void onPrivacyDialogDismiss() { System.out.println("onPrivacyDialogDismiss"); }
        });

        XTranspantActivity.start(app);
        Robolectric.buildActivity(XTranspantActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // getDialog returns the feedback dialog of the activity built just above; child 0 of each
        // row is its label.
        ViewGroup rows = XTranspantActivity.getDialog().findViewById(R.id.selected_content_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("reason: " + ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText());
        }

        XTranspantActivity.startPrivacy(app, "token-123", "https://example.com/advertiser",
                "https://example.com/policy", "Copy token", "Advertiser info", "Privacy policy", "Close");
        Robolectric.buildActivity(XTranspantActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // getLatestDialog returns the privacy dialog, since it was shown after the feedback
        // dialog.
        Dialog privacy = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.advertiser_info, R.id.copy_token, R.id.privacy_policy, R.id.close}) {
            TextView item = privacy.findViewById(id);
            // Hidden items are skipped, so the output lists only what a user would see.
            if (item.getVisibility() == View.VISIBLE) {
                System.out.println("privacy item: " + item.getText());
            }
        }
    }
}
