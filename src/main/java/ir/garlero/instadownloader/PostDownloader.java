/*
 * Fetches a post page over HTTP with Volley and scrapes the HTML by splitting on Open Graph meta
 * tags and embedded JSON keys, which yields the media URL, file name, username, caption and
 * profile picture URL. The media type is decided by whether "og:video" appears. Videos pass the
 * og:video URL to GalleryDownloader and show an open button. Images are loaded with Glide, written
 * as JPEG under InstaDownload on external storage and recorded in the Downloads table. Most state
 * sits in static fields set by the constructor and fetchPost, and the static methods read the
 * values the latest call left there. Callers construct an instance and then call fetchPost;
 * everything else runs from its callbacks.
 */
package ir.garlero.instadownloader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one post link. The views it fills are handed in by the caller, and most are
 * kept statically so the static helpers and dialog can reach them.
 */
public class PostDownloader {

    private String pageUrl;
    /**
     * Shows the og:image thumbnail for both media types once Glide delivers it.
     */
    private static ImageView previewImage;
    private ImageView profileImage;
    private static TextView usernameView;
    private static TextView captionView;
    /**
     * Either "video" or "image", set in fetchPost before any parsing. The Glide callbacks and the
     * preview dialog read it later to choose their branch.
     */
    public  static String mediaType;
    /**
     * Body of the last fetched page after the UTF-8 re-decode in fetchPost. The static extractors
     * and showPreviewDialog parse it again on demand.
     */
    private static String pageHtml;
    /**
     * Both the name of the file under InstaDownload and the value stored in Downloads.image.
     * extractImageFileName sets it to a .jpg name and extractVideoFileName to an .mp4 name, so
     * whichever ran last decides what later clicks open.
     */
    public static String fileName;
    private static Bitmap postBitmap;
    private ImageView openButton;
    /**
     * Filled asynchronously by loadProfilePic's Glide callback. showPreviewDialog uses whatever is
     * present when it runs.
     */
    private static Bitmap profileBitmap;
    /**
     * Dismissed on every failure path in fetchPost and loadPostImage, and on image success.
     */
    public static SpotsDialog progressDialog;
    private static Context context;
    public static CardView previewCard;
    /**
     * Compared with "fromservice" when an image finishes loading, to decide whether the preview
     * dialog pops up.
     */
    public static String source ;


    /**
     * Static fields are overwritten here, so a new instance redirects the static helpers, and any
     * callbacks still pending from an earlier instance, to this instance's views and context.
     */
    public PostDownloader(Context context, String pageUrl,
                          ImageView previewImage, ImageView profileImage, TextView usernameView,
                          TextView captionView, CardView previewCard, SpotsDialog progressDialog, ImageView openButton, String source) {
        PostDownloader.context = context;
        this.pageUrl = pageUrl;
        PostDownloader.previewImage = previewImage;
        this.profileImage = profileImage;
        PostDownloader.usernameView = usernameView;
        PostDownloader.captionView = captionView;
        PostDownloader.previewCard = previewCard;
        PostDownloader.progressDialog = progressDialog;
        this.openButton = openButton;
        PostDownloader.source = source;
    }

    /**
     * Adds one Downloads row for the post unless a row with exactly the same post_link already
     * exists. The first save ever skips that check.
     */
    private void saveToDatabase(String profilePic, String username, String fileUrl, String fileName, String caption, String instaUrl) {

        // Relies on MainActivity's static database helper already being set up when a Glide
        // callback reaches this point.
        final SQLiteDatabase db = MainActivity.activityHelper.getWritableDatabase();
        // LIKE with %url% matches every row whose post_link contains instaUrl, including longer
        // links that embed it; an exact match comes first.
        Cursor cr = db.rawQuery("SELECT post_link FROM Downloads WHERE post_link LIKE ? ORDER BY post_link = ? DESC", new String[]{"%" + instaUrl + "%", instaUrl});
        // The "firstsave" file holds a single flag. "no" (the default) means nothing has been
        // saved yet, and "yes" is written after the first insert.
        SharedPreferences sharedPreferences = context.getSharedPreferences("firstsave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        try {
            String isFirstSave = sharedPreferences.getString("save", "no");
            // On the first save the row is inserted without consulting the cursor. Afterwards the
            // flag stays "yes", so every later call takes the duplicate check below.
            if (isFirstSave.equals("no")) {
                db.execSQL("INSERT INTO Downloads('profile_pic_link','profile_name','image_link','image','content','post_link','type') " +
                        "VALUES (?,?,?,?,?,?,?)", new Object[]{profilePic, username, fileUrl, fileName, caption, instaUrl, mediaType});
                editor.putString("save", "yes");
                editor.apply();
            } else {
                    // Only the first matching row is examined, because both branches return. A row
                    // is inserted when no row contains instaUrl, or when none matches exactly.
                    while (cr.moveToNext()) {
                        // Example: stored links ".../p/abc/" and ".../p/abc/?x" with instaUrl
                        // ".../p/abc/". The exact match sorts first, equals instaUrl, and nothing
                        // is inserted. If only ".../p/abc/?x" is stored, the first row differs and
                        // a row is inserted.
                        if (!cr.getString(cr.getColumnIndex("post_link")).equals(instaUrl)){
                            db.execSQL("INSERT INTO Downloads('profile_pic_link','profile_name','image_link','image','content','post_link','type') " +
                                    "VALUES (?,?,?,?,?,?,?)", new Object[]{profilePic, username, fileUrl, fileName, caption, instaUrl, mediaType});
                            return;
                        }
                        else
                            return;
                    }
                // Reached only when the cursor has no rows, meaning no stored link contains
                // instaUrl.
                db.execSQL("INSERT INTO Downloads('profile_pic_link','profile_name','image_link','image','content','post_link','type') " +
                        "VALUES (?,?,?,?,?,?,?)", new Object[]{profilePic, username, fileUrl, fileName, caption, instaUrl, mediaType});
            }
        }
        finally {
            // Runs on every path, including the early returns inside the loop, so the cursor is
            // closed each time.
            cr.close();
        }
    }

    /**
     * Reads the static pageHtml rather than a parameter. The method stores its result in fileName
     * as well as returning it.
     */
    public static String extractVideoFileName() {
        String[] splitString;
        // Index 1 is the text after the first "og:video". A page without that marker throws
        // ArrayIndexOutOfBoundsException here.
        splitString = pageHtml.split("og:video");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("https://");
        splitString = splitString[1].split("\"");
        // split takes a regular expression, so the dot matches any character. Example:
        // "host/v/abc123.mp4?x=1" becomes "host/v/abc123", its last "/" segment is "abc123", and
        // fileName becomes "abc123.mp4".
        splitString = splitString[0].split(".mp4");
        String[] s = splitString[0].split("/");
        fileName = s[s.length - 1] + ".mp4";
        return fileName;
    }


    /**
     * Writes the bitmap to InstaDownload/fileName and returns that name. It uses the current
     * static fileName, so extractImageFileName must have run first, which fetchPost does.
     */
    private String saveImage(Bitmap myBitmap) {

        File directory = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaDownload/");
        if (!directory.exists()) {
            // mkdir creates only the last directory level. The external storage root is expected
            // to exist already.
            directory.mkdir();
        }

        File f = new File(directory, fileName);


        try {
            FileOutputStream fo;
            fo = new FileOutputStream(f);
            // JPEG at quality 100. An IOException is only printed, and the name is still returned
            // as if the file had been written.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , fo);
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // "save_gallery" defaults to true. The media scanner broadcast below asks the system to
        // index the new file so gallery apps list it.
        boolean saveGallery = sharedPreferences.getBoolean("save_gallery", true);

        if (saveGallery) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }

        return fileName;
    }

    /**
     * Shows the saved post in a dialog built from the downloads-list item layout, filled from
     * pageHtml and the static fields. It runs only while the "show_preview" setting, which
     * defaults to true, is on.
     */
    public static void showPreviewDialog() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean showPreview = sharedPreferences.getBoolean("show_preview", true);
        if (showPreview) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.mydialogtheme2);
                    builder.setView(R.layout.layout_items_downloads);
                    builder.setNeutralButton("بستن", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

                final AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams oldLayoutParams = window.getAttributes();

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(oldLayoutParams);
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // A system alert window type lets the dialog appear when context is not an
                // activity, as when the download was started from a service.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // Window features must be requested before show(), which installs the content
                // view.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // The layout's views exist only after show() builds the dialog, which is why every
                // lookup below follows it. Each result is null-checked because findViewById
                // returns null for ids absent from the layout.
                dialog.show();
                TextView messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTypeface(MainActivity.fontLight);
                }

                TextView alertTitle = dialog.findViewById(R.id.alertTitle);
                if (alertTitle != null) {
                    alertTitle.setTypeface(MainActivity.fontLight);
                }

                Button positiveButton = dialog.findViewById(android.R.id.button1);
                if (positiveButton != null) {
                    positiveButton.setTypeface(MainActivity.fontLight);
                }
                Button negativeButton = dialog.findViewById(android.R.id.button2);
                if (negativeButton != null) {
                    negativeButton.setTypeface(MainActivity.fontLight);
                }
                Button neutralButton = dialog.findViewById(android.R.id.button3);
                if (neutralButton != null) {
                    neutralButton.setTypeface(MainActivity.fontLight);
                }
                final CardView cardView = dialog.findViewById(R.id.card_item_downloads);
                final ImageView imgProfile = dialog.findViewById(R.id.img_profile_downloads);
                final TextView txtProfile = dialog.findViewById(R.id.txt_profile_post);
                final ImageView imagePost = dialog.findViewById(R.id.image_post_download);
                final TextView txtContent = dialog.findViewById(R.id.txt_content_post);
                ImageView btnShare = dialog.findViewById(R.id.img_share_post);
                ImageView btnCopy = dialog.findViewById(R.id.img_copy_post);
                ImageView btnDelete = dialog.findViewById(R.id.img_delete_post);
                ImageView btnPlay = dialog.findViewById(R.id.img_play_post);
                // The play button stays hidden until a video's thumbnail has loaded, at which
                // point the video branch below shows it.
                if (btnPlay != null)
                    btnPlay.setVisibility(View.GONE);
                if (cardView != null)
                    cardView.setCardElevation(0);
                // extractCaption also writes the caption into the main screen's captionView as a
                // side effect.
                if (txtContent != null)
                    txtContent.setText(extractCaption(pageHtml));

                // Images become tappable to open the saved JPEG. For videos the og:image thumbnail
                // is shown and the play button opens the saved video instead.
                if (mediaType.equals("image")) {
                    if (imagePost != null) {
                        // load the post image as a bitmap into the preview
                        Glide.with(context)
                                .load(buildImageUrl(pageHtml))
                                .asBitmap()
                                .dontAnimate()
                                .dontTransform()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                                        imagePost.setImageBitmap(resource);
                                        imagePost.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // The path is rebuilt from fileName at click time,
                                                // so it points to whatever name was current when the
                                                // user tapped.
                                                File f = new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", fileName);
                                                intent.setDataAndType(Uri.parse("file://" + f), "image/jpg");
                                                // NEW_TASK is needed to start an activity from a
                                                // context that may not be an Activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    Glide.with(context)
                            .load(buildImageUrl(pageHtml))
                            .asBitmap()
                            .dontAnimate()
                            .dontTransform()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                                    if (imagePost != null) {
                                        imagePost.setImageBitmap(resource);
                                    }
                                    if (btnPlay != null)
                                        btnPlay.setVisibility(View.VISIBLE);

                                    if (btnPlay != null)
                                        btnPlay.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                File f = new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", fileName);
                                                intent.setDataAndType(Uri.parse("file://" + f), "video/*");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                }
                            });
                }

                // profileBitmap stays null until loadProfilePic's load completes, and a null
                // bitmap leaves the image view empty.
                if (imgProfile != null)
                    imgProfile.setImageBitmap(profileBitmap);
                // extractUsername also updates the main screen's usernameView.
                if (txtProfile != null)
                    txtProfile.setText(extractUsername(pageHtml));
                if (txtContent != null)
                    txtContent.setTypeface(MainActivity.fontLight);
                if (txtProfile != null)
                    txtProfile.setTypeface(MainActivity.fontLight);

                // Shares the saved file as EXTRA_STREAM, with the MIME type chosen from mediaType
                // at click time.
                if (btnShare != null) {
                    btnShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendMediaIntent = new Intent(Intent.ACTION_SEND);
                            String type;
                            if (mediaType.equals("image")) {
                                type = "image/jpg";
                                sendMediaIntent.setType(type);
                            } else {
                                type = "video/*";
                                sendMediaIntent.setType(type);
                            }
                            sendMediaIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", fileName)));
                            sendMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(sendMediaIntent);
                            dialog.dismiss();
                        }
                    });
                }
                if (btnCopy != null) {
                    btnCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = null;
                            if (txtContent != null)
                                clip = ClipData.newPlainText("Copied text", txtContent.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, "متن کپی شد", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                if (btnDelete != null) {
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SQLiteDatabase db = MainActivity.activityHelper.getWritableDatabase();
                            // This removes the newest row saved under this post's file name, the
                            // one saveToDatabase inserted or, for a post saved before, that one.
                            db.execSQL("DELETE FROM Downloads WHERE id =(SELECT MAX(id) FROM Downloads WHERE image = ?)", new Object[]{fileName});
                            dialog.dismiss();
                            Toast.makeText(context, "پست مورد نظر حذف شد", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

    }

    /**
     * The rest of the download work happens in the bitmap callback once the thumbnail has loaded.
     */
    private void loadPostImage(final String htmlString) {
        String[] splitString;
        splitString = htmlString.split("og:image");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("https://");
        splitString = splitString[1].split("\"");

        // The thumbnail load runs for both media types. For videos it is the og:image poster,
        // while the video URL itself went to GalleryDownloader.
        Glide.with(context)
                .load("https://" + splitString[0])
                .asBitmap()
                .dontTransform()
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A video's dialog is left to GalleryDownloader.
                        if (mediaType.equals("image")) {
                            Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        // Both media types show the thumbnail in the main preview.
                        previewImage.setImageBitmap(resource);
                        // For images this callback completes the download: progress closes, the
                        // preview may pop up, the bitmap is written to disk and the row is stored.
                        if (mediaType.equals("image")) {
                            progressDialog.dismiss();
                            if (source.equals("fromservice"))
                                showPreviewDialog();
                            postBitmap = resource;
                            saveImage(postBitmap);
                            // Evaluating these arguments starts another profile picture load and
                            // sets fileName again to the same .jpg name.
                            saveToDatabase(loadProfilePic(htmlString), extractUsername(htmlString), buildImageUrl(htmlString),
                                    extractImageFileName(htmlString), extractCaption(htmlString), pageUrl);

                            previewImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent in = new Intent(Intent.ACTION_VIEW);
                                    File f = new File(Environment.getExternalStorageDirectory().getPath() + "/InstaDownload/", fileName);
                                    in.setDataAndType(Uri.parse("file://" + f), "image/jpg");
                                    Intent chooser = Intent.createChooser(in, "باز کردن با ...");
                                    context.startActivity(chooser);
                                }
                            });

                        } else {
                            // For videos, fileName was set to a .jpg name by fetchPost. Evaluating
                            // extractVideoFileName() in the saveToDatabase arguments below
                            // switches it to the .mp4 name, which this click later reads. Example:
                            // "pic.jpg" becomes "abc123.mp4".
                            openButton.setVisibility(View.VISIBLE);
                            openButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                                    File video;
                                    File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaDownload/");
                                    if (!directory.exists()) {
                                        directory.mkdir();
                                    }
                                    video = new File(directory, fileName);
                                    intent.setDataAndType(Uri.parse("file://" + video.getAbsolutePath()), "video/*");
                                    context.startActivity(intent);
                                }
                            });
                            // The video's row stores the thumbnail URL as image_link and the .mp4
                            // name as image.
                            saveToDatabase(loadProfilePic(htmlString), extractUsername(htmlString), buildImageUrl(htmlString),
                                    extractVideoFileName(), extractCaption(htmlString), pageUrl);
                        }
                    }
                });

    }

    private static String buildImageUrl(String htmlString) {
        String[] splitString;
        splitString = htmlString.split("og:image");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("https://");
        splitString = splitString[1].split("\"");
        return "https://" + splitString[0];
    }

    /**
     * Same slicing as buildImageUrl, then the part before ".jpg" (a regex, so the dot matches any
     * character) and its last "/" segment. "host/a/pic.jpg?y=2" gives "pic.jpg", which is also
     * stored in fileName.
     */
    private String extractImageFileName(String htmlString) {
        String[] splitString;
        splitString = htmlString.split("og:image");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("https://");
        splitString = splitString[1].split("\"");
        splitString = splitString[0].split(".jpg");
        String[] s = splitString[0].split("/");
        fileName = s[s.length - 1] + ".jpg";
        return fileName;
    }


    /**
     * Returns the caption and writes it to captionView. The caption is parsed only when the
     * og:description content contains a left double quotation mark; otherwise it is empty.
     */
    private static String extractCaption(String htmlString) {

        String[] splitString;
        JSONObject jsonObject = null;
        String note = "";
        splitString = htmlString.split("og:description");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("content=\"");
        String cont = splitString[1];

        if (cont.contains("“")) {
            // Takes the JSON text between "edge_media_to_caption" and the next
            // "caption_is_edited", drops its last three characters, the separator before that key,
            // and wraps the rest as a one-key object. Example: "\": {...}, \"" becomes
            // "{\"edge_media_to_caption\": {...}}".
            splitString = htmlString.split("edge_media_to_caption");
            splitString = splitString[1].split("caption_is_edited");
            String st = splitString[0].substring(0, splitString[0].length() - 3);
            String result = "{\"edge_media_to_caption" + st + "}";

            try {
                jsonObject = new JSONObject(result);
                note = jsonObject.getJSONObject("edge_media_to_caption")
                        .getJSONArray("edges")
                        .getJSONObject(0)
                        .getJSONObject("node").getString("text");

                // Single and double quotes in the caption text are replaced by spaces, so neither
                // character appears in the returned or displayed caption.
                if (note.contains("'") || note.contains("\""))
                {
                    note = note.replaceAll("'"," ");
                    note = note.replaceAll("\"", " ");
                }

            } catch (JSONException e) {
                // On a JSON failure, note keeps its earlier value, which is empty unless getString
                // already succeeded.
                e.printStackTrace();
            }
            captionView.setText(note);
        } else {
            captionView.setText("");
        }
        return note;
    }


    private static String extractUsername(String htmlString) {

        String[] splitString;
        splitString = htmlString.split("og:description");
        splitString = splitString[1].split("/>");
        splitString = splitString[0].split("content=\"");
        String cont = splitString[1];

        splitString = cont.split("\"");
        String n = splitString[0];
        splitString = n.split("@");
        n = splitString[1];
        splitString = n.split(" on Instagram");
        n = splitString[0];
        n = n.substring(0, n.length() - 1);
        // Side effect: the main screen's username label is updated every time this runs.
        usernameView.setText(n);

        return n;
    }

    /**
     * Looks after the first "viewer_has_liked" and up to the next ".jpg", takes the text after the
     * profile_pic_url key, and puts ".jpg" back. It returns the URL at once, while the image
     * arrives later through the Glide callback.
     */
    private String loadProfilePic(String htmlString) {
        String[] splitString;

        splitString = htmlString.split("viewer_has_liked");
        splitString = splitString[1].split(".jpg");
        splitString = splitString[0].split("profile_pic_url\": \"");
        // Each call starts a new load. The flow calls this once in fetchPost and again when
        // building the database arguments.
        Glide.with(context)
                .load(splitString[1] + ".jpg")
                .asBitmap()
                .dontTransform()
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        profileImage.setImageBitmap(resource);
                        profileBitmap = resource;

                    }
                });
        return splitString[1] + ".jpg";
    }

    /**
     * Queues a GET for pageUrl. Parsing, view updates and saving all happen in the response and
     * Glide callbacks, so this returns before any of them.
     */
    public void fetchPost() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                pageUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String responseString = "";
                byte[] temp = new byte[0];
                try {
                    // parseNetworkResponse below decodes the body as ISO-8859-1. Turning the string
                    // back into ISO-8859-1 bytes and reading them as UTF-8 restores multibyte text
                    // such as captions and names.
                    temp = response.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    responseString = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Stored statically before the helpers run, because showPreviewDialog and
                // extractVideoFileName read it later without a parameter.
                pageHtml = responseString;
                // The video check comes first. The video branch also needs og:image, because
                // loadPostImage slices it for the thumbnail, and it throws into the catch if
                // og:image is absent.
                if (pageHtml.contains("og:video")) {
                    mediaType = "video";
                    try {
                        String[] splitString;
                        splitString = pageHtml.split("og:video");
                        splitString = splitString[1].split("/>");
                        splitString = splitString[0].split("https://");
                        splitString = splitString[1].split("\"");
                        new GalleryDownloader(context, "https://" + splitString[0]);
                        // These helpers run for their side effects: they fill the username,
                        // caption and profile views and set fileName to a .jpg name. Any missing
                        // marker throws before loadPostImage starts.
                        loadProfilePic(pageHtml);
                        extractUsername(pageHtml);
                        extractCaption(pageHtml);
                        buildImageUrl(pageHtml);
                        extractImageFileName(pageHtml);
                        loadPostImage(pageHtml);

                    } catch (Exception e) {
                        Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                } else if (pageHtml.contains("og:image")) {
                    mediaType = "image";
                    try {
                        loadProfilePic(pageHtml);
                        extractUsername(pageHtml);
                        extractCaption(pageHtml);
                        buildImageUrl(pageHtml);
                        extractImageFileName(pageHtml);
                        loadPostImage(pageHtml);
                        // Only the image branch reveals the preview card here.
                        previewCard.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                } else {
                    // Pages with neither og:video nor og:image are reported with the same
                    // invalid-address toast as parse errors.
                    Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Matches on the error's string form, which includes its class name. Timeouts,
                // HTTP status errors and other failures all fall to the invalid-address message.
                if (error.toString().contains("NoConnectionError")) {
                    Toast.makeText(context, "اینترنت شما ضعیف یا وصل نمی باشد", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                } else {
                    Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }) {
            // ISO-8859-1 whatever charset the response names, so each char is one byte of the body
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return Response.success(new String(response.data, Charset.forName("ISO-8859-1")), HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // A new request queue is created for each fetch.
        Volley.newRequestQueue(context).add(stringRequest);

    }

}
