/*
 * Builds the profile download screen: a field for a profile link or bare user name, and a
 * two-column grid of saved profiles read from the Profiles table, newest first. The list, adapter
 * and help views are static so that the static reloadProfiles can add the newest saved row from
 * outside the fragment; onCreateView sets them and must therefore run before it. A download tap
 * checks the field and the network, turns a bare name into a profile address, starts
 * ProfileDownloader and shows a shared progress dialog.
 */
package ir.garlero.instadownloader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.ProfileDownloader;
import ir.garlero.instadownloader.downloads.PostAdapter;
import ir.garlero.instadownloader.model.PostItem;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
    /**
     * Shared with PostAdapter; onCreateView replaces it with a new list each time, and
     * reloadProfiles adds to whichever list is current.
     */
    public static List<PostItem> profiles;
    public static PostAdapter adapter;
    /**
     * Hidden as soon as at least one profile row is loaded; also passed to the adapter.
     */
    public static TextView helpTextFirst, helpTextSecond;
    public static ImageView noImageView;
    private Context context;

    // Puts the most recently saved profile at the top of the list
    public static void reloadProfiles() {
        // Selects only the row holding the highest id, so at most one row when ids are unique; on
        // an empty table MAX(id) is NULL, no row matches and the list stays as it was.
        final Cursor c = MainActivity.activityHelper.getWritableDatabase().rawQuery
                ("SELECT * FROM Profiles WHERE id =(SELECT MAX(id) FROM Profiles)", null);
        try {
            while (c.moveToNext()) {
                // The help views are hidden only when a row was actually read.
                helpTextFirst.setVisibility(View.INVISIBLE);
                helpTextSecond.setVisibility(View.INVISIBLE);
                noImageView.setVisibility(View.INVISIBLE);
                PostItem post = new PostItem();
                post.setId(c.getInt(c.getColumnIndex("id")));
                post.setProfilePicLink(c.getString(c.getColumnIndex("profile_link")));
                post.setProfileName(c.getString(c.getColumnIndex("profile_name")));
                post.setFileName(c.getString(c.getColumnIndex("profile")));
                post.setContent(c.getString(c.getColumnIndex("profile_bio")));
                post.setImageUrl(c.getString(c.getColumnIndex("image_link")));
                // Prepended because the list is kept newest first, the order onCreateView builds
                // it in.
                profiles.add(0, post);
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            c.close();
        }
        adapter.notifyItemInserted(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // No view holds focus, e.g. after the activity was recreated: no keyboard to hide.
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Stored for the listeners below; the static members do not use it.
        context = getActivity();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(ir.garlero.instadownloader.R.layout.layout_profile, container, false);
        final EditText linkEdit = (EditText) rootView.findViewById(ir.garlero.instadownloader.R.id.edt_link);
        linkEdit.setMaxLines(1);
        final ImageView downloadButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_download);
        final SpotsDialog progressDialog = new SpotsDialog(context, "در حال دانلود ...");
        RecyclerView profilesRecyclerView = (RecyclerView) rootView.findViewById(ir.garlero.instadownloader.R.id.recyclerview1);
        helpTextFirst = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_help_downloads);
        helpTextFirst.setTypeface(MainActivity.fontLight);
        helpTextSecond = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_help_downloads2);
        helpTextSecond.setTypeface(MainActivity.fontLight);
        noImageView = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_no_image);

        // Rows come newest first, the same order reloadProfiles keeps by prepending; each row read
        // hides the help views, so they stay visible only when the table is empty.
        final Cursor c = MainActivity.activityHelper.getWritableDatabase().rawQuery
                ("SELECT * FROM Profiles ORDER BY id DESC", null);
        // A new list on every view creation, so the static field always refers to the list the new
        // adapter below shows.
        profiles = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                helpTextFirst.setVisibility(View.INVISIBLE);
                helpTextSecond.setVisibility(View.INVISIBLE);
                noImageView.setVisibility(View.INVISIBLE);
                PostItem post = new PostItem();
                post.setId(c.getInt(c.getColumnIndex("id")));
                post.setProfilePicLink(c.getString(c.getColumnIndex("profile_link")));
                post.setProfileName(c.getString(c.getColumnIndex("profile_name")));
                post.setFileName(c.getString(c.getColumnIndex("profile")));
                post.setContent(c.getString(c.getColumnIndex("profile_bio")));
                post.setImageUrl(c.getString(c.getColumnIndex("image_link")));
                profiles.add(post);
            }
        } finally {
            c.close();
        }
        // The adapter gets the same list object, so a row prepended by reloadProfiles appears once
        // its notify calls run.
        adapter = new PostAdapter(context, profiles, helpTextFirst, helpTextSecond, noImageView);
        profilesRecyclerView.setAdapter(adapter);
        // Two columns, scrolling vertically, with items of different heights packed in staggered
        // rows.
        profilesRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the empty-field case returns without hiding the keyboard.
                if (linkEdit.getText().length() == 0) {
                    Toast.makeText(context, "آدرس فایل خالی می باشد", Toast.LENGTH_SHORT).show();
                } else {
                    if (isNetworkAvailable()) {
                        ProfileDownloader downloader;
                        if (!(linkEdit.getText().toString().startsWith("https://www.instagram.com/"))) {
                            downloader = new ProfileDownloader(context, "https://www.instagram.com/" + linkEdit.getText().toString() + "/", progressDialog, "app");
                        } else {
                            // A full profile link is passed on exactly as typed.
                            downloader = new ProfileDownloader(context, linkEdit.getText().toString(), progressDialog, "app");
                        }
                        downloader.fetchProfilePage();
                        // Shown after fetchProfilePage returns; the title font is set afterwards
                        // because the title view exists only once the dialog is shown.
                        progressDialog.show();
                        TextView dialogTitle = (TextView) progressDialog.findViewById(ir.garlero.instadownloader.R.id.dmax_spots_title);
                        if (dialogTitle != null) {
                            dialogTitle.setTypeface(MainActivity.fontLight);
                        }
                    } else {
                        Toast.makeText(context, "اینترنت شما وصل نمی باشد", Toast.LENGTH_SHORT).show();
                    }
                    hideKeyboard(ProfileFragment.this.getActivity());
                }
            }
        });

        linkEdit.setTypeface(MainActivity.fontLight);

        // Opens a help dialog with a single neutral button; as above, fonts are applied only after
        // show() creates its views.
        helpTextSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ir.garlero.instadownloader.R.style.mydialogtheme);
                builder.setTitle("راهنمای دانلود پروفایل");
                builder.setMessage("برای دانلود پروفایل ابتدا دانلود خودکار برنامه را فعال و برنامه اینستاگرام را اجرا کرده سپس صفحه ی مورد نظر خود را باز کرده و دکمه سه نقطه در گوشه سمت راست پست مورد نظر را لمس کرده و گزینه Copy Profile URL رو انتخاب کرده و دانلود شروع می شود.");
                builder.setNeutralButton("باشه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
                if (dialogMessage != null) {
                    dialogMessage.setTypeface(MainActivity.fontLight);
                }
                TextView dialogTitle = (TextView) dialog.findViewById(ir.garlero.instadownloader.R.id.alertTitle);
                if (dialogTitle != null) {
                    dialogTitle.setTypeface(MainActivity.fontLight);
                }
                Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
                if (positiveButton != null) {
                    positiveButton.setTypeface(MainActivity.fontLight);
                }
                Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
                if (negativeButton != null) {
                    negativeButton.setTypeface(MainActivity.fontLight);
                }
                Button neutralButton = (Button) dialog.findViewById(android.R.id.button3);
                if (neutralButton != null) {
                    neutralButton.setTypeface(MainActivity.fontLight);
                }
            }
        });
        return rootView;
    }
}
