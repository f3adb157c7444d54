/*
 * Checks the editor's save and share menu actions under native graphics. menu() inflates
 * DashActivity's options menu into a throwaway PopupMenu and calls onOptionsItemSelected, so items
 * fire without an action bar. Saves land in the PipPhoto folder under the public pictures
 * directory, which files() lists; share() checks the chooser and the SEND intent inside it, then
 * decodes the file it streams. Preferences that change output are written before open().
 */
package net.zalsano.pipphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Menu save writes the square edit to the pictures folder; both shares open the chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder saves go into; files() treats it as empty while it doesn't exist.
     */
    private final File saved = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "PipPhoto");

    /** Set before open(): DashActivity reads the preferences in onCreate. */
    private static SharedPreferences.Editor prefs() {
        // Callers commit the edit, so the values are stored before the editor starts.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private DashActivity open() throws Exception {
        return Editor.open(Editor.halvesPhoto(tmp.getRoot(), 640, 640));
    }

    /** Picks the item from the editor's own inflated menu. */
    private static void menu(DashActivity dash, int id) {
        // The PopupMenu only supplies an empty Menu for the activity to inflate into; root_layout
        // serves as its anchor.
        Menu menu = new PopupMenu(dash, dash.root_layout).getMenu();
        dash.onCreateOptionsMenu(menu);
        dash.onOptionsItemSelected(menu.findItem(id));
        Editor.settle();
    }

    /** Not decodeFile: its close needs java.io opened to Robolectric. */
    private static Bitmap decode(File file, BitmapFactory.Options o) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Passing o fills outMimeType, which the jpg test reads; callers that need nothing
            // pass null.
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    private String[] files() {
        String[] names = saved.list();
        // list() returns null when the folder is missing or not a directory, which counts here as
        // no files.
        return names == null ? new String[0] : names;
    }

    @Test
    public void saveWritesTheSquareEditAsPngUnderANewNameEachTime() throws Exception {
        DashActivity dash = open();
        // Expected image: the root layout as drawn, scaled to 512x512, the size saved when no
        // photo_size preference is set.
        Bitmap edit = Bitmap.createScaledBitmap(Editor.drawn(dash.root_layout), 512, 512, true);
        menu(dash, R.id.save_image_btn);
        assertEquals(dash.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        String[] names = files();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].endsWith(".png"));
        File png = new File(saved, names[0]);
        assertTrue(edit.sameAs(decode(png, null)));
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
        // A second save adds a second file rather than overwriting the first.
        menu(dash, R.id.save_image_btn);
        assertEquals(2, files().length);
    }

    @Test
    public void jpgTypeSavesAJpegAtPhotoSize() throws Exception {
        // photo_type jpg with photo_size 300 gives a 300x300 JPEG; decoding checks the MIME type,
        // not just the extension.
        prefs().putString("photo_type", "jpg").putString("photo_size", "300").commit();
        DashActivity dash = open();
        menu(dash, R.id.save_image_btn);
        assertEquals(dash.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        String name = files()[0];
        assertTrue(name, name.endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap jpg = decode(new File(saved, name), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(300, jpg.getWidth());
        assertEquals(300, jpg.getHeight());
        // Inside the pip: the photo's black half, then its white half.
        assertTrue(Color.red(jpg.getPixel(120, 150)) < 0x20);
        // The thresholds allow for JPEG loss: a red value under 0x20 counts as black, over 0xe0 as
        // white.
        assertTrue(Color.red(jpg.getPixel(180, 150)) > 0xe0);
    }

    @Test
    public void saveThatCannotWriteToastsFailure() throws Exception {
        DashActivity dash = open();
        saved.getParentFile().mkdirs();
        // With a plain file sitting at the folder's path the folder can't be made, and the save
        // shows the failure toast.
        assertTrue(saved.createNewFile()); // a plain file where the app's folder must go
        menu(dash, R.id.save_image_btn);
        assertEquals(dash.getString(R.string.failed_to_save), ShadowToast.getTextOfLatestToast());
    }

    /** The chooser's intent, after checking what every share carries. */
    private static Intent share(DashActivity dash, int id, File dir) throws IOException {
        menu(dash, id);
        Intent chooser = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("#pipinstapic", send.getStringExtra(Intent.EXTRA_TEXT));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(dir, file.getParentFile());
        assertEquals(512, decode(file, null).getWidth());
        return send;
    }

    @Test
    public void bothSharesOpenTheChooserWithTheWrittenEditInstagramsByPackage() throws Exception {
        DashActivity dash = open();
        File cache = dash.getExternalCacheDir();
        Intent insta = share(dash, R.id.share_on_instagram_btn, cache);
        // One share item sets the target package, the other leaves the package unset.
        assertEquals("com.instagram.android", insta.getPackage());
        Intent other = share(dash, R.id.share_other_btn, cache);
        assertNull(other.getPackage());
        // Sharing writes only to the external cache, leaving the pictures folder empty.
        assertEquals(0, files().length);
    }

    @Test
    public void saveOnShareWritesTheSharedFileToThePicturesFolder() throws Exception {
        // With save_on_share set, the shared file goes to the pictures folder instead and is the
        // one file there.
        prefs().putBoolean("save_on_share", true).commit();
        share(open(), R.id.share_other_btn, saved);
        assertEquals(1, files().length);
    }
}
