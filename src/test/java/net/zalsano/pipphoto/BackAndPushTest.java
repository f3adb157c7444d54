/*
 * Drives the app through Robolectric to check two flows. The first is that a push broadcast
 * reaches GcmIntentService and posts exactly one notification. The second is that back or home in
 * DashActivity first hides the pip strip and then asks before closing. push() sends the broadcast,
 * drains the main looper, runs the started service's onHandleIntent by hand and returns every
 * notification the manager holds, so a later push sees earlier ones unless they are cancelled, as
 * two tests do before asserting none. The two key tests share closesPanelsThenAsks, which opens
 * the editor through the Editor helper and takes the key press as a lambda.
 */
package net.zalsano.pipphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.function.Consumer;

/** Back and home close panels or ask to close; a push becomes one notification. */
@RunWith(RobolectricTestRunner.class)
public class BackAndPushTest {

    /**
     * The receiver's manifest entry must name this permission, and push() grants it to the app
     * before broadcasting.
     */
    private static final String SEND = "com.google.android.c2dm.permission.SEND";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager whose posted notifications push() reads back through its shadow; tests clear it
     * with cancelAll.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Broadcasts a push as the push service does, then runs the service the receiver started. */
    private List<Notification> push(String... extras) {
        // As the push service, which holds SEND (Robolectric ignores a manifest receiver's permission).
        shadowOf(app).grantPermissions(SEND);
        // Category and package both name this app, so only its own receiver matches; the fixed
        // sender goes in as the "from" extra, which a later pair in extras overwrites, as the iid
        // test does.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("from", "1234567890");
        // Extras come as key, value pairs, so push("title", "New pips") adds title = New pips; an
        // odd count reads past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            msg.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(msg);
        // Delivers the queued broadcast, so the receiver runs and starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver holds a wake lock while the service is pending; the check after
        // onHandleIntent shows that handling the intent releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // IntentService would run this on its worker thread; run it here, once.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(nm).getAllNotifications();
    }

    /** The one notification and its title, text and icon; returns the intent it opens. */
    private static Intent notice(List<Notification> all, String title, String text, int icon) {
        // Exactly one notification must be posted; title and text are read as CharSequence extras
        // and compared as strings.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon, n.getSmallIcon().getResId());
        // contentIntent is a PendingIntent; its shadow gives back the Intent it wraps, so callers
        // can check what tapping the notification opens.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushShowsOneNotificationOpeningMainActivity() throws Exception {
        // Reads the receiver's declared permission from the package manager, confirming the
        // manifest limits senders to holders of SEND.
        assertEquals(SEND, app.getPackageManager()
                .getReceiverInfo(new ComponentName(app, GcmBroadcastReceiver.class), 0).permission);
        // A push marked for the app with an empty app_id shows the launcher icon and opens
        // MainActivity; minutes is sent but not asserted on.
        Intent opens = notice(push("title", "New pips", "msg", "Ten new frames", "is_forapp", "true",
                "app_id", "", "minutes", "5"), "New pips", "Ten new frames", R.mipmap.ic_launcher);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void promoOpensStorePageOnlyIfAppNotInstalled() {
        // is_forapp false with a package name is a promotion: heart icon and a VIEW intent on the
        // market URI for that package.
        String[] promo = {"title", "Try it", "msg", "Other app", "is_forapp", "false", "app_id", "com.other.app"};
        Intent opens = notice(push(promo), "Try it", "Other app", R.drawable.ic_heart);
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("market://details?id=com.other.app", opens.getDataString());

        // Clears the first notice so the second push is judged alone; once the package is
        // installed the promotion posts nothing.
        nm.cancelAll();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(push(promo).isEmpty());
    }

    @Test
    public void sendErrorAndDeletedGiveNoticesIidMessagesNone() {
        // Neither message type carries a title extra, so both show the default title, each with
        // its own fixed text.
        notice(push("message_type", "send_error"), "No Title", "Send Error", R.mipmap.ic_launcher);
        notice(push("message_type", "deleted_messages"), "No Title", "Deleted messages on server",
                R.mipmap.ic_launcher);
        nm.cancelAll();
        // A message whose "from" is google.com/iid posts nothing, even when marked for the app.
        assertTrue(push("from", "google.com/iid", "is_forapp", "true").isEmpty());
    }

    /** From the start (pip strip open): press closes panels, again asks; yes closes. */
    private void closesPanelsThenAsks(Consumer<DashActivity> press) throws Exception {
        // As on a device used by touch: no focused view takes the key first.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Opens the editor on a 64x64 two-tone photo; the pip strip starts visible.
        DashActivity dash = Editor.open(Editor.halvesPhoto(tmp.getRoot(), 64, 64));
        assertEquals(View.VISIBLE, DashActivity.pip_nav.getVisibility());
        // Kept so the first press can be shown to open no new dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        press.accept(dash);
        Editor.settle();
        // After the first press the strip is hidden, the latest dialog is unchanged and the
        // activity is still running.
        assertEquals(View.INVISIBLE, DashActivity.pip_nav.getVisibility());
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertFalse(dash.isFinishing());

        // With panels already closed, the second press shows the confirm dialog; only its positive
        // button makes the activity finish.
        press.accept(dash);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dash.getString(R.string.confirm_close_body), shadowOf(ask).getMessage().toString());
        assertFalse(dash.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Editor.settle();
        assertTrue(dash.isFinishing());
    }

    @Test
    public void backClosesPanelsThenAsksAndYesCloses() throws Exception {
        closesPanelsThenAsks(d -> {
            // Sends a full down and up pair, as a real key press does.
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
    }

    @Test
    public void homeDoesTheSame() throws Exception {
        // The action bar's home item is routed the same way as back.
        closesPanelsThenAsks(d -> shadowOf(d).clickMenuItem(android.R.id.home));
    }
}
