package ir.garlero.instadownloader;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, against the Instagram stand-in serving src/test/resources/instagram
 * (started by the README's test command), and waits for its callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final String SITE = "https://www.instagram.com/";
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpHost() {
        // SpotsDialog animates without end: frames then run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    MainActivity start() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run, with the network threads' callbacks, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        settle();
    }

    void tab(int position) {
        activity.bottomNavigation.getViewAtPosition(position).performClick();
        settle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Types the text into the link field of the tab shown and taps its download icon. */
    void download(String text) {
        EditText link = view(R.id.edt_link);
        // the window's part: the tapped field takes the focus
        shadowOf(activity).setCurrentFocus(link);
        link.setText(text);
        click(R.id.img_download);
    }

    /** The item of the tab's list at the position, scrolled to and bound. */
    View row(int position) {
        RecyclerView list = view(R.id.recyclerview1);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "InstaDownload/" + name);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static android.support.v7.app.AlertDialog dialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    int rows(String table) {
        Cursor cursor = MainActivity.activityHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The first column of the query's first row. */
    String query(String sql) {
        return DatabaseUtils.stringForQuery(MainActivity.activityHelper.getReadableDatabase(), sql, null);
    }

    void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", text));
        settle();
    }

    String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The intent inside a chooser that the app started. */
    Intent chosen() {
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
