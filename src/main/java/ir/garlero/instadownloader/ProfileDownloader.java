/*
 * Downloads a public profile's picture and details from the profile page's raw HTML.
 * fetchProfilePage sends a Volley GET and stores the decoded body in pageHtml. parseProfile cuts
 * the picture link and file name out of it and starts a Glide bitmap load. When the load succeeds,
 * saveProfile inserts a Profiles row and calls saveImage, which writes the JPEG and then opens
 * showPreview or reloads ProfileFragment, depending on source. The steps pass results through the
 * instance fields, so fileName, profileBitmap and pageHtml must be set before saveImage and
 * showPreview read them.
 */
package ir.garlero.instadownloader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.fragment.ProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one profile URL; its fields carry results from the network callback to the
 * Glide callback and on to the save and preview steps.
 */
public class ProfileDownloader {

    /**
     * Both the page that is requested and the value stored as profile_link, so it is also the key
     * for the duplicate check.
     */
    private String profileUrl;
    private Context context;
    /**
     * Dismissed here once the page or picture load finishes or fails.
     */
    private SpotsDialog progressDialog;
    /**
     * "service" makes saveImage show the preview dialog; any other value reloads ProfileFragment's
     * list. It must be non-null because equals is called on it.
     */
    private String source;
    /**
     * Full-size picture link with "/s320x320" removed; stored as image_link.
     */
    private String imageUrl;
    /**
     * The name that saveImage and the preview buttons read, set by this download's parseProfile.
     */
    private String fileName ;
    /**
     * Set in onResourceReady before saveProfile runs, then written by saveImage and shown by the
     * preview.
     */
    private Bitmap profileBitmap ;
    /**
     * Set on this download's response; the preview parses it.
     */
    private String pageHtml ;

    // Constructors

    public ProfileDownloader(Context context, String profileUrl, SpotsDialog dialog, String source) {
        // Only stores the arguments; nothing runs until fetchProfilePage is called.
        this.context = context ;
        this.profileUrl = profileUrl ;
        this.progressDialog = dialog ;
        this.source = source ;
    }

    /**
     * Writes the bitmap as a JPEG into InstaDownload under the external storage root, then hands
     * off to the preview or the list reload. The callers shown ignore the returned name.
     */
    private String saveImage(Bitmap image) {

        final File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaDownload/");

        if (!directory.exists()) {
            // mkdir creates only this last directory level, under the storage root.
            directory.mkdir();
        }
        // The name comes from the picture URL's last path segment, so downloading the same picture
        // again overwrites the earlier file.
        File file = new File(directory, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }
        catch (IOException e) {
            // A write failure is only printed; the scan broadcast and the preview still run.
            e.printStackTrace();
        }

        SharedPreferences settings = context.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        // The "save_gallery" setting defaults to true when it was never set.
        boolean gallery = settings.getBoolean("save_gallery", true);

        if (gallery) {
            // The media-scanner broadcast lets gallery apps index the new file.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            scanFileIntent.setData(contentUri);
            context.sendBroadcast(scanFileIntent);
        }

        if (source.equals("service")) {
            showPreview();
        }
        else {
            ProfileFragment.reloadProfiles();
        }

        // Return name of profile saved
        return fileName;

    }

    /**
     * Inserts a row and saves the image unless a row with exactly this url already exists; in that
     * case nothing is saved and no further step runs. For example, if the table holds ".../abc/"
     * and url is ".../ab", only the longer link matches, it is not equal, and a new row is
     * inserted.
     */
    private void saveProfile(String url, String username, String profileImage, String bio, String imageLink) {

        SQLiteDatabase database = MainActivity.activityHelper.getWritableDatabase();
        // LIKE with the url wrapped in % also matches longer links that contain it, after an exact
        // match if there is one. The url's own % and _ act as wildcards.
        Cursor cursor = database.rawQuery("SELECT profile_link FROM Profiles WHERE profile_link LIKE ? ORDER BY profile_link = ? DESC", new String[]{"%" + url + "%", url});
        // The column order matches the values array below.
        String sql = "INSERT INTO Profiles('profile_link','profile_name','profile','profile_bio','image_link') VALUES (?,?,?,?,?)";
        Object[] values = {url, username, profileImage, bio, imageLink};

        SharedPreferences settings = context.getSharedPreferences("firstsave2",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {

            // The "save" flag defaults to "no", so the very first save inserts without consulting
            // the cursor and then sets the flag to "yes".
            if (settings.getString("save", "no").equals("no")) {
                database.execSQL(sql, values);
                editor.putString("save", "yes");
                editor.apply();
                saveImage(profileBitmap);
                return;
            }

            else {

                // No similar link stored, so this is a new profile.
                if (!cursor.moveToNext()) {
                    database.execSQL(sql, values);
                    saveImage(profileBitmap);
                }
                else {

                    // Because of the ORDER BY, the first row is the exact match whenever one
                    // exists.
                    String sql_url = cursor.getString(cursor.getColumnIndex("profile_link"));

                    if (sql_url.equals(url)) {
                    }
                    else {
                        database.execSQL(sql, values);
                        saveImage(profileBitmap);
                    }
                }

            }
        }
        finally {
            // Runs on the early return above as well, so the cursor is closed on every path.
            cursor.close();
        }

    }

    private String parseProfile(String htmlString) {

        String split1[] = htmlString.split("profile_pic_url_hd\": \"");
        String dirtyLink = split1[1];
        String split2[] = dirtyLink.split(".jpg");
        String parts[] = split2[0].split("/");
        imageUrl = split2[0] + ".jpg";
        // Dropping the size segment requests the full-size picture instead of the 320-pixel one.
        imageUrl = imageUrl.replace("/s320x320", "");

        fileName = parts[parts.length - 1] + ".jpg";

        // The load is asynchronous and dontTransform keeps the original pixels. This method
        // returns before either callback runs.
        Glide.with(context).load(imageUrl).asBitmap().dontTransform().dontAnimate().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                Toast.makeText(context, "آدرس پروفایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                // Must be assigned before saveProfile, because saveImage and the preview read this
                // field.
                profileBitmap = resource;
                progressDialog.dismiss();
                try {
                    // extractUsername and extractBio throw when their markers are absent, so they
                    // are called inside this try.
                    saveProfile(profileUrl, extractUsername(htmlString), fileName, extractBio(htmlString), imageUrl);
                } catch (Exception e) {
                    Toast.makeText(context, "آدرس پروفایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The returned link still holds the "/s320x320" segment. Saving happens later, in the
        // Glide callback, which the caller's catch does not cover; the callback has its own.
        return split2[0] + ".jpg";

    }

    /**
     * Returns the text between the first "username=" and the next "\" />". For example,
     * "?username=abc\" />" gives "abc". It throws if "username=" is absent.
     */
    private String extractUsername(String htmlString) {

        String[] parts = htmlString.split("username=");
        String username = parts[1];
        String[] username_parts = username.split("\" />");
        return username_parts[0];

    }

    /**
     * Wraps the text between "biography" and ", \"blocked_by_viewer\"" into a one-key JSON object
     * so that org.json decodes escapes. For example, "\"biography\": \"hi\\nthere\"" becomes the
     * bio with a real newline. If parsing fails, the raw wrapped text is returned.
     */
    private String extractBio(String htmlString) {

        String split[] = htmlString.split("\"biography\"");
        String preJson = "{\"biography\"" + split[1].split(", \"blocked_by_viewer\"")[0] + "}";
        JSONObject jsonObject;
        String originalBio = preJson;
        try {
            jsonObject = new JSONObject(preJson);
            originalBio = jsonObject.getString("biography");
            // Single and double quotes become spaces.
            if (originalBio.contains("'") || originalBio.contains("\"")) {
                originalBio = originalBio.replaceAll("'", " ");
                originalBio = originalBio.replaceAll("\"", " ");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSON null biography comes back from getString as the text "null", so it is replaced
        // with "No Bio".
        if (originalBio.equals("null")) {
            originalBio = "No Bio";
        }

        return originalBio;

    }

    /**
     * Runs only when the "show_preview" setting is on (default true). It builds a dialog from
     * layout_items_profiles that shows the picture, username and bio, and offers open, share, copy
     * and delete actions on the saved file and row.
     */
    private void showPreview() {
        SharedPreferences settings = context.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        boolean showPreview = settings.getBoolean("show_preview", true);

        if (showPreview) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.mydialogtheme2);
            builder.setView(R.layout.layout_items_profiles);
            builder.setNeutralButton("بستن", (dialog, which) -> { });

            final AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();

            WindowManager.LayoutParams attributes = window.getAttributes();
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            // Copies the current window attributes and then overrides size and gravity, so the
            // other attributes are kept.
            wlp.copyFrom(attributes);
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);

            // Runs after setAttributes, so the width here becomes match-parent while the height
            // stays wrap-content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A system-alert window type lets the dialog appear when the context is not an
            // activity, as in the "service" case.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            // Views are looked up only after show(), once the dialog content exists; each lookup
            // is null-checked before use.
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if(messageView != null) messageView.setTypeface(MainActivity.fontLight);

            TextView alertTitle = (TextView) dialog.findViewById(R.id.alertTitle);
            if (alertTitle != null)
                alertTitle.setTypeface(MainActivity.fontLight);

            Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
            if (positiveButton != null)
                positiveButton.setTypeface(MainActivity.fontLight);

            Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
            if (negativeButton != null)
                negativeButton.setTypeface(MainActivity.fontLight);

            // Only a neutral button is set on the builder; button1 and button2 are styled if
            // present.
            Button neutralButton = (Button) dialog.findViewById(android.R.id.button3);
            if (neutralButton != null)
                neutralButton.setTypeface(MainActivity.fontLight);

            CardView card = (CardView) dialog.findViewById(R.id.card_item_downloads);
            ImageView preview = (ImageView) dialog.findViewById(R.id.img_profile_downloads);
            TextView username = (TextView) dialog.findViewById(R.id.txt_profile_post);
            TextView bio = (TextView) dialog.findViewById(R.id.txt_content_post);
            ImageView share = (ImageView) dialog.findViewById(R.id.img_share_post);
            ImageView copy = (ImageView) dialog.findViewById(R.id.img_copy_post);
            ImageView delete = (ImageView) dialog.findViewById(R.id.img_delete_post);

            if (card != null)
                card.setCardElevation(0);

            // Re-parses the bio from the stored page HTML rather than keeping it from
            // parseProfile.
            if (bio != null)
                bio.setText(extractBio(pageHtml));

            if (preview != null) {
                preview.setImageBitmap(profileBitmap);
                preview.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Opens the saved file in an image viewer. FLAG_ACTIVITY_NEW_TASK is needed
                    // when the context is not an activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(Environment.getExternalStorageDirectory().getPath()+"/InstaDownload/",fileName);
                    intent.setDataAndType(Uri.parse("file://" + file), "image/jpg");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                });
            }


            if (username != null)
                username.setText(extractUsername(pageHtml));

            if (bio != null)
                bio.setTypeface(MainActivity.fontLight);

            if (username != null)
                username.setTypeface(MainActivity.fontLight);

            if (share != null) {
                share.setOnClickListener(v -> {
                    // Shares the saved JPEG through a file URI placed in EXTRA_STREAM.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    File file = new File(Environment.getExternalStorageDirectory().getPath()+"/InstaDownload/",fileName);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    dialog.dismiss();

                });
            }

            if (copy != null) {
                copy.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text currently shown in the bio view.
                    ClipData clip = (bio != null) ? ClipData.newPlainText("Copied text", bio.getText().toString()) : null;
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "متن کپی شد", Toast.LENGTH_SHORT).show();
                });
            }

            if (delete != null) {
                delete.setOnClickListener(v -> {
                    // Deletes the Profiles row with the largest id.
                    MainActivity.activityHelper.getWritableDatabase().execSQL("DELETE FROM Profiles WHERE id =(SELECT MAX(id) FROM Profiles)");
                    dialog.dismiss();
                    Toast.makeText(context, "پست مورد نظر حذف شد", Toast.LENGTH_SHORT).show();
                });
            }

        }

    }

    /**
     * Entry point: sends a GET for profileUrl on a newly created request queue; the listeners
     * below handle success and failure.
     */
    public void fetchProfilePage() {

        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, this.profileUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // If encoding fails, b stays empty and pageHtml becomes an empty string,
                        // which makes parseProfile throw into the catch below.
                        byte[] b = new byte[0];
                        try {
                            // parseNetworkResponse below decodes the body as ISO-8859-1.
                            // Re-encoding with ISO-8859-1 maps each char back to one byte, and
                            // the bytes are then read as UTF-8 so non-Latin names and bios come
                            // out intact.
                            b = response.getBytes("ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            pageHtml = new String(b, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            // This catch covers only synchronous failures in parseProfile, such as
                            // a missing marker.
                            parseProfile(pageHtml);
                        } catch (Exception e){
                            Toast.makeText(context, "آدرس پروفایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String res = error.toString();
                // A NoConnectionError's string contains its class name, so connectivity failures
                // get the long network toast; timeouts and HTTP errors get the wrong-address
                // toast.
                if(res.contains("NoConnectionError")){
                    Toast.makeText(context, "اینترنت شما ضعیف یا وصل نمی باشد", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
                else {
                    Toast.makeText(context, "آدرس پروفایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }) {
            // ISO-8859-1 whatever charset the response names, so each char is one byte of the body
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Cache headers are still parsed, so Volley's normal caching applies to the
                // response.
                return Response.success(new String(response.data, Charset.forName("ISO-8859-1")), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        Volley.newRequestQueue(context).add(stringRequest);
    }
}
