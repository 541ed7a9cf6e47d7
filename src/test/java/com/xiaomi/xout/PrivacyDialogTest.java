/*
 * Checks the privacy dialog that XTranspantActivity.startPrivacy opens. It covers which items show
 * for a given region and set of values, what each item does when clicked, and which show and
 * dismiss callbacks reach the host. The startPrivacy helper registers a callback that logs into
 * events, starts the activity from the queued intent and returns the latest dialog Robolectric
 * saw. Tests with the ru-rRU qualifier run with a locale whose country is RU. The others use the
 * default locale, where the advertiser and token items stay hidden.
 */
package com.xiaomi.xout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {

    private static final String INFO = "https://example.com/advertiser";
    private static final String POLICY = "https://example.com/policy";

    /**
     * Show and dismiss callbacks in call order.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<XTranspantActivity> controller;

    /** Does the host's part: sets the callback, calls startPrivacy, and launches the intent it sent. */
    private PrivacyDialog startPrivacy(String token, String advertiserInfo, String privacyPolicy) {
        XTranspantActivity.setPrivacyDialogCallBack(new XTranspantActivity.PrivacyDialogCallBack() {
            public void onPrivacyDialogShow() { events.add("show"); }
            public void onPrivacyDialogDismiss() { events.add("dismiss"); }
        });
        // After the context come the token, advertiser URL and policy URL, then the four labels.
        // As the first test checks, the labels land on copy_token, advertiser_info, privacy_policy
        // and close, in that order.
        XTranspantActivity.startPrivacy(app, token, advertiserInfo, privacyPolicy,
                "Copy token", "Advertiser", "Privacy policy", "Close");
        controller = Robolectric.buildActivity(XTranspantActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Runs tasks posted while the activity was set up, so the dialog exists before
        // getLatestDialog reads the most recently shown one.
        shadowOf(Looper.getMainLooper()).idle();
        return (PrivacyDialog) ShadowDialog.getLatestDialog();
    }

    private TextView item(PrivacyDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void showsAllItemsAtTheBottomInRussiaAndIgnoresTapsOutside() {
        PrivacyDialog dialog = startPrivacy("tok-1", INFO, POLICY);
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("show"), events);
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        assertEquals("Advertiser", item(dialog, R.id.advertiser_info).getText().toString());
        assertEquals("Copy token", item(dialog, R.id.copy_token).getText().toString());
        assertEquals("Privacy policy", item(dialog, R.id.privacy_policy).getText().toString());
        assertEquals("Close", item(dialog, R.id.close).getText().toString());
        for (int id : new int[] {R.id.advertiser_info, R.id.copy_token, R.id.privacy_policy, R.id.close}) {
            assertEquals(View.VISIBLE, item(dialog, id).getVisibility());
        }

        // An ACTION_OUTSIDE touch neither closes the dialog nor sends a callback.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("show"), events);
    }

    @Test
    public void outsideRussiaOnlyThePolicyAndCloseShowAndHiddenItemsTakeNoClicks() {
        PrivacyDialog dialog = startPrivacy("tok-1", INFO, POLICY);
        assertEquals(View.GONE, item(dialog, R.id.advertiser_info).getVisibility());
        assertEquals(View.GONE, item(dialog, R.id.copy_token).getVisibility());
        assertEquals(View.VISIBLE, item(dialog, R.id.privacy_policy).getVisibility());
        assertEquals(View.VISIBLE, item(dialog, R.id.close).getVisibility());
        // performClick returns false when no click listener ran, so hidden items have no action
        // attached.
        assertFalse(item(dialog, R.id.advertiser_info).performClick());
        assertFalse(item(dialog, R.id.copy_token).performClick());
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void emptyValuesHideTheirItemsEvenInRussia() {
        // The empty token, null advertiser URL and empty policy each hide their item; close has no
        // value and stays visible.
        PrivacyDialog dialog = startPrivacy("", null, "");
        assertEquals(View.GONE, item(dialog, R.id.advertiser_info).getVisibility());
        assertEquals(View.GONE, item(dialog, R.id.copy_token).getVisibility());
        assertEquals(View.GONE, item(dialog, R.id.privacy_policy).getVisibility());
        assertEquals(View.VISIBLE, item(dialog, R.id.close).getVisibility());
    }

    @Test
    public void nullContextStartsNothing() {
        // With a null context no intent is sent, so the queue stays empty.
        XTranspantActivity.startPrivacy(null, "tok-1", INFO, POLICY, "a", "b", "c", "d");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void actionsOpenUrlsCopyTheTokenAndCloseFinishes() {
        PrivacyDialog dialog = startPrivacy("tok-1", INFO, POLICY);
        item(dialog, R.id.advertiser_info).performClick();
        // Each link click sends its own view intent, taken from the queue in click order.
        assertView(INFO, shadowOf(app).getNextStartedActivity());
        item(dialog, R.id.privacy_policy).performClick();
        assertView(POLICY, shadowOf(app).getNextStartedActivity());

        item(dialog, R.id.copy_token).performClick();
        // The token goes to the primary clip as plain text labelled privacy_token. Copying leaves
        // the dialog open and sends no dismiss callback.
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("privacy_token", clip.getDescription().getLabel().toString());
        assertTrue(clip.getDescription().hasMimeType("text/plain"));
        assertEquals("tok-1", clip.getItemAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("show"), events);

        // Close is the only action here that dismisses. The dismiss callback arrives once the
        // looper is idled, and the activity finishes with it.
        item(dialog, R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("show", "dismiss"), events);
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Checks for a view intent on the URL with FLAG_ACTIVITY_NEW_TASK set among any other flags.
     */
    private void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aUrlThatNoAppHandlesIsOnlyLogged() {
        PrivacyDialog dialog = startPrivacy("tok-1", INFO, POLICY);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, as here.
        shadowOf(app).checkActivities(true);
        item(dialog, R.id.privacy_policy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        // The failure is caught inside the dialog: nothing starts, the dialog stays up, and the
        // first PrivacyDialog log entry mentions jump exception.
        assertTrue(ShadowLog.getLogsForTag("PrivacyDialog").get(0).msg.contains("jump exception"));
    }
}
