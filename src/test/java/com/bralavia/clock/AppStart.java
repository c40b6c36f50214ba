/*
 * Starts the launcher activity under Robolectric with native drawing and pumps the main looper
 * until MainActivity.sData is set, giving up after 50 rounds. It then lays the decor view out at
 * 480 by 800 pixels and prints every visible non-empty text found by a depth-first walk. Finally
 * it saves the drawn screen as a PNG and checks that the empty-list view is shown.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavia.clock.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: Robolectric boots BralaviaApplication and the launcher activity as Android
 * would, then the texts on the screen are printed and a picture written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each idle runs the work posted to the main thread. The loop stops as soon as sData is
        // non-null, and after 50 rounds it carries on anyway, so a value that never arrives cannot
        // hang the test.
        for (int i = 0; i < 50 && MainActivity.sData == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sleep gives work running off the main thread time to post its results, and the idle
        // that follows runs them before the view tree is measured.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Until the tree is measured and laid out with exact sizes it has no size, and draw would
        // leave the bitmap blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Alarm list screen:\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + png.getAbsolutePath());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is invisible or gone hides its whole subtree, so returning here also skips
        // all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
