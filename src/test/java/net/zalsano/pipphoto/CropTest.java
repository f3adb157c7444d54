/*
 * Checks the crop flow between DashActivity and CropActivity under native graphics, so bitmaps
 * hold real pixels. openCrop() opens the editor on a 400x200 photo, presses its crop button and
 * builds CropActivity from the intent the editor started for a result. That intent is kept in
 * start, so each test can hand CropActivity's result back to the editor with receiveResult. done()
 * asserts the crop screen is finishing and returns its shadow for the result code and intent; one
 * test reads EXIF orientation through Provider directly.
 */
package net.zalsano.pipphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The crop screen returns a crop that replaces the photo, or cancels; EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openCrop(); photo() reads the editor's shown bitmap from it.
     */
    private DashActivity dash;
    /**
     * The for-result intent the editor started, needed to route the crop screen's result back to
     * it.
     */
    private Intent start;

    /** Opens the editor on a 400x200 photo and the crop screen from its crop button. */
    private CropActivity openCrop() throws Exception {
        dash = Editor.open(Editor.halvesPhoto(tmp.getRoot(), 400, 200));
        dash.findViewById(R.id.image_crop_btn).performClick();
        Editor.settle();
        start = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), start.getComponent().getClassName());
        // setup() runs create, start and resume, so the crop screen's views exist before the
        // clicks.
        return Robolectric.buildActivity(CropActivity.class, start).setup().get();
    }

    private Bitmap photo() {
        // Returns the same Bitmap object while the photo is unchanged, which the cancel test
        // checks with assertSame.
        return ((BitmapDrawable) dash.image_view.getDrawable()).getBitmap();
    }

    private ShadowActivity done(CropActivity crop) {
        ShadowActivity s = shadowOf(crop);
        assertTrue(crop.isFinishing());
        return s;
    }

    @Test
    public void squareCropWithDoneButtonReplacesThePhotoAndLeavesNoCacheFile() throws Exception {
        CropActivity crop = openCrop();
        // The 1:1 button sets a square aspect before done writes the crop.
        crop.findViewById(R.id.crop_11_btn).performClick();
        crop.findViewById(R.id.done_btn).performClick();
        ShadowActivity s = done(crop);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        Uri result = s.getResultIntent().getParcelableExtra("result");
        // The result is a file URI whose file sits directly in the crop screen's cache directory.
        File file = new File(result.getPath());
        assertEquals(crop.getCacheDir(), file.getParentFile());
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream(file));
        assertEquals(out.getWidth(), out.getHeight());

        // Feeding the OK result back makes the editor show the crop at the crop's own size in
        // place of the photo.
        shadowOf(dash).receiveResult(start, Activity.RESULT_OK, s.getResultIntent());
        Editor.settle();
        Bitmap shown = photo();
        assertEquals(out.getWidth(), shown.getWidth());
        assertEquals(out.getHeight(), shown.getHeight());
        // The square is the photo's middle: black on its left, white on its right.
        assertEquals(Color.BLACK, shown.getPixel(out.getWidth() / 4, out.getHeight() / 2));
        assertEquals(Color.WHITE, shown.getPixel(out.getWidth() * 3 / 4, out.getHeight() / 2));
        // After the editor has loaded the crop, the cache file no longer exists.
        assertFalse(file.exists());
    }

    @Test
    public void doneFromTheMenuReturnsACrop() throws Exception {
        CropActivity crop = openCrop();
        // clickMenuItem returns true when the item is handled; the menu's done item finishes like
        // the button, leaving a crop file at the result path.
        assertTrue(shadowOf(crop).clickMenuItem(R.id.crop_done_btn));
        ShadowActivity s = done(crop);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        Uri result = s.getResultIntent().getParcelableExtra("result");
        assertTrue(new File(result.getPath()).isFile());
    }

    @Test
    public void backAndHomeCancelAndLeaveThePhoto() throws Exception {
        CropActivity crop = openCrop();
        Bitmap photo = photo();
        crop.findViewById(R.id.back_btn).performClick();
        ShadowActivity s = done(crop);
        // Back finishes with RESULT_CANCELED; passing that to the editor leaves the very same
        // bitmap shown.
        assertEquals(Activity.RESULT_CANCELED, s.getResultCode());
        shadowOf(dash).receiveResult(start, Activity.RESULT_CANCELED, s.getResultIntent());
        assertSame(photo, photo());

        // A fresh crop screen from the same intent, since the first one has finished; home cancels
        // as well.
        crop = Robolectric.buildActivity(CropActivity.class, start).setup().get();
        assertTrue(shadowOf(crop).clickMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, done(crop).getResultCode());
    }

    @Test
    public void exifOrientationIsReadInDegrees() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An 8x4 JPEG gets the rotate-90 EXIF tag written into it, which Provider reports as 90
        // degrees.
        Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        File jpg = tmp.newFile("turned.jpg");
        FileOutputStream out = new FileOutputStream(jpg);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, Provider.getCameraPhotoOrientation(app, jpg.getPath()));
        // A PNG written with no EXIF data and a path that doesn't exist both read as 0.
        String plain = Editor.photo(tmp.getRoot(), bmp).getPath();
        assertEquals(0, Provider.getCameraPhotoOrientation(app, plain));
        assertEquals(0, Provider.getCameraPhotoOrientation(app, plain + ".missing"));
    }
}
