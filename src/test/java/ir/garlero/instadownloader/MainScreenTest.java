package ir.garlero.instadownloader;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.ActivityDialog;
import ir.garlero.instadownloader.Activity.CloseNotification;
import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.Service.DownloadService;
import ir.garlero.instadownloader.fragment.DownloadsFragment;
import ir.garlero.instadownloader.fragment.HomeFragment;
import ir.garlero.instadownloader.fragment.ProfileFragment;
import ir.garlero.instadownloader.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    private int icon() {
        return shadowOf(((ImageView) view(R.id.icon_power)).getDrawable()).getCreatedFromResId();
    }

    private String power() {
        return app.getSharedPreferences("power", 0).getString("power", "on");
    }

    @Test
    public void startsTheApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // denied with "never ask again", a new request would be denied at once, without end
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNotNull(MainActivity.fontLight);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof HomeFragment);
        assertEquals(4, activity.bottomNavigation.getItemsCount());
        assertEquals(3, activity.bottomNavigation.getCurrentItem());
        assertEquals(R.mipmap.ic_power_on, icon());
        assertTrue(MainActivity.powerOn);
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void switchesTabs() {
        start();
        Class<?>[] shown = new Class<?>[4];
        for (int position = 3; position >= 0; position--) {
            tab(position);
            shown[position] = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getClass();
        }
        assertArrayEquals(new Class<?>[]{SettingsFragment.class, ProfileFragment.class, DownloadsFragment.class, HomeFragment.class}, shown);
        // a rotation gives back the screen shown, and no other over it
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.frame_layout).count());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof SettingsFragment);
    }

    @Test
    public void togglesAutoDownload() {
        start();
        click(R.id.icon_power);
        assertEquals("برای استفاده از دانلود خودکار می بایست این دسترسی را به برنامه بدهید", toast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedActivity().getAction());
        assertEquals("on", power());

        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.icon_power);
        assertEquals("off", power());
        assertEquals(R.mipmap.ic_power_off, icon());
        assertFalse(MainActivity.powerOn);
        assertNull(notification());

        app.getSharedPreferences("setting", 0).edit().putBoolean("open_instagram", true).apply();
        click(R.id.icon_power);
        assertEquals("on", power());
        assertEquals(R.mipmap.ic_power_on, icon());
        assertTrue(MainActivity.powerOn);
        assertNotNull(notification());
        assertEquals("برنامه اینستاگرام بر روی گوشی شما نصب نمی باشد", toast());
    }

    @Test
    public void settingsShowAndStoreTheSwitches() {
        start();
        tab(0);
        int[] switches = {R.id.sw_save_gallery, R.id.sw_show_notification, R.id.sw_show_Preview, R.id.sw_open_instagram};
        String[] keys = {"save_gallery", "show_notification", "show_preview", "open_instagram"};
        boolean[] shown = {true, true, true, false};
        SharedPreferences setting = app.getSharedPreferences("setting", 0);
        for (int i = 0; i < 4; i++) {
            SwitchCompat sw = view(switches[i]);
            assertEquals(keys[i], shown[i], sw.isChecked());
            sw.performClick();
            assertEquals(keys[i], !shown[i], setting.getBoolean(keys[i], shown[i]));
        }
        assertTrue(((TextView) view(R.id.txt_show_path2)).getText().toString().endsWith("/InstaDownload"));
    }

    @Test
    public void notificationActionTurnsAutoDownloadOff() {
        start();
        Notification shown = notification();
        Intent action = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        Activity close = Robolectric.buildActivity(CloseNotification.class, action).create().get();
        assertNull(notification());
        assertEquals("off", power());
        assertEquals(R.mipmap.ic_power_off, icon());
        assertFalse(MainActivity.powerOn);
        assertTrue(close.isFinishing());
    }

    @Test
    public void messageScreenShowsItsExtras() {
        start();
        Intent intent = new Intent(app, ActivityDialog.class).putExtra("title", "عنوان").putExtra("content1", "یک")
                .putExtra("content2", "دو").putExtra("btn_text", "برو").putExtra("img_link", SITE + "media/avatar.jpg")
                .putExtra("action", "https://example.org/news");
        ActivityDialog screen = Robolectric.buildActivity(ActivityDialog.class, intent).setup().get();
        assertEquals("عنوان", ((TextView) screen.findViewById(R.id.txt_title_dialog)).getText().toString());
        assertEquals("یک", ((TextView) screen.findViewById(R.id.txt_content1_dialog)).getText().toString());
        assertEquals("دو", ((TextView) screen.findViewById(R.id.txt_content2_dialog)).getText().toString());
        assertEquals("برو", ((TextView) screen.findViewById(R.id.btn_dialog)).getText().toString());
        screen.findViewById(R.id.btn_dialog).performClick();
        Intent opened = startedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/news"), opened.getData());
        screen.findViewById(R.id.icon_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serviceStopTurnsAutoDownloadOff() {
        start();
        assertNotNull(notification());
        Robolectric.buildService(DownloadService.class).create().destroy();
        assertNull(notification());
        assertEquals("off", power());
    }
}
