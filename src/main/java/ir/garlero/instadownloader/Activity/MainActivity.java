/*
 * Hosts the main screen: it starts the download service, keeps an on/off switch for automatic
 * downloading, and swaps four fragments under a bottom navigation bar. The switch state lives in
 * the "power" preference as "on" or "off", with a missing value counting as "on". It is mirrored
 * in the static powerOn flag and powerIcon view, which CloseNotification also writes. An ongoing
 * notification with id 0 is shown while the switch is on and cancelled when it turns off, either
 * here or from the notification's own action.
 */
package ir.garlero.instadownloader.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.onesignal.OneSignal;

import ir.garlero.instadownloader.DatabaseHelper;
import ir.garlero.instadownloader.R;
import ir.garlero.instadownloader.Service.DownloadService;
import ir.garlero.instadownloader.fragment.DownloadsFragment;
import ir.garlero.instadownloader.fragment.HomeFragment;
import ir.garlero.instadownloader.fragment.ProfileFragment;
import ir.garlero.instadownloader.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * The storage permissions to check. They are filled in onCreate before
     * requestStoragePermissions first iterates over them.
     */
    private String[] permissions;
    /**
     * Loaded from assets in onCreate and shared statically with other screens, such as
     * ActivityDialog, which read them instead of loading their own.
     */
    public static Typeface fontLight, fontMedium, fontUltraLight;
    /**
     * Created with this activity as its context in onCreate and shared statically.
     */
    public static DatabaseHelper activityHelper;
    public AHBottomNavigation bottomNavigation;
    /**
     * The fragment shown in frame_layout; the tab listener replaces it with a fresh instance on
     * every selection.
     */
    Fragment currentFragment;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * Mirrors the "power" preference for other code. It starts false and becomes true only in
     * onCreate or on toggling; CloseNotification sets it back to false.
     */
    public static boolean powerOn;
    /**
     * Held statically so CloseNotification can switch the icon to off; it refers to the view of
     * the most recently created MainActivity.
     */
    public static ImageView powerIcon;

    /**
     * Hides the soft keyboard for the focused view. When nothing has focus, getCurrentFocus
     * returns null, and the exception that follows is swallowed, so tab switches never fail here.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Asks only for the permissions not yet granted, under request code 10. For example, with
     * write granted and read denied, the request holds just the read permission. Returns true only
     * when nothing needed asking.
     */
    private boolean requestStoragePermissions() {
        List<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : permissions)
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permission);
        if (!notGrantedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), 10);
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Must match the code used in requestStoragePermissions. Only the first result is
            // checked, and a denial issues the request again unless the user chose never to be
            // asked again, which denies every request at once.
            case 10: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "برای اجرای این برنامه نیاز به این دسترسی ها دارید", Toast.LENGTH_SHORT).show();
                    if (grantResults.length <= 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        requestStoragePermissions();
                }
            }

        }
    }

    /**
     * Tapping the power icon is gated on this check. Below Android M it is always true.
     */
    public boolean hasOverlayPermission() {
        // Overlay permissions are a part of M
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * Opens the system overlay settings page for this package. The toggle checks again on every
     * tap, so after granting, the user taps the icon again.
     */
    public void requestOverlayPermission() {
        // Overlay permissions are a part of M
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 5469);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sets up push services before any UI work. OneSignal shows pushes that arrive while the
        // app is in front as notifications, and it unsubscribes when notifications are disabled.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        Pushe.initialize(this, true);
        // Must be set before the next call, which iterates over it.
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        requestStoragePermissions();
        Intent close = new Intent(this, CloseNotification.class);
        close.putExtra("EXTRA_DETAILS_ID", 42);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras. Tapping the action opens CloseNotification, which turns the switch off.
        PendingIntent pntClose = PendingIntent.getActivity(this, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is ongoing, so it cannot be swiped away. It leaves only through
        // cancel(0), called here or in CloseNotification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_application)
                .setContentTitle("اینستا دانلودر")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "غیرفعال کردن دانلود خودکار", pntClose)
                .setContentText("دانلود خودکار فعال می باشد");
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The service starts on every creation, whatever the switch state.
        Intent downloadService = new Intent(this, DownloadService.class);
        startService(downloadService);
        final SharedPreferences power = getSharedPreferences("power", MODE_PRIVATE);
        final SharedPreferences.Editor powerEditor = power.edit();
        powerIcon = (ImageView) findViewById(R.id.icon_power);
        // A missing key counts as "on", so a fresh install starts with the switch on and the
        // notification posted. At startup the show_notification setting is not consulted.
        if (power.getString("power", "on").equals("on")) {
            powerIcon.setImageResource(R.mipmap.ic_power_on);
            powerOn = true;
            notificationManager.notify(0, notificationBuilder.build());
        } else
            powerIcon.setImageResource(R.mipmap.ic_power_off);
        powerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference, not powerOn, decides which way each tap toggles. Without overlay
                // permission nothing changes: a toast is shown and the settings page opens.
                if (hasOverlayPermission()) {
                    if (power.getString("power", "on").equals("on")) {
                        powerEditor.putString("power", "off");
                        powerEditor.apply();
                        powerIcon.setImageResource(R.mipmap.ic_power_off);
                        powerOn = false;
                        notificationManager.cancel(0);
                    } else {
                        powerEditor.putString("power", "on");
                        powerEditor.apply();
                        powerIcon.setImageResource(R.mipmap.ic_power_on);
                        powerOn = true;
                        // Settings from the separate "setting" file shape turning on. The
                        // notification is shown unless show_notification is false, and another app
                        // is launched by package name only when the second flag is true.
                        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
                        if (setting.getBoolean("show_notification", true))
                            notificationManager.notify(0, notificationBuilder.build());
                        if (setting.getBoolean("open_instagram", false)) {
                            Intent i = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                            // getLaunchIntentForPackage returns null when that package is not
                            // installed, which leads to a toast instead.
                            if (i != null) {
                                startActivity(i);
                            } else
                                Toast.makeText(MainActivity.this, "برنامه اینستاگرام بر روی گوشی شما نصب نمی باشد", Toast.LENGTH_SHORT).show();

                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, "برای استفاده از دانلود خودکار می بایست این دسترسی را به برنامه بدهید", Toast.LENGTH_SHORT).show();
                    requestOverlayPermission();
                }
            }
        });
        // Recreated on every onCreate, replacing the shared instances other screens read.
        fontLight = Typeface.createFromAsset(getAssets(), "font/IRAN Sans Light.ttf");
        fontMedium = Typeface.createFromAsset(getAssets(), "font/IRAN Sans Medium.ttf");
        fontUltraLight = Typeface.createFromAsset(getAssets(), "font/IRAN Sans UltraLight.ttf");
        TextView title = (TextView) findViewById(R.id.title_toolbar);
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        title.setTypeface(fontLight);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        currentFragment = new HomeFragment();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.frame_layout, currentFragment);
        fragmentTransaction.commit();
        AHBottomNavigationItem item1 =
                new AHBottomNavigationItem("خانه", R.mipmap.ic_house_outline, R.color.colorAccent);
        AHBottomNavigationItem item2 =
                new AHBottomNavigationItem("دانلود ها", R.mipmap.ic_cloud_computing, R.color.colorAccent);
        AHBottomNavigationItem item3 =
                new AHBottomNavigationItem("پروفایل", R.mipmap.ic_profile, R.color.colorAccent);
        AHBottomNavigationItem item4 =
                new AHBottomNavigationItem("تنظیمات", R.mipmap.ic_setting, R.color.colorAccent);
        activityHelper = new DatabaseHelper(this);
        // Items are added in reverse, so the indices run settings 0, profile 1, downloads 2 and
        // home 3, matching the listener below. For example, downloads is added third, sits at
        // index 2 and yields a DownloadsFragment.
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item1);
        bottomNavigation.setForceTint(true);
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#ffffff"));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setColored(false);
        // Index 3 is home, matching the HomeFragment added above. This runs before the tab
        // listener is attached.
        bottomNavigation.setCurrentItem(3);
        bottomNavigation.setNotificationBackgroundColor(Color.parseColor("#FF4081"));
        bottomNavigation.setNotificationTypeface(fontLight);
        bottomNavigation.setTitleTypeface(fontLight);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Hidden first so a keyboard opened by the old fragment does not stay over the new
                // one.
                hideKeyboard(MainActivity.this);
                // wasSelected is not checked, so tapping the current tab again still builds and
                // swaps in a new fragment.
                if (position == 3)
                    currentFragment = new HomeFragment();
                else if (position == 2)
                    currentFragment = new DownloadsFragment();
                else if (position == 1)
                    currentFragment = new ProfileFragment();
                else if (position == 0)
                    currentFragment = new SettingsFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // replace removes whatever fragment is in frame_layout, including one restored
                // from saved state.
                fragmentTransaction.replace(R.id.frame_layout, currentFragment);
                fragmentTransaction.commit();
                return true;
            }
        });
    }
}
