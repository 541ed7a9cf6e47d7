/*
 * Drives the feedback dialog through XTranspantActivity the way a host would. start() registers a
 * listener that appends every callback to events, builds the activity from the intent that
 * XTranspantActivity.start queued and returns its dialog. The tests then click rows and buttons
 * and compare events, icons, the submit button and window attributes. The helpers assume each row
 * is a RelativeLayout with the label at child 0 and the selection icon at child 1.
 */
package com.xiaomi.xout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    /**
     * Callback log in call order: "show", "dismiss", or code and message joined by a colon. It
     * starts empty for each test, so a test that calls start twice must clear it in between.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<XTranspantActivity> controller;

    /** Does the host's part: sets the callback, calls start, and launches the intent it sent. */
    private FeedbackDialog start() {
        // The listener is set before the activity is built, so onDislikeShow, which has fired by
        // the time start returns, is already captured.
        XTranspantActivity.setOnDislikeCallBack(new XTranspantActivity.OnDislikeListener() {
            public void onDislikeShow() { events.add("show"); }
            public void onDislikeSelected(int code, String message) { events.add(code + ":" + message); }
            public void onDislikeDismiss() { events.add("dismiss"); }
        });
        Application app = RuntimeEnvironment.getApplication();
        XTranspantActivity.start(app);
        // start only sends an intent. getNextStartedActivity takes it from the application's
        // queue, and setup runs the activity through create, start and resume, after which the
        // dialog is showing.
        controller = Robolectric.buildActivity(XTranspantActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        return XTranspantActivity.getDialog();
    }

    private RelativeLayout row(FeedbackDialog dialog, int index) {
        return (RelativeLayout) ((LinearLayout) dialog.findViewById(R.id.selected_content_layout)).getChildAt(index);
    }

    private int icon(FeedbackDialog dialog, int index) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which tells
        // selected_icon apart from unselected_icon.
        return shadowOf(((ImageView) row(dialog, index).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void submitReportsTheSelectedRowsCodeAndTextThenFinishes() {
        FeedbackDialog dialog = start();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("show"), events);
        LinearLayout rows = dialog.findViewById(R.id.selected_content_layout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) row(dialog, i).getChildAt(0)).getText().toString());
        }
        assertEquals(Arrays.asList("Not interested", "Repetitive", "Inappropriate", "Misleading",
                "Illegal content", "Other"), labels);
        assertFalse(dialog.findViewById(R.id.dialog_submit_btn).isEnabled());

        // Selecting the fifth row and then the second checks that only one row stays selected. The
        // second row, Repetitive, is expected to report code 12 together with the typed text.
        row(dialog, 4).performClick();
        row(dialog, 1).performClick();
        assertEquals(R.drawable.unselected_icon, icon(dialog, 4));
        assertEquals(R.drawable.selected_icon, icon(dialog, 1));
        assertTrue(dialog.findViewById(R.id.dialog_submit_btn).isEnabled());
        ((EditText) dialog.findViewById(R.id.input_et)).setText("seen it");
        dialog.findViewById(R.id.dialog_submit_btn).performClick();
        // Runs tasks posted to the main looper so callbacks queued by the dismiss are delivered
        // before events is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The selection is reported before dismiss, the reverse of the order on the cancel path
        // below.
        assertEquals(Arrays.asList("show", "12:seen it", "dismiss"), events);
        assertFalse(dialog.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tappingTheSelectedRowAgainDeselectsItAndDisablesSubmit() {
        FeedbackDialog dialog = start();
        row(dialog, 0).performClick();
        row(dialog, 0).performClick();
        assertEquals(R.drawable.unselected_icon, icon(dialog, 0));
        assertFalse(dialog.findViewById(R.id.dialog_submit_btn).isEnabled());
    }

    @Test
    public void cancelOrBackReportsDismissThenMinusOneAndFinishes() {
        FeedbackDialog dialog = start();
        dialog.findViewById(R.id.dialog_cancle_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel reports dismiss first and then -1 with an empty message.
        assertEquals(Arrays.asList("show", "dismiss", "-1:"), events);
        assertTrue(controller.get().isFinishing());

        events.clear();
        dialog = start();
        row(dialog, 2).performClick();
        // Back is pressed with a row selected, yet it reports the same -1 as cancel rather than
        // the selected row.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("show", "dismiss", "-1:"), events);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void textIsLimitedTo80CharactersAndCounted() {
        FeedbackDialog dialog = start();
        EditText input = dialog.findViewById(R.id.input_et);
        TextView counter = dialog.findViewById(R.id.char_tv);
        assertEquals("0/80", counter.getText().toString());
        input.setText("abc");
        assertEquals("3/80", counter.getText().toString());
        // Ninety characters; the field keeps the first 80 and the counter stops at 80/80.
        String ninety = "0123456789".repeat(9);
        input.setText(ninety);
        assertEquals(ninety.substring(0, 80), input.getText().toString());
        assertEquals("80/80", counter.getText().toString());
    }

    @Test
    public void portraitSitsAtTheBottomFullWidthAndRotationFinishes() {
        FeedbackDialog dialog = start();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);

        XTranspantActivity activity = controller.get();
        // The plus sign adds land to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        controller.configurationChange(landscape);
        // assertSame shows the controller kept the same instance rather than recreating it, and
        // that instance finishes on the rotation.
        assertSame(activity, controller.get());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landscapeIsCentred392dpWideAndFullHeight() {
        // Set before start so the dialog is built in landscape from the beginning.
        RuntimeEnvironment.setQualifiers("land");
        FeedbackDialog dialog = start();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(Gravity.CENTER_HORIZONTAL, lp.gravity);
        // Compared with the dialog's own conversion, so the check holds at whatever density the
        // qualifiers give.
        assertEquals(dialog.convertDpToPx(392), lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
    }
}
