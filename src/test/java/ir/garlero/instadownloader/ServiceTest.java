/*
 * Drives DownloadService under Robolectric through one clipboard sequence whose steps share app
 * state and must run in order. A destroyed service and a live one are created, and plain text and
 * a cleared clip must leave the current dialog unchanged. A post link and then a profile link are
 * accepted and their results checked, and a link copied while offline must end in a toast.
 */
package ir.garlero.instadownloader;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import ir.garlero.instadownloader.Service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ServiceTest extends AppTestBase {

    @Test
    public void downloadsACopiedLink() {
        start();
        // a service that is gone no longer watches the clipboard
        ServiceController<DownloadService> gone = Robolectric.buildService(DownloadService.class).create();
        settle();
        gone.destroy();
        // Only this second service stays alive. The sameness checks that follow would also pass
        // with no listener at all, so the post link below is what shows the service reacts.
        Robolectric.buildService(DownloadService.class).create();
        settle();
        AlertDialog before = dialog();
        copy("just some text");
        assertSame(before, dialog());
        // a clip with no text, as when it is cleared or holds an image
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        settle();
        assertSame(before, dialog());
        // This count is the baseline for proving that the post link opens exactly one new dialog.
        int shown = ShadowDialog.getShownDialogs().size();

        copy(SITE + "p/pic/");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("آیا مایل به دانلود این پست هستید ؟", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The download finishes after the answer returns, so the test waits for both its Downloads
        // row and the preview's profile field before reading them.
        waitFor(() -> rows("Downloads") == 1 && dialog().findViewById(R.id.txt_profile_post) != null);
        assertEquals("test.user", ((TextView) dialog().findViewById(R.id.txt_profile_post)).getText().toString());
        dialog().findViewById(R.id.img_copy_post).performClick();
        assertEquals("روز  خوب  it s", clipboard());

        // Kept to prove that the profile step opens its own preview instead of reusing this one.
        AlertDialog postPreview = dialog();
        copy(SITE + "test.user/");
        assertEquals("آیا مایل به دانلود این پروفایل هستید ؟", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows("Profiles") == 1 && saved("test-user.jpg").exists());
        assertNotSame(postPreview, dialog());
        assertEquals("test.user", ((TextView) dialog().findViewById(R.id.txt_profile_post)).getText().toString());

        // While offline the prompt still appears and is accepted; the failure shows only as a
        // toast.
        offline();
        copy(SITE + "p/vid/");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("اینترنت شما وصل نمی باشد", toast());
    }
}
