package ir.garlero.instadownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.downloads.DownloadsAdapter;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends AppTestBase {

    private void downloadPicture() {
        download(SITE + "p/pic/");
        waitFor(() -> saved("pic.jpg").exists() && rows("Downloads") == 1);
    }

    private void downloadVideo() {
        download(SITE + "p/vid/");
        // GalleryDownloader closes the dialog once the file is written
        waitFor(() -> !PostDownloader.progressDialog.isShowing() && view(R.id.img_play_post).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadsAPost() {
        start();
        download("");
        assertEquals("آدرس فایل خالی می باشد", toast());
        download("https://example.org/p/pic/");
        assertEquals("آدرس فایل مورد نظر اشتباه می باشد", toast());

        downloadPicture();
        assertEquals(View.VISIBLE, view(R.id.card_item_downloads).getVisibility());
        assertEquals("test.user", text(R.id.txt_profile_post));
        // quotes in a caption become spaces
        assertEquals("روز  خوب  it s", text(R.id.txt_content_post));
        waitFor(() -> ((ImageView) view(R.id.img_profile_downloads)).getDrawable() != null);
        assertEquals(View.GONE, view(R.id.img_play_post).getVisibility());

        downloadVideo();
        assertEquals("video.user", text(R.id.txt_profile_post));
        assertEquals("not a real video, only bytes to save\n".length(), saved("vid.mp4").length());
        assertEquals(2, rows("Downloads"));

        offline();
        // no view focused, as after a rotation
        shadowOf(activity).setCurrentFocus(null);
        click(R.id.img_download);
        assertEquals("اینترنت شما وصل نمی باشد", toast());
    }

    @Test
    public void actsOnTheShownPost() {
        start();
        downloadPicture();
        click(R.id.img_share_post);
        Intent shared = chosen();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(Uri.fromFile(saved("pic.jpg")), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.img_copy_post);
        assertEquals("روز  خوب  it s", clipboard());

        click(R.id.img_delete_post);
        assertEquals("آیا مایل به حذف این پست هستید ؟", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("Downloads"));
        assertEquals(View.INVISIBLE, view(R.id.card_item_downloads).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txt_help_downloads).getVisibility());
    }

    @Test
    public void helpDialogsShowTheGuide() {
        start();
        for (int position : new int[]{3, 2, 1}) {
            tab(position);
            click(R.id.txt_help_downloads2);
            assertTrue(message(dialog()).startsWith("برای دانلود"));
            answer(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Test
    public void listsSavedPostsNewestFirst() {
        start();
        tab(2);
        assertEquals(View.VISIBLE, view(R.id.txt_help_downloads).getVisibility());
        tab(3);
        downloadPicture();
        downloadVideo();
        tab(2);
        assertEquals(View.INVISIBLE, view(R.id.txt_help_downloads).getVisibility());
        assertEquals("video.user", ((TextView) row(0).findViewById(R.id.txt_profile_post)).getText().toString());
        assertEquals("test.user", ((TextView) row(1).findViewById(R.id.txt_profile_post)).getText().toString());
        assertEquals("روز  خوب  it s", ((TextView) row(1).findViewById(R.id.txt_content_post)).getText().toString());
        assertNotNull(((ImageView) row(1).findViewById(R.id.image_post_download)).getDrawable());

        offline();
        tab(2);
        assertEquals("اینترنت شما وصل نمی باشد", toast());
    }

    @Test
    public void actsOnSavedPosts() {
        start();
        downloadPicture();
        downloadVideo();
        tab(2);
        row(1).findViewById(R.id.image_post_download).performClick();
        Intent opened = chosen();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("file://" + saved("pic.jpg"), opened.getData().toString());
        waitFor(() -> row(0).findViewById(R.id.img_play_post).getVisibility() == View.VISIBLE);
        row(0).findViewById(R.id.img_play_post).performClick();
        Intent played = startedActivity();
        assertEquals("video/*", played.getType());
        assertEquals("file://" + saved("vid.mp4"), played.getData().toString());

        row(0).findViewById(R.id.img_share_post).performClick();
        assertEquals(Uri.fromFile(saved("vid.mp4")), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        row(1).findViewById(R.id.img_copy_post).performClick();
        assertEquals("روز  خوب  it s", clipboard());

        for (int left = 1; left >= 0; left--) {
            row(0).findViewById(R.id.img_delete_post).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(left, rows("Downloads"));
            assertEquals(left, ((RecyclerView) view(R.id.recyclerview1)).getAdapter().getItemCount());
        }
        assertEquals(View.VISIBLE, view(R.id.txt_help_downloads).getVisibility());
    }

    @Test
    public void downloadsMissingFilesAgain() {
        start();
        downloadPicture();
        downloadVideo();
        assertTrue(saved("pic.jpg").delete() && saved("vid.mp4").delete());
        tab(2);
        for (int position = 1; position >= 0; position--) {
            View again = row(position).findViewById(R.id.img_download_again_post);
            assertEquals(View.VISIBLE, again.getVisibility());
            again.performClick();
        }
        File picture = saved("pic.jpg"), video = saved("vid.mp4");
        waitFor(() -> picture.exists() && video.length() > 0);
        assertEquals("again", "", app.getSharedPreferences("downloadagain", 0).getString("type", ""));
        assertEquals(2, rows("Downloads"));

        // the post's page no longer holds the video
        assertTrue(video.delete());
        MainActivity.activityHelper.getWritableDatabase().execSQL("UPDATE Downloads SET post_link = ? WHERE type = 'video'", new Object[]{SITE + "p/pic/"});
        tab(2);
        row(0).findViewById(R.id.img_download_again_post).performClick();
        waitFor(() -> !DownloadsAdapter.downloadDialog.isShowing());
        assertEquals("آدرس فایل مورد نظر اشتباه می باشد", toast());
        assertEquals("again", "", app.getSharedPreferences("downloadagain", 0).getString("type", ""));
    }
}
