package net.zalsano.pipphoto;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README), not part of the test run: opens the launcher, answers the gallery's
 * pick with the photo given as -Dphoto=..., opens the editor and writes a picture of each screen
 * to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws IOException {
        File photo = new File(System.getProperty("photo", ""));
        assertTrue("give a photo: -Dphoto=/path/to/photo.jpg", photo.isFile());
        screenshot(Robolectric.buildActivity(MainActivity.class).setup().get(), "screen-main.png");
        screenshot(Editor.open(Uri.fromFile(photo)), "screen-editor.png");
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        Bitmap shot = Editor.drawn(activity.getWindow().getDecorView());
        File file = new File("target", name);
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
