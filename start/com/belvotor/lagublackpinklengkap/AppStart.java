/*
 * Starts the launcher activity through AppHost and prints the visible texts and image buttons of
 * its view tree. It then draws the whole window into a PNG at the path given by the start.png
 * property.
 */
package com.belvotor.lagublackpinklengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in Robolectric (see README): opens the launcher activity with the host's part
 * played by AppHost, prints what the screen holds and writes it as a PNG
 * (-Dstart.png=path, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        // The screen size and density come from the qualifiers in the class's Config annotation.
        Audio482495 activity = new AppHost().launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root, "");

        // The bitmap takes the decor view's laid-out size, so a view that was never laid out would
        // give zero dimensions here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // In NATIVE graphics mode, draw produces real pixels rather than a recorded stub.
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("start.png", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with no text are left out, which keeps empty labels out of the listing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "button: " + view.getContentDescription()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of the playlist get a "row i" prefix, where i is the child's index
                // within the list's laid-out children.
                print(group.getChildAt(i), indent + (view.getId() == R.id.recycler ? "  row " + i + " " : ""));
            }
        }
    }
}
