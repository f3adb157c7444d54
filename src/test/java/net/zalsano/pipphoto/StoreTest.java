/*
 * Robolectric tests of re-framing the photo with pips and of the pip store. Each test opens a
 * DashActivity on a 640×640 photo. The pip is then checked in two ways: assertPip compares
 * current_object's id and image_layout's place and size, given in an 800-wide layout, against
 * root_layout's real width, and pipAt reads the alpha of the drawn masked photo. The store test
 * starts StoreServer.java as a separate Java process on the port taken from R.string.store_url. It
 * builds StoreActivity screens from the intent that DashActivity started and hands their result
 * back with receiveResult. pip_layout is a static field of DashActivity, so tap and the strip
 * checks read it without the activity instance.
 */
package net.zalsano.pipphoto;

import static net.zalsano.pipphoto.DashActivity.pip_layout;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The pip strip re-frames the photo; the store, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {

    /**
     * A fresh folder for each test, removed afterwards; the photos and the zip are written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bundledPipTapReframesWithItsSizePlaceAndMask() throws Exception {
        DashActivity dash = open();
        pipAt(dash, 0.2f, 0.2f, 255); // pip1's ellipse keeps it
        tap(2);
        // The third thumbnail gives pip3, 500×500 at (150, 150) in 800-wide units.
        assertPip(dash, "pip3", 500, 500, 150, 150);
        pipAt(dash, 0.2f, 0.2f, 0); // the diamond clears it
        pipAt(dash, 0.5f, 0.5f, 255);
    }

    @Test
    public void storePipEndToEndAndItsFailureToasts() throws Exception {
        DashActivity dash = open();
        dash.findViewById(R.id.pip_store_btn).performClick();
        // The store is not started for real; the test takes the intent that DashActivity started
        // and builds the screen itself.
        Intent store = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertFalse(storeScreen(store).isFinishing()); // server down
        assertEquals(dash.getString(R.string.store_unreachable), ShadowToast.getTextOfLatestToast());

        // Using the port from store_url makes the server listen where StoreActivity connects.
        int port = Uri.parse(dash.getString(R.string.store_url)).getPort();
        // The source file path is relative, so the tests must run from the folder that holds
        // stubs/store; inheritIO puts the server's request log into the test output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/store/StoreServer.java", "" + port).inheritIO().start();
        StoreActivity sa, late;
        try {
            // Polls until a connection succeeds; each failure first asserts that the process is
            // still alive, so a server that dies fails the test instead of looping forever.
            while (true) try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException e) {
                assertTrue("server runs", server.isAlive());
                Thread.sleep(100);
            }
            sa = storeScreen(store);
            // late loads its list while the server is up and is used only after the server is
            // gone, to test a failed download.
            late = storeScreen(store);
            list(sa).performItemClick(null, 1, 1);
            Editor.settle();
        } finally {
            server.destroy();
            server.waitFor();
        }
        Intent result = shadowOf(sa).getResultIntent();
        assertTrue(sa.isFinishing());
        assertEquals("store2", result.getStringExtra("result"));
        // Passing the started intent back lets Robolectric match the result to DashActivity's
        // request.
        shadowOf(dash).receiveResult(store, shadowOf(sa).getResultCode(), result);
        Editor.settle();
        for (String f : new String[] {"frame", "mask", "thumb"}) {
            assertTrue(f, new File(dash.getFilesDir(), "store2_" + f + ".png").isFile());
        }
        // A missing "store_in" gives "", and JSONArray then throws, failing the test.
        JSONArray in = new JSONArray(PreferenceManager.getDefaultSharedPreferences(dash).getString("store_in", ""));
        assertEquals("store2", in.getJSONObject(0).getString("id"));
        assertPip(dash, "store2", 400, 560, 200, 120);
        pipAt(dash, 0.1f, 0.1f, 255); // its rectangle mask keeps what pip1's and pip3's clear
        // The strip: the bundled pips' thumbnails, then the store pip's; a tap on it re-frames.
        int[] thumbs = {Color.WHITE, 0xffffc107, 0xff26c6da, 0xffef6c00};
        assertEquals(4, pip_layout.getChildCount());
        for (int i = 0; i < 4; i++) {
            Bitmap t = Editor.drawn(pip_layout.getChildAt(i));
            assertEquals("thumb " + i, thumbs[i], t.getPixel(t.getWidth() / 2, t.getHeight() / 2));
        }
        // Switching to pip1 and back checks that a tap on the store pip re-applies its frame.
        tap(0);
        tap(3);
        assertPip(dash, "store2", 400, 560, 200, 120);

        // A failed download (server gone): a toast, no result.
        list(late).performItemClick(null, 0, 0);
        Editor.settle();
        assertEquals(dash.getString(R.string.store_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(late.isFinishing());
    }

    @Test
    public void newPhotoBeforeAnyPipTapKeepsTheDefaultPip() throws Exception {
        DashActivity dash = open();
        dash.findViewById(R.id.change_image_btn).performClick();
        Editor.settle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        shadowOf(dash).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Editor.halvesPhoto(tmp.getRoot(), 300, 300)));
        Editor.settle();
        // Null means no toast was shown at any point in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without any pip tap, the default pip1 stays: 565×520 at (108, 140).
        assertPip(dash, "pip1", 565, 520, 108, 140);
    }

    @Test
    public void unzipMakesFolderEntriesAsFolders() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File zip = tmp.newFile("pip.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry comes first; if unzip made "dir" a file, dir/frame.png could not be
            // written.
            z.putNextEntry(new ZipEntry("dir/"));
            z.putNextEntry(new ZipEntry("dir/frame.png"));
            z.write(7);
        }
        assertTrue(Decompress.unzip(zip.getPath(), c));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(c.getFilesDir(), "dir/frame.png").toPath()));
        // A successful unzip also deletes the zip.
        assertFalse(zip.exists());
    }

    private DashActivity open() throws Exception {
        return Editor.open(Editor.halvesPhoto(tmp.getRoot(), 640, 640));
    }

    private static StoreActivity storeScreen(Intent started) {
        // setup() runs the activity through create, start and resume.
        StoreActivity sa = Robolectric.buildActivity(StoreActivity.class, started).setup().get();
        Editor.settle();
        return sa;
    }

    private static void tap(int i) {
        pip_layout.getChildAt(i).performClick();
        Editor.settle();
    }

    private static ListView list(StoreActivity sa) {
        return sa.findViewById(R.id.store_list);
    }

    private static void assertPip(DashActivity dash, String id, int w, int h, int left, int top)
            throws Exception {
        assertEquals(id, dash.current_object.getString("id"));
        // Positions are given for an 800-wide layout: if root_layout is 400 wide, s is 0.5, so
        // left 150 is expected at x 75 and a width of 500 as 250.
        float s = dash.root_layout.getWidth() / 800f;
        View l = dash.image_layout;
        assertEquals(left * s, l.getX(), 0.01);
        assertEquals(top * s, l.getY(), 0.01);
        // Sizes are compared after truncation to int, positions within 0.01.
        assertEquals((int) (w * s), l.getWidth());
        assertEquals((int) (h * s), l.getHeight());
    }

    /** Alpha of the masked photo at a point given as fractions of the pip. */
    private static void pipAt(DashActivity dash, float x, float y, int alpha) {
        Bitmap b = Editor.drawn(dash.image_layout);
        // Fractions are truncated to pixels: 0.2 of a 300-pixel-wide bitmap reads column 60.
        assertEquals(alpha, Color.alpha(b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()))));
    }
}
