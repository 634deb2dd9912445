package ir.garlero.instadownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void savesAProfilePicture() {
        start();
        tab(1);
        download("");
        assertEquals("آدرس فایل خالی می باشد", toast());
        download("nobody");
        waitFor(() -> "آدرس پروفایل مورد نظر اشتباه می باشد".equals(toast()));

        download("silent");
        waitFor(() -> rows("Profiles") == 1);
        download("test.user");
        waitFor(() -> rows("Profiles") == 2 && saved("test-user.jpg").exists());
        Cursor row = MainActivity.activityHelper.getReadableDatabase().rawQuery("SELECT * FROM Profiles ORDER BY id DESC", null);
        row.moveToFirst();
        assertEquals(SITE + "test.user/", row.getString(row.getColumnIndex("profile_link")));
        assertEquals("test.user", row.getString(row.getColumnIndex("profile_name")));
        assertEquals("test-user.jpg", row.getString(row.getColumnIndex("profile")));
        // the page's 320 pixel variant is not the one saved
        assertEquals(SITE + "media/test-user.jpg", row.getString(row.getColumnIndex("image_link")));
        row.close();
        // the newest profile comes first
        assertEquals("test.user", ((TextView) row(0).findViewById(R.id.txt_profile_post)).getText().toString());
        assertEquals("silent", ((TextView) row(1).findViewById(R.id.txt_profile_post)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.txt_help_downloads).getVisibility());

        offline();
        // no view focused, as after a rotation
        shadowOf(activity).setCurrentFocus(null);
        click(R.id.img_download);
        assertEquals("اینترنت شما وصل نمی باشد", toast());
    }

    @Test
    public void actsOnASavedProfile() {
        start();
        tab(1);
        download(SITE + "test.user/");
        waitFor(() -> rows("Profiles") == 1 && saved("test-user.jpg").exists());
        row(0).findViewById(R.id.img_profile_downloads).performClick();
        assertEquals("file://" + saved("test-user.jpg"), chosen().getData().toString());
        row(0).findViewById(R.id.img_share_post).performClick();
        assertEquals(Uri.fromFile(saved("test-user.jpg")), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        row(0).findViewById(R.id.img_copy_post).performClick();
        assertEquals("عکاس  آزاد ", clipboard());

        assertTrue(saved("test-user.jpg").delete());
        tab(1);
        row(0).findViewById(R.id.img_download_again_post).performClick();
        waitFor(() -> saved("test-user.jpg").exists());

        row(0).findViewById(R.id.img_delete_post).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("Profiles"));
        assertEquals(View.VISIBLE, view(R.id.txt_help_downloads).getVisibility());
    }
}
