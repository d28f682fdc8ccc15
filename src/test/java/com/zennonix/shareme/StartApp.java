/*
 * Builds the launcher activity, draws its window's decor view into a bitmap of the same size and
 * writes that bitmap to disk as a PNG.
 */
package com.zennonix.shareme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zennonix.shareme.activity.ConnectionManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire does not pick this name up): runs the launcher activity under
 * Robolectric, saves what its screen shows as target/screen.png and prints that path. Run it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs the lifecycle through resume and makes the window visible, so the decor
        // view is laid out by the time it is measured. A zero width or height would make
        // createBitmap throw.
        ConnectionManagerActivity activity = Robolectric.buildActivity(ConnectionManagerActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which for a Maven run is the
        // module directory.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
