/*
 * Checks WebDialog shown over MusicMainActivity's main frame: the markup reaches its WebView
 * unchanged, both buttons carry their localized texts, and either click closes the dialog,
 * removing its two views and clearing the activity's overlay fields. The "don't show again" box
 * decides whether the dialog's value is written to PreferenceStore under marketSeriesKey, and a
 * dialog with a link opens that link from its right button.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import app.config.loader.WebDialog;
import app.locale.LocaleStrings;
import app.player.PreferenceStore;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.LocalMediaServer;

/** Job 13: the in-layout HTML notice dialog, its two buttons and "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Test
    public void noticeShowsHtmlButtonsAndRemembersDontShowAgain() throws Exception {
        MusicMainActivity activity = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        RelativeLayout mainFrame = activity.findViewById(R.id.main_frame);
        LocaleStrings strings = LocaleStrings.getInstance();
        String prefix = strings.prefixText;
        // The notice host (hidden, blank) is pointed at the local server, so markup that does not
        // start with it is shown as it is.
        try (LocalMediaServer server = new LocalMediaServer(activity.getCacheDir())) {
            // prefixText belongs to the process-wide LocaleStrings, so the finally block puts the
            // old value back for later tests.
            strings.prefixText = server.base();
            String html = "<p>Notice <b>text</b></p>";
            // No link and value 7; 7 is what a checked box would store, and the unchecked click
            // below must store nothing.
            WebDialog first = new WebDialog(activity, null, html, 7, 4, false);
            assertFalse(first.disabled);
            show(activity, mainFrame, first);
            // The shadow records the last loadDataWithBaseURL call, so its data can be compared
            // with the markup passed in.
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(first.webView).getLastLoadDataWithBaseURL();
            assertEquals(html, shown.data);
            CustomApplication app = CustomApplication.instance;
            assertEquals(app.getLocalizedString(R.string.neulccaottnb_), first.buttons[0].getText().toString());
            assertEquals(app.getLocalizedString(R.string.tuto_obkn), first.buttons[1].getText().toString());
            assertEquals(View.VISIBLE, ((View) first.dontShowAgain.getParent()).getVisibility());

            // Left button, box unchecked: the dialog closes and nothing is remembered.
            first.buttons[0].performClick();
            ShadowLooper.idleMainLooper();
            assertNull(activity.overlayController);
            assertFalse(activity.overlayShown);
            // indexOfChild returns -1 once a view is no longer a child of the frame.
            assertEquals(-1, mainFrame.indexOfChild(first.dialogView));
            assertEquals(-1, mainFrame.indexOfChild(first.backdrop));
            String key = PreferenceStore.getInstance().marketSeriesKey;
            assertFalse(PreferenceStore.getInstance().prefs.contains(key));

            // Right button with a link, box checked: the link opens, savedValue is kept, it closes.
            WebDialog second = new WebDialog(activity, server.url("offer"), html, 7, 2, false);
            show(activity, mainFrame, second);
            second.dontShowAgain.setChecked(true);
            second.buttons[1].performClick();
            ShadowLooper.idleMainLooper();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(server.url("offer")), view.getData());
            // The box was checked, so 7 is now stored under the key; -1 is only the default
            // returned for a missing key.
            assertEquals(7, PreferenceStore.getInstance().prefs.getInt(key, -1));
            assertNull(activity.overlayController);
            assertEquals(-1, mainFrame.indexOfChild(second.dialogView));
        } finally {
            // Restored even when an assertion fails, so later tests see the original prefix.
            strings.prefixText = prefix;
        }
    }

    /** The caller's part of showing a BaseDialog: add backdrop and dialogView, mark the overlay. */
    private static void show(MusicMainActivity activity, RelativeLayout mainFrame, WebDialog dialog) {
        // The backdrop is added before dialogView, so in the RelativeLayout the dialog is drawn
        // above it.
        mainFrame.addView(dialog.backdrop);
        mainFrame.addView(dialog.dialogView);
        activity.overlayController = dialog;
        activity.overlayShown = true;
    }
}
