/*
 * Builds the downloads screen: reads every row of the Downloads table, newest id first, into a
 * static list and hands that list with the help views to a DownloadsAdapter shown in a vertical
 * RecyclerView. The help views stay as the layout declares them unless at least one row is read,
 * in which case they are hidden. Tapping the help subtext opens a dialog of instructions, with the
 * light font applied to its views after it is shown.
 */
package ir.garlero.instadownloader.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.R;
import ir.garlero.instadownloader.downloads.DownloadsAdapter;
import ir.garlero.instadownloader.model.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment {
    private Context context;
    /**
     * Replaced by a fresh list on every onCreateView, so any earlier reference keeps the old
     * contents.
     */
    public static List<DownloadRecord> downloads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.layout_downloads, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview1);
        TextView helpText = (TextView) view.findViewById(R.id.txt_help_downloads);
        helpText.setTypeface(MainActivity.fontLight);
        TextView helpSubText = (TextView) view.findViewById(R.id.txt_help_downloads2);
        helpSubText.setTypeface(MainActivity.fontLight);
        ImageView helpImage = (ImageView) view.findViewById(R.id.img_no_image);
        DownloadRecord item = null;
        // id DESC puts the highest id, the newest row, first.
        Cursor cur = MainActivity.activityHelper.getWritableDatabase().rawQuery("SELECT * FROM Downloads ORDER BY id DESC", null);
        downloads = new ArrayList<DownloadRecord>();
        try {
            while (cur.moveToNext()) {
                // Runs once per row; with zero rows the help views are never hidden and act as the
                // empty-state message.
                helpText.setVisibility(View.INVISIBLE);
                helpSubText.setVisibility(View.INVISIBLE);
                helpImage.setVisibility(View.INVISIBLE);
                item = new DownloadRecord();
                // Columns are looked up by name, so their order in the table does not matter.
                item.setId(cur.getInt(cur.getColumnIndex("id")));
                item.setContent(cur.getString(cur.getColumnIndex("content")));
                item.setProfilePicLink(cur.getString(cur.getColumnIndex("profile_pic_link")));
                item.setProfileName(cur.getString(cur.getColumnIndex("profile_name")));
                item.setImageLink(cur.getString(cur.getColumnIndex("image_link")));
                item.setImage(cur.getString(cur.getColumnIndex("image")));
                item.setPostLink(cur.getString(cur.getColumnIndex("post_link")));
                item.setType(cur.getString(cur.getColumnIndex("type")));
                downloads.add(item);
            }
        } finally {
            // finally closes the cursor even if reading a row throws.
            cur.close();
        }

        helpSubText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.mydialogtheme);
                builder.setTitle("راهنمای دانلود از اینستاگرام");
                builder.setMessage("برای دانلود تصاویر و ویدیو از اینستاگرام ابتدا دانلود خودکار برنامه را فعال و برنامه اینستاگرام را اجرا کرده سپس تصویر یا ویدیو مورد نظر خود را باز کرده و دکمه سه نقطه در گوشه سمت راست پست مورد نظر را لمس کرده و گزینه Copy Share URL رو انتخاب کرده و دانلود شروع می شود.");
                builder.setNeutralButton("باشه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
                // Fonts are applied after show() because the dialog's views exist only then;
                // lookups that find nothing are skipped.
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                tv = (TextView) alert.findViewById(R.id.alertTitle);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                tv = (Button) alert.findViewById(android.R.id.button1);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                tv = (Button) alert.findViewById(android.R.id.button2);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                tv = (Button) alert.findViewById(android.R.id.button3);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);
            }
        });

        // The adapter receives the same list object stored in the static field, plus the help
        // views.
        recyclerView.setAdapter(new DownloadsAdapter(context, downloads, helpText, helpSubText, helpImage));
        // Vertical and not reversed, so rows appear top to bottom in query order, newest first.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        return view;
    }
}
