package ir.garlero.instadownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestBase {

    private int scans() {
        int scans = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                scans++;
        return scans;
    }

    @Test
    public void postLinksAreSavedOnceAndCaptionsOnlyFromQuotedDescriptions() {
        start();
        download(SITE + "p/bare/");
        waitFor(() -> rows("Downloads") == 1);
        assertEquals("bare.user", text(R.id.txt_profile_post));
        assertEquals("", text(R.id.txt_content_post));
        assertFalse(PostDownloader.progressDialog.isShowing());

        download(SITE + "p/bare/");
        waitFor(() -> !PostDownloader.progressDialog.isShowing());
        assertEquals(1, rows("Downloads"));
        // a longer link that holds a stored one is a new post
        download(SITE + "p/bare/?utm_source=copy");
        waitFor(() -> rows("Downloads") == 2);

        // a post saved before is deleted by its own row, not the newest: from Home, then from the preview
        download(SITE + "p/pic/");
        waitFor(() -> rows("Downloads") == 3);
        download(SITE + "p/bare/");
        waitFor(() -> !PostDownloader.progressDialog.isShowing());
        click(R.id.img_delete_post);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("thumb.jpg,pic.jpg", query("SELECT group_concat(image) FROM Downloads"));
        Robolectric.buildService(DownloadService.class).create();
        settle();
        copy(SITE + "p/bare/");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        dialog().findViewById(R.id.img_delete_post).performClick();
        assertEquals("pic.jpg", query("SELECT group_concat(image) FROM Downloads"));
    }

    @Test
    public void profileLinksAreSavedOnceAndAMissingBioReadsNoBio() {
        start();
        tab(1);
        download("silent");
        waitFor(() -> rows("Profiles") == 1);
        download("silent");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, rows("Profiles"));
        assertEquals("No Bio", ((TextView) row(0).findViewById(R.id.txt_content_post)).getText().toString());
    }

    @Test
    public void wrongPagesGiveTheirToasts() {
        start();
        download(SITE + "p/missing/");
        waitFor(() -> "آدرس فایل مورد نظر اشتباه می باشد".equals(toast()));
        assertFalse(PostDownloader.progressDialog.isShowing());
        // a profile page holds no post
        download(SITE + "test.user/");
        waitFor(() -> !PostDownloader.progressDialog.isShowing());
        assertEquals("آدرس فایل مورد نظر اشتباه می باشد", toast());
        tab(1);
        // a post page holds no profile
        download(SITE + "p/pic/");
        waitFor(() -> "آدرس پروفایل مورد نظر اشتباه می باشد".equals(toast()));
        // a page without the user's name, and pictures that are gone
        for (String link : new String[]{"nameless", "nopic"}) {
            int toasts = ShadowToast.shownToastCount();
            download(link);
            waitFor(() -> ShadowToast.shownToastCount() > toasts && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("آدرس پروفایل مورد نظر اشتباه می باشد", toast());
        }
        tab(3);
        download(SITE + "p/noimage/");
        waitFor(() -> !PostDownloader.progressDialog.isShowing());
        assertEquals("آدرس فایل مورد نظر اشتباه می باشد", toast());
        assertEquals(0, rows("Profiles") + rows("Downloads"));
    }

    @Test
    public void settingsAreObeyed() {
        start();
        download(SITE + "p/pic/");
        waitFor(() -> rows("Downloads") == 1);
        assertEquals(1, scans());
        app.getSharedPreferences("setting", 0).edit().putBoolean("save_gallery", false)
                .putBoolean("show_notification", false).putBoolean("show_preview", false).apply();
        download(SITE + "p/vid/");
        waitFor(() -> rows("Downloads") == 2 && !PostDownloader.progressDialog.isShowing());
        assertEquals(1, scans());

        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.icon_power);
        click(R.id.icon_power);
        assertNull(notification());

        Robolectric.buildService(DownloadService.class).create();
        settle();
        copy(SITE + "p/bare/");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows("Downloads") == 3);
        // no preview after the progress dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpotsDialog);
        assertEquals(1, scans());
    }
}
