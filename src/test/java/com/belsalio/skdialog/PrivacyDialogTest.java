/*
 * Drives the privacy dialog and DialogBuilder on a Robolectric activity and checks their layout,
 * window flags, keys and callbacks. Each test shows a dialog, idles the main looper so posted work
 * runs, then finds views in ShadowDialog's latest dialog and clicks them. The IPrivacyAction
 * records every callback as a string in the shared calls list, so a test can assert both which
 * callbacks fired and in what order. Views are only looked up after idle(), because the window is
 * still being set up until the queued work has run.
 */
package com.belsalio.skdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalio.skdialog.builder.DialogBuilder;
import com.belsalio.skdialog.component.BaseFullScreenDialog;
import com.belsalio.skdialog.utils.ScreenUtil;
import com.belsalio.skdialog.view.BaseDialogView;
import com.belsalio.skdialog.view.PrivacyDialogView;
import com.belsalio.skdialog.view.UnderLineTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {

    /**
     * The six immersive flags the decor view must keep; tests mask with this value, so other
     * visibility bits may be set as well.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private Activity activity;
    /**
     * A new instance is made for each test, so the list starts empty; a test that shows several
     * dialogs clears it itself.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Turns each callback into a string such as "jump 2" or "chosen false", so the order of calls
     * can be compared as a list.
     */
    private final PrivacyDialogView.IPrivacyAction action = new PrivacyDialogView.IPrivacyAction() {
        @Override
        public void onJump(int jumpId) {
            calls.add("jump " + jumpId);
        }

        @Override
        public void onClose() {
            calls.add("close");
        }

        @Override
        public void onOptionChosen(boolean isAgree) {
            calls.add("chosen " + isAgree);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is live when the
        // dialog is shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper; without this the posted part of show and the
     * click handlers have not run yet.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog showPrivacyDialog() {
        DialogUtils.showPrivacyDialog(activity, action);
        idle();
        // The dialog is taken from Robolectric's record because showPrivacyDialog does not return
        // it.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The landscape layout sets the two buttons side by side, the portrait one stacks them. */
    private static boolean buttonsInARow(Dialog dialog) {
        View agree = dialog.findViewById(R.id.agree_btn);
        // The agree button's parent LinearLayout decides the layout: HORIZONTAL means landscape,
        // anything else means stacked.
        return ((LinearLayout) agree.getParent()).getOrientation() == LinearLayout.HORIZONTAL;
    }

    private static boolean pressBack(Dialog dialog) {
        // Returns whether the key-down was consumed; the up event is sent too, because a dialog
        // acts on back when the key is released.
        boolean down = dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return down;
    }

    @Test
    public void showsPrivacyDialogFromActivityInPortrait() {
        Dialog dialog = showPrivacyDialog();

        assertTrue(dialog instanceof BaseFullScreenDialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.tip_tv));
        // A fresh activity is in portrait, so the buttons must be stacked.
        assertFalse(buttonsInARow(dialog));
    }

    @Test
    public void choicesDismissThenCallTheAction() {
        // The two arrays run in parallel: for example index 1 pairs agree_btn with "chosen true".
        int[] buttons = {R.id.close_btn, R.id.agree_btn, R.id.refuse_btn};
        String[] expected = {"close", "chosen true", "chosen false"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round clears the list and shows a new dialog, since the previous one was
            // dismissed by its click.
            calls.clear();
            Dialog dialog = showPrivacyDialog();
            click(dialog, buttons[i]);
            assertFalse(dialog.isShowing());
            // Exactly one entry proves that a single click fires a single callback.
            assertEquals(List.of(expected[i]), calls);
        }
    }

    @Test
    public void linksJumpAndKeepDialogOpen() {
        Dialog dialog = showPrivacyDialog();
        click(dialog, R.id.protocol_tv);
        click(dialog, R.id.privacy_tv);
        click(dialog, R.id.child_statement_tv);

        // The three links map to jump ids 1, 2 and 3 in order, and none of them dismisses the
        // dialog.
        assertEquals(List.of("jump 1", "jump 2", "jump 3"), calls);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void rotationSwapsInLandscapeLayoutAndKeepsClicks() {
        Dialog dialog = showPrivacyDialog();
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The privacy view is the first child of the content frame; the change is sent straight to
        // it rather than recreating the activity.
        View privacyView = content.getChildAt(0);

        // Adds the landscape qualifier to the resource configuration, so getConfiguration now
        // reports landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = activity.getResources().getConfiguration();
        privacyView.dispatchConfigurationChanged(landscape);

        assertTrue(ScreenUtil.isLandscape(activity));
        assertTrue(buttonsInARow(dialog));
        // agree_btn is looked up again by id, so this checks that the swapped-in landscape layout
        // has its click handlers wired up.
        click(dialog, R.id.agree_btn);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("chosen true"), calls);
    }

    @Test
    public void windowIsFullScreenAndImmersive() {
        Dialog dialog = DialogBuilder.newBuilder().setContentView(new BaseDialogView(activity)).show();
        // Right after show, the window is still marked not focusable; the flag is cleared only
        // once the queued work runs.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        idle();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // The cutout mode is compared as the raw value 1.
        assertEquals(1, params.layoutInDisplayCutoutMode);
        View decor = dialog.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Clearing the flags and sending the visibility change stands in for the system bars
        // coming back; the dialog must set the immersive flags again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        assertFalse(ScreenUtil.isLandscape(activity));
    }

    @Test
    public void underLineTextViewShowsItsTextWithALineUnderIt() {
        // Dimensions are given in px, so they come back unscaled: txt_size 30px gives a text size
        // of 30, txt_horizontal_padding 6px gives a left padding of 6, padding 4px gives the line
        // a top margin of 4, and underline_thickness 3px gives it a height of 3.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.txt, "@string/privacy_policy")
                .addAttribute(R.attr.txt_color, "#ff0000ff")
                .addAttribute(R.attr.txt_size, "30px")
                .addAttribute(R.attr.padding, "4px")
                .addAttribute(R.attr.txt_horizontal_padding, "6px")
                .addAttribute(R.attr.underline_thickness, "3px")
                .build();
        UnderLineTextView view = new UnderLineTextView(activity, attrs);

        TextView text = view.findViewById(R.id.text_tv);
        View line = view.findViewById(R.id.underLine);
        assertEquals("隐私政策", text.getText().toString());
        // One txt_color colours both the text and the underline's ColorDrawable.
        assertEquals(0xff0000ff, text.getCurrentTextColor());
        assertEquals(30f, text.getTextSize(), 0f);
        assertEquals(6, text.getPaddingLeft());
        assertEquals(0xff0000ff, ((ColorDrawable) line.getBackground()).getColor());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
        assertEquals(4, lp.topMargin);
        assertEquals(3, lp.height);

        // With no attributes, the text falls back to empty.
        TextView plain = new UnderLineTextView(activity).findViewById(R.id.text_tv);
        assertEquals("", plain.getText().toString());
    }

    @Test
    public void builderWithoutContentViewReturnsNull() {
        // With no content view set, show gives null instead of a dialog.
        assertNull(DialogBuilder.newBuilder().show());
    }

    @Test
    public void dialogStaysUnshownWithoutLiveActivity() {
        // An application context has no Activity behind it, so show returns a dialog that is never
        // shown; a finished activity is treated the same way.
        BaseDialogView noActivity = new BaseDialogView(RuntimeEnvironment.getApplication());
        assertFalse(DialogBuilder.newBuilder().setContentView(noActivity).show().isShowing());

        activity.finish();
        assertFalse(DialogBuilder.newBuilder().setContentView(new BaseDialogView(activity)).show().isShowing());
    }

    @Test
    public void backKeyFollowsCanBackCloseAndDismissListener() {
        Dialog privacy = showPrivacyDialog();
        // The privacy dialog consumes the back key but stays open.
        assertTrue(pressBack(privacy));
        assertTrue(privacy.isShowing());

        // The array lets the lambda set a flag that the test reads afterwards.
        boolean[] dismissed = {false};
        Dialog dialog = DialogBuilder.newBuilder()
                .setContentView(new BaseDialogView(activity))
                .setDismissListener(() -> dismissed[0] = true)
                .show();
        idle();
        // A default builder dialog closes on back and then runs the dismiss listener.
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(dismissed[0]);
    }

    @Test
    public void customKeyListenerReplacesBackRule() {
        List<Integer> keys = new ArrayList<>();
        // The listener returns false, yet the dialog still closes even though canBackClose is
        // false, so a custom key listener takes the place of the canBackClose rule.
        Dialog dialog = DialogBuilder.newBuilder()
                .setContentView(new BaseDialogView(activity))
                .setCanBackClose(false)
                .setOnKeyListener((d, keyCode, event) -> {
                    keys.add(keyCode);
                    return false;
                })
                .show();
        idle();
        pressBack(dialog);

        // Two entries, because the listener sees both the down and the up event of one press.
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), keys);
        assertFalse(dialog.isShowing());
    }
}
