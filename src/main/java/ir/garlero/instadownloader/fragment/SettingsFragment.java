/*
 * Builds the settings screen that shows four on/off switches and the download folder path, and
 * keeps the switches in step with the private preferences file "setting". On inflation each switch
 * is first set from its stored boolean, and only then is a change listener attached. Every toggle
 * writes its own key through one shared editor. No other state is kept beyond the preferences
 * file.
 */
package ir.garlero.instadownloader.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.R;

import java.io.File;

public class SettingsFragment extends Fragment {

    /**
     * Filled from getActivity() on each inflation; it is only used here to open the preferences
     * file.
     */
    private Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context =  getActivity();
        View view = inflater.inflate(R.layout.layout_setting, container, false);

        TextView txt_save_gallery = (TextView) view.findViewById(R.id.txt_save_gallery);
        TextView txt_save_gallery2 = (TextView) view.findViewById(R.id.txt_save_gallery2);
        final SwitchCompat sw_save_gallery = (SwitchCompat) view.findViewById(R.id.sw_save_gallery);
        TextView txt_show_notification = (TextView) view.findViewById(R.id.txt_show_notification);
        TextView txt_show_notification2 = (TextView) view.findViewById(R.id.txt_show_notification2);
        final SwitchCompat sw_show_notification = (SwitchCompat) view.findViewById(R.id.sw_show_notification);
        TextView txt_show_Preview = (TextView) view.findViewById(R.id.txt_show_Preview);
        TextView txt_show_Preview2 = (TextView) view.findViewById(R.id.txt_show_Preview2);
        final SwitchCompat sw_show_Preview = (SwitchCompat) view.findViewById(R.id.sw_show_Preview);

        TextView txt_open_instagram = (TextView) view.findViewById(R.id.txt_open_instagram);
        TextView txt_open_instagram2 = (TextView) view.findViewById(R.id.txt_open_instagram2);
        final SwitchCompat sw_open_instagram = (SwitchCompat) view.findViewById(R.id.sw_open_instagram);

        TextView txt_show_path = (TextView) view.findViewById(R.id.txt_show_path);
        TextView txt_show_path2=(TextView) view.findViewById(R.id.txt_show_path2);

        // The typeface is read from a static field on MainActivity, so it must be set before this
        // fragment inflates for the light font to show.
        txt_save_gallery.setTypeface(MainActivity.fontLight);
        txt_save_gallery2.setTypeface(MainActivity.fontLight);

        txt_show_notification.setTypeface(MainActivity.fontLight);
        txt_show_notification2.setTypeface(MainActivity.fontLight);

        txt_show_Preview.setTypeface(MainActivity.fontLight);
        txt_show_Preview2.setTypeface(MainActivity.fontLight);

        txt_open_instagram.setTypeface(MainActivity.fontLight);
        txt_open_instagram2.setTypeface(MainActivity.fontLight);

        txt_show_path.setTypeface(MainActivity.fontLight);
        txt_show_path2.setTypeface(MainActivity.fontLight);
        // Display only; nothing below reads this path. For example, if external storage is
        // /storage/emulated/0, File normalizes the trailing slash away and the label reads
        // /storage/emulated/0/InstaDownload.
        File path=new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/");
        txt_show_path2.setText(path.getAbsolutePath());
        SharedPreferences sp_setting = context.getSharedPreferences("setting",
                android.content.Context.MODE_PRIVATE);

        // One editor is shared by all four listeners. Each listener stages only its own key and
        // then applies it, so toggles never overwrite one another. Restoring state before any
        // listener is attached means the setChecked calls below do not write back. Only a stored
        // true is applied, so a false value leaves whatever checked state the layout gives. Every
        // key defaults to true except open_instagram, which defaults to false.
        final SharedPreferences.Editor editor = sp_setting.edit();

        //save gallery
        if(sp_setting.getBoolean("save_gallery",true))
            sw_save_gallery.setChecked(true);
        //show notification
        if(sp_setting.getBoolean("show_notification",true))
            sw_show_notification.setChecked(true);
        //show preview
        if(sp_setting.getBoolean("show_preview", true))
            sw_show_Preview.setChecked(true);
        //open instagram
        if (sp_setting.getBoolean("open_instagram",false))
            sw_open_instagram.setChecked(true);


        sw_save_gallery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch's new state goes straight into the key, so storage always mirrors
                // what the user sees.
                if(b)
                    //save gallery
                    editor.putBoolean("save_gallery", true);
                else
                    editor.putBoolean("save_gallery",false);

                // apply() writes to disk asynchronously and reports no failure, so a read right
                // after sees the in-memory value.
                editor.apply();
            }
        });
        // Same pattern as above, for the notification key.
        sw_show_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    editor.putBoolean("show_notification", true);
                else
                    editor.putBoolean("show_notification", false);

                editor.apply();
            }
        });
        // Same pattern again; note the key is lowercase show_preview, while the view id is mixed
        // case.
        sw_show_Preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    editor.putBoolean("show_preview", true);
                else
                    editor.putBoolean("show_preview",false);

                editor.apply();
            }
        });
        // Unlike the three switches above, this key starts off when nothing is stored yet.
        sw_open_instagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    editor.putBoolean("open_instagram", true);
                else
                    editor.putBoolean("open_instagram", false);

                editor.apply();
            }
        });
        // The returned view holds the listeners, which keep the editor alive as long as the view
        // exists.
        return view;
    }
}
