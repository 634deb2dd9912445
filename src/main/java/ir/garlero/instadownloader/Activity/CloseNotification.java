/*
 * Turns automatic downloading off when the notification's action opens it. It cancels notification
 * id 0, stores "off" under the "power" preference key, and updates MainActivity's static icon and
 * flag. It then closes without further interaction.
 */
package ir.garlero.instadownloader.Activity;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.garlero.instadownloader.R;

public class CloseNotification extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_notification);
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
            SharedPreferences power = getSharedPreferences("power", MODE_PRIVATE);
            SharedPreferences.Editor powerEditor = power.edit();
            powerEditor.putString("power", "off");
            powerEditor.apply();
            MainActivity.powerIcon.setImageResource(R.mipmap.ic_power_off);
            MainActivity.powerOn = false;
            finish();
        } catch (Exception e) {
            finish();
        }

    }

}
