/*
 * Builds the single-post download screen: a link field, a result card, and share, copy and delete
 * actions that act on the post the card shows. A tap on the download icon checks the field, the
 * link prefix and the network, then passes the card's views and a progress dialog to
 * PostDownloader and calls its fetchPost. The card starts hidden, and the help texts and
 * placeholder image stand in for it. Share and delete find the shown post through the static
 * PostDownloader.fileName, and share picks its MIME type from whether the play icon is visible.
 * Labels and dialog texts are set in MainActivity.fontLight.
 */
package ir.garlero.instadownloader.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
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
import ir.garlero.instadownloader.PostDownloader;

import java.io.File;

public class HomeFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView and read later by the listeners and
     * isNetworkAvailable, so it is null until the view has been created once.
     */
    private Context context;

    /**
     * True only when there is an active network and it reports itself connected; with no active
     * network, getActiveNetworkInfo returns null and this returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The window token comes from the currently focused view; with none focused there is nothing
     * to hide.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Replaces the system's primary clip with a plain-text clip; the first argument is only the
     * clip's label, not part of the copied text.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Kept in the field because the listeners created below run later and need the hosting
        // activity as their context.
        context = getActivity();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(ir.garlero.instadownloader.R.layout.layout_home, container, false);
        final EditText linkEdit = (EditText) rootView.findViewById(ir.garlero.instadownloader.R.id.edt_link);
        linkEdit.setMaxLines(1);
        final ImageView downloadButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_download);
        final CardView card = (CardView) rootView.findViewById(ir.garlero.instadownloader.R.id.card_item_downloads);
        final ImageView profileImageView = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_profile_downloads);
        final TextView profileText = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_profile_post);
        final ImageView postImageView = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.image_post_download);
        final TextView contentText = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_content_post);
        final ImageView shareButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_share_post);
        final ImageView copyButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_copy_post);
        final ImageView deleteButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_delete_post);
        final ImageView playButton = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_play_post);
        // One dialog is made per created view and reused by every download tap; it is handed to
        // PostDownloader together with the views that downloader receives.
        final SpotsDialog progressDialog = new SpotsDialog(context, "در حال دانلود ...");
        final TextView helpTextFirst = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_help_downloads);
        helpTextFirst.setTypeface(MainActivity.fontLight);
        final TextView helpTextSecond = (TextView) rootView.findViewById(ir.garlero.instadownloader.R.id.txt_help_downloads2);
        helpTextSecond.setTypeface(MainActivity.fontLight);
        final ImageView noImageView = (ImageView) rootView.findViewById(ir.garlero.instadownloader.R.id.img_no_image);
        // The card stays hidden until a download fills it; until then the help texts and the
        // placeholder image are what the user sees.
        card.setVisibility(View.INVISIBLE);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty field, then link prefix, then network; only the
                // empty-field case returns without hiding the keyboard.
                if (linkEdit.getText().length() == 0) {
                    Toast.makeText(context, "آدرس فایل خالی می باشد", Toast.LENGTH_SHORT).show();
                } else {
                    // A plain prefix test: "instagram.com/p/abc", lacking scheme and www, fails
                    // it, while any text that starts with the prefix passes, whatever follows.
                    if (!(linkEdit.getText().toString().startsWith("https://www.instagram.com"))) {
                        Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                    } else if (isNetworkAvailable()) {
                        // The play icon is hidden before each fetch so it does not carry over from
                        // the previous post; PostDownloader receives it, and the share action
                        // reads its visibility to choose a MIME type.
                        playButton.setVisibility(View.GONE);
                        helpTextFirst.setVisibility(View.INVISIBLE);
                        helpTextSecond.setVisibility(View.INVISIBLE);
                        noImageView.setVisibility(View.INVISIBLE);
                        new PostDownloader(context, linkEdit.getText().toString(), postImageView,
                                profileImageView, profileText, contentText, card, progressDialog,
                                playButton, "fromapp").fetchPost();
                        // The dialog is shown after fetchPost returns; its title view is looked up
                        // only after show(), and the font step is skipped if the library's layout
                        // has no view with that id.
                        progressDialog.show();
                        TextView dialogTitle = (TextView) progressDialog.findViewById(ir.garlero.instadownloader.R.id.dmax_spots_title);
                        if (dialogTitle != null) {
                            dialogTitle.setTypeface(MainActivity.fontLight);
                        }
                    } else {
                        Toast.makeText(context, "اینترنت شما وصل نمی باشد", Toast.LENGTH_SHORT).show();
                    }
                    hideKeyboard(HomeFragment.this.getActivity());
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A visible play icon marks the shown post as a video; in every other case it is
                // shared as a JPEG image.
                if (playButton.getVisibility() != View.VISIBLE) {
                    shareIntent.setType("image/jpg");
                } else {
                    shareIntent.setType("video/*");
                }
                // The file is taken from the InstaDownload folder of external storage under the
                // static PostDownloader.fileName, so it is whatever name that field holds at tap
                // time, not a name stored with this card.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", PostDownloader.fileName)));
                // Wrapping in a chooser makes the user pick the target app each time, even if one
                // is set as default.
                context.startActivity(Intent.createChooser(shareIntent, "اشتراک با ..."));

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ir.garlero.instadownloader.R.style.mydialogtheme);
                builder.setTitle("حذف پست");
                builder.setMessage("آیا مایل به حذف این پست هستید ؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes the newest Downloads row saved under the shown post's file name,
                        // which a post saved before did not add again. With no such row the
                        // subquery yields NULL and nothing is deleted, but the card is still
                        // hidden below.
                        MainActivity.activityHelper.getWritableDatabase().execSQL("DELETE FROM Downloads WHERE id =(SELECT MAX(id) FROM Downloads WHERE image = ?)", new Object[]{PostDownloader.fileName});
                        // Puts the screen back in its empty state: card hidden, help texts and
                        // placeholder shown again.
                        card.setVisibility(View.INVISIBLE);
                        helpTextFirst.setVisibility(View.VISIBLE);
                        helpTextSecond.setVisibility(View.VISIBLE);
                        noImageView.setVisibility(View.VISIBLE);
                    }
                });
                // The negative button has no action of its own; tapping it only closes the dialog.
                builder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                // Fonts are applied only after show(), because the dialog's views are created
                // then; each lookup is null-checked since a view may be missing from the dialog's
                // layout.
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

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever text the caption view holds at tap time.
                copyToClipboard(context, contentText.getText().toString());
                Toast.makeText(context, "متن در حافظه ذخیره شد", Toast.LENGTH_SHORT).show();
            }
        });

        contentText.setTypeface(MainActivity.fontLight);
        profileText.setTypeface(MainActivity.fontLight);
        linkEdit.setTypeface(MainActivity.fontLight);

        // The second help text opens a help dialog whose one neutral button only closes it.
        helpTextSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ir.garlero.instadownloader.R.style.mydialogtheme);
                builder.setTitle("راهنمای دانلود از اینستاگرام");
                builder.setMessage("برای دانلود تصاویر و ویدیو از اینستاگرام ابتدا دانلود خودکار برنامه را فعال و برنامه اینستاگرام را اجرا کرده سپس تصویر یا ویدیو مورد نظر خود را باز کرده و دکمه سه نقطه در گوشه سمت راست پست مورد نظر را لمس کرده و گزینه Copy Share URL رو انتخاب کرده و دانلود شروع می شود.");
                builder.setNeutralButton("باشه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                // As in the delete dialog, show() must come first so the views below exist when
                // fonts are set.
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
