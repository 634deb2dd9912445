/*
 * Shows saved posts as card rows, each with the post's image read from the InstaDownload folder on
 * external storage plus share, copy, delete and redownload actions. onCreateViewHolder goes
 * through createHolder, whose PostHolder finds the row views and sets fonts, including on the
 * adapter's help texts. onBindViewHolder decodes the saved file; when no bitmap results, a
 * redownload button fetches imageUrl with Glide, writes it back as JPEG to the same path and may
 * broadcast a media scan. Deleting runs a SQL delete on Profiles, removes the row from
 * ProfileFragment.profiles and shows the help views once that list is empty.
 */
package ir.garlero.instadownloader.downloads;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.R;
import ir.garlero.instadownloader.fragment.ProfileFragment;
import ir.garlero.instadownloader.model.PostItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostHolder> {
    private Context context;
    private List<PostItem> items;
    /**
     * Help views are passed in so the delete action can show them again when the list becomes
     * empty; PostHolder also sets their typeface.
     */
    private TextView helpText, helpSubText;
    private ImageView helpImage;

    public PostAdapter(Context context, List<PostItem> items, TextView helpText, TextView helpSubText, ImageView helpImage){
        this.context = context;
        this.items = items;
        this.helpText = helpText;
        this.helpSubText = helpSubText;
        this.helpImage = helpImage;

        // The toast shows only when offline and the list has at least one item, so an empty list
        // never warns.
        if(!isOnline() && items.size() != 0)
            Toast.makeText(context, "اینترنت شما وصل نمی باشد", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the primary clip with a plain-text clip labelled "Copied text", then confirms with
     * a toast.
     */
    private void copyText(Context context, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "متن در حافظه ذخیره شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing drawable means no image; a BitmapDrawable counts only if it wraps a non-null
     * bitmap; any other drawable type counts as an image.
     */
    private boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * A null active network means there is no default network, which is reported as offline just
     * like a network that is not connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Creates the holder for a new row
    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holders are reused, so every listener and the redownload button's visibility are set again
     * on each bind rather than relying on what the previous row left behind.
     */
    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        PostItem item = items.get(position);
        holder.postContent.setText(item.getContent());
        holder.profileName.setText(item.getProfileName());

        // For a file name "a.jpg" this is "<external root>/InstaDownload/a.jpg"; decodeFile
        // returns null when the file is missing or cannot be decoded.
        String path = Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/" + item.getFileName();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A null bitmap clears the view, which is how hasImage below detects a missing file.
        holder.profileImage.setImageBitmap(bitmap);

        // Hidden first so a reused holder that showed the button for a missing file does not keep
        // it on a row whose file exists.
        holder.redownloadButton.setVisibility(View.GONE);
        if(!hasImage(holder.profileImage)){
            // nor the open action of the row a reused holder showed before
            holder.profileImage.setOnClickListener(null);
            holder.redownloadButton.setVisibility(View.VISIBLE);
            holder.redownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner stays up until the bitmap arrives or fails to load.
                    final android.app.AlertDialog dialog = new SpotsDialog(context, "در حال دانلود ...");
                    dialog.show();
                    // The title view is looked up only after show(), once the dialog's views
                    // exist; the null check covers a layout without it.
                    TextView tv = (TextView) dialog.findViewById(R.id.dmax_spots_title);
                    if(tv!=null)
                        tv.setTypeface(MainActivity.fontLight);

                    // The image is loaded as a plain Bitmap into a SimpleTarget instead of
                    // straight into the ImageView, so the callback can both display it and write
                    // it to disk.
                    Glide.with(context)
                            .load(item.getImageUrl())
                            .asBitmap()
                            .dontAnimate()
                            .dontTransform()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // Only the spinner is closed on failure; the redownload button
                                    // stays visible for another tap.
                                    dialog.dismiss();
                                }

                                public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> animation) {
                                    dialog.dismiss();
                                    holder.profileImage.setImageBitmap(bmp);
                                    holder.redownloadButton.setVisibility(View.GONE);
                                    File img = null;
                                    File directory;
                                    File root = Environment.getExternalStorageDirectory();
                                    directory = new File(root.getAbsolutePath() + "/InstaDownload/");

                                    // mkdir creates only the last folder and its result is
                                    // unchecked; if the folder still cannot be made, opening the
                                    // stream below throws and is handled there.
                                    if (!directory.exists()) {
                                        directory.mkdir();
                                    }
                                    img = new File(directory, item.getFileName());
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(img);
                                        // Quality 100 JPEG, written over any existing file with
                                        // the same name.
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // not saved: the button stays for another try
                                        holder.redownloadButton.setVisibility(View.VISIBLE);
                                        return;
                                    }

                                    SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                                    // With the key never set, the default true means new files are
                                    // handed to the media scanner.
                                    boolean save_gallery = preferences.getBoolean("save_gallery", true);
                                    if(save_gallery){
                                        // The scan broadcast for the file URI lets gallery apps
                                        // index the newly written image.
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
                                        Uri contentUri = Uri.fromFile(img);
                                        mediaScanIntent.setData(contentUri);
                                        context.sendBroadcast(mediaScanIntent);
                                    }
                                }
                            });
                }
            });
        }
        else {
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.parse("file://" + new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getFileName())),
                            "image/jpg"
                    );
                    context.startActivity(Intent.createChooser(intent, "باز کردن با ..."));
                }
            });
        }

        // Nothing changes until the positive button of the confirmation dialog is pressed.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.mydialogtheme);
                alertDialog.setTitle("حذف پست");
                alertDialog.setMessage("آیا مایل به حذف این پست هستید ؟");
                alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is an int, so the concatenated statement holds only a number; it
                        // deletes the matching row from the Profiles table.
                        MainActivity.activityHelper.getWritableDatabase().execSQL("DELETE FROM Profiles WHERE id=" + item.getId());
                        // position is the value captured when this row was bound.
                        ProfileFragment.profiles.remove(position);
                        notifyItemRemoved(position);
                        // Rebinding the rows after the removed one refreshes the positions their
                        // listeners captured.
                        notifyItemRangeChanged(position, ProfileFragment.profiles.size());
                        // Help views come back only when the shared list has no rows left.
                        if(ProfileFragment.profiles.size() == 0){
                            helpText.setVisibility(View.VISIBLE);
                            helpSubText.setVisibility(View.VISIBLE);
                            helpImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The negative button does nothing; the dialog dismisses itself.
                alertDialog.setNegativeButton("نه", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                    }
                });
                android.support.v7.app.AlertDialog alert = alertDialog.create();
                alert.show();
                // Fonts are applied after show() because the dialog's views exist only then; each
                // lookup is null-checked since not every button is present.
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                tv = (TextView) alert.findViewById(R.id.alertTitle);
                if(tv!=null)
                    tv.setTypeface(MainActivity.fontLight);

                // A Button is a TextView, so the same variable is reused for the button lookups.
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

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                // Shares the file at the same InstaDownload path as a file URI in EXTRA_STREAM.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File((Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/"), item.getFileName())));
                context.startActivity(Intent.createChooser(shareIntent, "اشتراک با ..."));
            }
        });

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the post text, not the image.
                copyText(context, item.getContent());
            }
        });
    }

    /**
     * The parent supplies layout params while attachToRoot is false, because the RecyclerView
     * attaches the row itself.
     */
    public PostHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_items_profiles, parent, false);
        return new PostHolder(view);
    }

    /**
     * Finds each row view once, so binding only sets values and listeners.
     */
    class PostHolder extends RecyclerView.ViewHolder{
        ImageView profileImage;
        TextView profileName, postContent;
        ImageView shareButton, copyButton, deleteButton, redownloadButton;
        CardView card;
        RecyclerView recyclerView;

        public PostHolder(View v){
            super(v);

            card = (CardView) v.findViewById(R.id.card_item_downloads);
            profileImage = (ImageView) v.findViewById(R.id.img_profile_downloads);
            profileName = (TextView) v.findViewById(R.id.txt_profile_post);
            postContent = (TextView) v.findViewById(R.id.txt_content_post);
            shareButton = (ImageView) v.findViewById(R.id.img_share_post);
            copyButton = (ImageView) v.findViewById(R.id.img_copy_post);
            deleteButton = (ImageView) v.findViewById(R.id.img_delete_post);
            redownloadButton = (ImageView) v.findViewById(R.id.img_download_again_post);
            recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview1);

            postContent.setTypeface(MainActivity.fontLight);
            profileName.setTypeface(MainActivity.fontLight);
            // Starts hidden; onBindViewHolder decides whether the row needs it.
            redownloadButton.setVisibility(View.GONE);
            // These run for every holder created, setting the same font again on the shared help
            // texts.
            helpText.setTypeface(MainActivity.fontLight);
            helpSubText.setTypeface(MainActivity.fontLight);
        }
    }
}
