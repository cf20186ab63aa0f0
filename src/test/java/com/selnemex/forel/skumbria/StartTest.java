/*
 * Starts the app as a launcher would and checks its first screen, then prints the screen's texts
 * and saves a picture of it. The test reads the launch intent from the package manager, resolves
 * its activity class by reflection and builds it with Robolectric. It then checks the search views
 * and the source picker, walks the visible view tree for non-empty texts and draws the decor view
 * into a bitmap. Native graphics mode makes that drawing produce real pixels.
 */
package com.selnemex.forel.skumbria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Job 1: the app starts from its manifest (Application, then the launcher activity) and shows the
 * main screen. Also the start command of the README: prints the texts on the screen and writes
 * screen.png into the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void opensMainScreenFromLauncher() throws Exception {
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the Application from the manifest before the test runs, so its
        // static instance must already be this object.
        assertSame(app, CustomApplication.instance);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // Class.forName resolves the launcher activity named in the manifest; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        MusicMainActivity main = (MusicMainActivity) activity;
        assertSame(main, app.activity);
        assertEquals(View.VISIBLE, main.searchBar.getVisibility());
        assertEquals(View.VISIBLE, main.extraSearchHolder.getVisibility());
        // One adapter item for each entry in the search adapter's letters, and at least one.
        assertEquals(main.searchModeAdapter.letters.length, main.extraSearchHolder.getAdapter().getItemCount());
        assertTrue(main.searchModeAdapter.letters.length > 0);
        assertNotNull(main.findViewById(R.id.source_picker));

        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("MAIN SCREEN TEXTS:" + texts);
        // The decor view must be laid out by now: Bitmap.createBitmap throws for a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screen.png" system property sets the output path; by default it is
        // target/screen.png, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen.png", "target/screen.png"))) {
            // The quality value does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Depth-first in child order, each non-empty text on its own indented line.
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
