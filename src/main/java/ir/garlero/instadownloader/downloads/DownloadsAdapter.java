/*
 * Binds the saved download records to RecyclerView rows and handles each row's actions. Files are
 * read from and written to the InstaDownload folder on external storage, named by the record's
 * image field. For an image row, the picture is decoded from that file. For a video row, the
 * thumbnail is loaded from the record's image link. If a file is missing, a download-again icon
 * refetches it through Glide, or through Volley and GalleryDownloader for videos. Row buttons
 * share the file, copy the caption to the clipboard, or delete the record from the database and
 * from DownloadsFragment.downloads, showing the empty-state views when none are left.
 */
package ir.garlero.instadownloader.downloads;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.GalleryDownloader;
import ir.garlero.instadownloader.R;
import ir.garlero.instadownloader.fragment.DownloadsFragment;
import ir.garlero.instadownloader.model.DownloadRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter {


    private Context context;
    /**
     * Backing list for getItemCount and bindItem; deletes go through DownloadsFragment.downloads,
     * so both references must point at the same list for the count and the rows to agree.
     */
    private List<DownloadRecord> items;
    /**
     * Static so the video re-download callbacks can reach the spinner through the field; each tap
     * on a missing video replaces it with a new dialog.
     */
    public static SpotsDialog downloadDialog;
    /**
     * Empty-state views owned by the screen; the adapter only sets their font and shows them once
     * the last record is deleted.
     */
    private TextView emptyTitleView, emptySubtitleView;
    private ImageView emptyImageView;

    public DownloadsAdapter(Context context, List<DownloadRecord> items, TextView emptyTitleView, TextView emptySubtitleView, ImageView emptyImageView) {

        this.context = context;
        this.items = items;
        this.emptyTitleView = emptyTitleView;
        this.emptySubtitleView = emptySubtitleView;
        this.emptyImageView = emptyImageView;

        // The warning appears only when there is something to show; an empty list with no network
        // stays silent.
        if (!isNetworkAvailable() && items.size() != 0) {
            Toast.makeText(context, "اینترنت شما وصل نمی باشد", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // There is a single row layout, so the view type is passed along but never used to choose
        // one.
        return inflateViewHolder(viewGroup, i);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_items_downloads, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((ViewHolder) holder, position);
    }

    /**
     * Every branch sets or clears the listeners and icons it uses, because a recycled holder still
     * carries the state of the row it last showed.
     */
    public void bindItem(final ViewHolder holder, final int position) {
        final DownloadRecord item = items.get(position);

        holder.profileName.setText(item.getProfileName());
        Glide.with(context).load(item.getProfilePicLink()).centerCrop().dontAnimate().into(holder.profileImage);
        // The local path is built from the record's image name; for "image/x.jpg"-style names the
        // subfolder must already exist, since only InstaDownload itself is created below.
        final String path = Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/" + item.getImage();

        // A reused holder keeps the open action of the row it showed before.
        holder.postImage.setOnClickListener(null);
        // Any type other than "image" takes the video path, including an empty or unknown type.
        if (item.getType().equals("image")) {
            // decodeFile returns null for a missing or unreadable file, and the isImageLoaded
            // check right after treats that as "not on disk".
            holder.postImage.setImageBitmap(BitmapFactory.decodeFile(path));
            holder.playIcon.setVisibility(View.GONE);
            holder.downloadAgainIcon.setVisibility(View.GONE);
            if (!isImageLoaded(holder.postImage)) {
                holder.downloadAgainIcon.setVisibility(View.VISIBLE);
                holder.downloadAgainIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A local spinner is enough here because only this click's Glide callbacks
                        // dismiss it.
                        final dmax.dialog.SpotsDialog progressDialog = new dmax.dialog.SpotsDialog(context, "در حال دانلود ...");

                        progressDialog.show();

                        TextView progressDialogTitle = (TextView) progressDialog.findViewById(R.id.dmax_spots_title);
                        if (progressDialogTitle != null) {
                            progressDialogTitle.setTypeface(MainActivity.fontLight);
                        }

                        // The bitmap is fetched as is (no transform), so the file written below
                        // matches the downloaded image at full size.
                        Glide.with(context).load(item.getImageLink()).asBitmap().dontAnimate().dontTransform().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                progressDialog.dismiss();
                                holder.postImage.setImageBitmap(resource);
                                holder.downloadAgainIcon.setVisibility(View.GONE);
                                File storageDir = Environment.getExternalStorageDirectory();
                                // mkdir creates only the last folder level, so this relies on
                                // external storage existing; if it fails, the FileOutputStream
                                // below throws and the catch shows the icon again.
                                File myDir = new File(storageDir.getAbsolutePath() + "/InstaDownload/");
                                if (!myDir.exists()) {
                                    myDir.mkdir();
                                }
                                File file = new File(myDir, item.getImage());


                                try {
                                    FileOutputStream out = new FileOutputStream(file);
                                    // A quality of 100 keeps JPEG loss as low as the encoder
                                    // allows; the file keeps the record's name whatever its
                                    // extension.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // not saved: the row keeps its download-again icon
                                    holder.downloadAgainIcon.setVisibility(View.VISIBLE);
                                    return;
                                }


                                // The gallery setting defaults to true, so the scan broadcast is
                                // sent unless the user has turned it off; the file is saved either
                                // way.
                                if (context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("save_gallery", true)) {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(file);
                                    mediaScanIntent.setData(contentUri);
                                    context.sendBroadcast(mediaScanIntent);
                                }


                            }
                        });
                    }
                });
            } else {

                holder.postImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The file URI is built at click time from the record's name, so a file
                        // deleted after binding opens as a missing path in the chosen viewer.
                        intent.setDataAndType(Uri.parse("file://" + new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getImage())), "image/jpg");
                        context.startActivity(Intent.createChooser(intent, "باز کردن با ..."));

                    }
                });


            }

        } else {

            // A video row counts as downloaded only by the file's existence; for an image row, the
            // decoded bitmap decides.
            if (!new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getImage()).exists()) {
                holder.postImage.setImageBitmap(null);
                holder.playIcon.setVisibility(View.GONE);
                holder.downloadAgainIcon.setVisibility(View.VISIBLE);

                holder.downloadAgainIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks a re-download in progress with the record's file name; each
                        // failure path below sets type back to empty, while a success leaves it as
                        // "again".
                        SharedPreferences.Editor editor = context.getSharedPreferences("downloadagain", Context.MODE_PRIVATE).edit();
                        editor.putString("type", "again");
                        editor.putString("name", item.getImage());
                        editor.apply();

                        downloadDialog = new dmax.dialog.SpotsDialog(context, "در حال دانلود ...");

                        downloadDialog.show();

                        TextView progressDialogTitle = (TextView) downloadDialog.findViewById(R.id.dmax_spots_title);
                        if (progressDialogTitle != null) {
                            progressDialogTitle.setTypeface(MainActivity.fontLight);
                        }

                        Glide.with(context).load(item.getImageLink()).asBitmap().dontAnimate().dontTransform().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                downloadDialog.dismiss();
                                context.getSharedPreferences("downloadagain", Context.MODE_PRIVATE).edit().putString("type", "").apply();
                            }

                            @Override
                            public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {

                                // The thumbnail and play icon appear as soon as the preview
                                // arrives, before the video file itself has been fetched.
                                holder.postImage.setImageBitmap(resource);
                                holder.downloadAgainIcon.setVisibility(View.GONE);


                                holder.playIcon.setVisibility(View.VISIBLE);

                                // A new request queue is made for each tap; the request loads the
                                // post page given by the record's post link.
                                Volley.newRequestQueue(context)
                                        .add(new StringRequest(
                                                StringRequest.Method.GET,
                                                item.getPostLink(),
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // re-decode the response text as UTF-8
                                                        byte[] bytes = new byte[0];

                                                        try {
                                                            // Volley decodes a response without a charset header
                                                            // as ISO-8859-1, which maps each byte to one char,
                                                            // so encoding back with the same charset restores
                                                            // the raw bytes before the UTF-8 decode.
                                                            bytes = response.getBytes("ISO-8859-1");
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }

                                                        String fixedResponse = "";

                                                        try {
                                                            fixedResponse = new String(bytes, "UTF-8");

                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }


                                                        try {
                                                            // take the video URL from the page's og:video meta tag
                                                            String fixedString = fixedResponse.split("og:video")[1];

                                                            String videoLink = fixedString.split("/>")[0].split("https://")[1].split("\"")[0];

                                                            // The parsed URL is handed to GalleryDownloader
                                                            // through its constructor; no reference to it is
                                                            // kept here.
                                                            new GalleryDownloader(context, "https://" + videoLink);
                                                        } catch (Exception e) {
                                                            // no video on the page, e.g. a private post
                                                            Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                                                            // A missing marker makes one of the split indexes go
                                                            // out of bounds, so every malformed page lands in
                                                            // this catch and the re-download state is cleared.
                                                            downloadDialog.dismiss();
                                                            context.getSharedPreferences("downloadagain", Context.MODE_PRIVATE).edit().putString("type", "").apply();
                                                        }

                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network or HTTP failures show the Volley error
                                                // text and clear the spinner and the re-download
                                                // flag, like the parse failure above.
                                                Toast.makeText(context, "error : " + error, Toast.LENGTH_LONG).show();
                                                downloadDialog.dismiss();
                                                context.getSharedPreferences("downloadagain", Context.MODE_PRIVATE).edit().putString("type", "").apply();
                                            }
                                        })
                                        );

                                // Opens the local file with a video MIME type and no chooser,
                                // unlike the image row, which goes through a chooser.
                                holder.playIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse("file://" + new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getImage())), "video/*");
                                        context.startActivity(intent);

                                    }
                                });

                            }
                        });
                    }
                });
            } else {
                // The file is present, so only the remote thumbnail is fetched. The play icon
                // turns visible only inside the ready callback, so it stays hidden while loading
                // and when the load fails.
                holder.downloadAgainIcon.setVisibility(View.GONE);
                Glide.with(context).load(item.getImageLink()).asBitmap().dontAnimate().dontTransform().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        holder.postImage.setImageBitmap(resource);
                        holder.playIcon.setVisibility(View.VISIBLE);
                        holder.playIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse("file://" + new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getImage())), "video/*");
                                context.startActivity(intent);

                            }
                        });
                    }
                });
            }


        }

        holder.contentText.setText(item.getContent());

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                if (item.getType().equals("image")) {
                    intent.setType("image/jpg");
                } else {
                    intent.setType("video/*");
                }

                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", item.getImage())));
                context.startActivity(Intent.createChooser(intent, "اشتراک با ..."));
            }
        });

        holder.copyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption text is copied as is; a null caption is passed straight to ClipData.
                copyToClipboard(context, item.getContent());
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.mydialogtheme);
                builder.setTitle("حذف پست");

                builder.setMessage("آیا مایل به حذف این پست هستید ؟");

                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The record is removed from the Downloads table by its id before the list
                        // is changed, so the database is updated even if the list update that
                        // follows fails.
                        MainActivity.activityHelper.getWritableDatabase().execSQL(
                                "DELETE FROM Downloads WHERE id=" + item.getId());

                        // position is the one captured when this row was bound; the range refresh
                        // below rebinds later rows so their handlers capture their new positions.
                        DownloadsFragment.downloads.remove(position);

                        notifyItemRemoved(position);
                        // Example: deleting row 2 of 5 leaves 4 records, so rows 2 onward are
                        // rebound and each gets its updated index.
                        notifyItemRangeChanged(position, DownloadsFragment.downloads.size());
                        // The empty-state views are only made visible here; nothing in this
                        // adapter hides them again.
                        if (DownloadsFragment.downloads.size() == 0) {
                            emptyTitleView.setVisibility(View.VISIBLE);
                            emptySubtitleView.setVisibility(View.VISIBLE);
                            emptyImageView.setVisibility(View.VISIBLE);
                        }


                    }
                });

                builder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alert = builder.create();
                // Same font treatment as the service's confirm dialog, done after show(), with
                // each lookup null-checked.
                alert.show();

                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setTypeface(MainActivity.fontLight);
                }

                TextView alertTitle = (TextView) alert.findViewById(R.id.alertTitle);
                if (alertTitle != null) {
                    alertTitle.setTypeface(MainActivity.fontLight);
                }

                Button b1 = (Button) alert.findViewById(android.R.id.button1);
                if (b1 != null) {
                    b1.setTypeface(MainActivity.fontLight);
                }
                Button b2 = (Button) alert.findViewById(android.R.id.button2);
                if (b2 != null) {
                    b2.setTypeface(MainActivity.fontLight);
                }
                Button b3 = (Button) alert.findViewById(android.R.id.button3);
                if (b3 != null) {
                    b3.setTypeface(MainActivity.fontLight);
                }

            }
        });

    }

    private void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is the fixed text "Copied text"; only the content comes from the record.
        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied text", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, "متن در حافظه ذخیره شد", Toast.LENGTH_SHORT).show();

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Same rule as in the service: no active network, or one that is not connected, counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * An inner class, not a static one, so its constructor can reach the adapter's empty-state
     * views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {


        ImageView profileImage;
        TextView profileName;
        ImageView postImage;
        RecyclerView recyclerView;
        ImageView playIcon, downloadAgainIcon;
        TextView contentText;
        ImageView shareIcon, copyIcon, deleteIcon;
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);


            cardView = (CardView) itemView.findViewById(R.id.card_item_downloads);
            profileImage = (ImageView) itemView.findViewById(R.id.img_profile_downloads);
            postImage = (ImageView) itemView.findViewById(R.id.image_post_download);
            playIcon = (ImageView) itemView.findViewById(R.id.img_play_post);
            contentText = (TextView) itemView.findViewById(R.id.txt_content_post);
            profileName = (TextView) itemView.findViewById(R.id.txt_profile_post);
            shareIcon = (ImageView) itemView.findViewById(R.id.img_share_post);
            copyIcon = (ImageView) itemView.findViewById(R.id.img_copy_post);
            deleteIcon = (ImageView) itemView.findViewById(R.id.img_delete_post);
            downloadAgainIcon = (ImageView) itemView.findViewById(R.id.img_download_again_post);
            // Looked up so every view in the row layout is held, though no bind step here uses it.
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview1);

            contentText.setTypeface(MainActivity.fontLight);
            profileName.setTypeface(MainActivity.fontLight);
            // Both icons start hidden; bindItem decides per record whether either one is shown.
            playIcon.setVisibility(View.GONE);
            downloadAgainIcon.setVisibility(View.GONE);

            // Runs for every new holder, so the empty-state font is already set whenever the last
            // delete reveals those views.
            emptyTitleView.setTypeface(MainActivity.fontLight);
            emptySubtitleView.setTypeface(MainActivity.fontLight);

        }

    }


    /**
     * A null drawable means not loaded. A BitmapDrawable counts only if it holds a bitmap, since
     * setImageBitmap(null) can leave a drawable that wraps nothing. Any other drawable type counts
     * as loaded.
     */
    private boolean isImageLoaded(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        boolean imgLoaded = drawable != null;
        if (imgLoaded) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                imgLoaded = bitmapDrawable.getBitmap() != null;
            }
        }
        return imgLoaded;
    }


}
