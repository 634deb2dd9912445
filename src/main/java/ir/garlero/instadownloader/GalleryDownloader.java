package ir.garlero.instadownloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import ir.garlero.instadownloader.downloads.DownloadsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Saves a post's video under InstaDownload on external storage; constructing it starts the
 * download. The bytes are fetched and written off the main thread, then the rest runs on the main
 * thread: the dialog that the caller left open is dismissed and the file is announced to the media
 * scanner. When DownloadsAdapter has stored type "again" under "downloadagain", the file keeps the
 * saved record's name; otherwise it is named from the post page, and the post is shown as
 * PostDownloader shows a picture.
 */
public class GalleryDownloader {

    private Context context;
    private boolean again;
    private File file;

    public GalleryDownloader(Context context, final String videoUrl) {
        this.context = context;
        SharedPreferences downloadAgain = context.getSharedPreferences("downloadagain", Context.MODE_PRIVATE);
        again = downloadAgain.getString("type", "").equals("again");
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaDownload/");
        if (!directory.exists()) {
            directory.mkdir();
        }
        if (again) {
            file = new File(directory, downloadAgain.getString("name", ""));
            // Cleared at once, so that the next post download is not taken for a download again.
            downloadAgain.edit().putString("type", "").apply();
        } else {
            file = new File(directory, PostDownloader.extractVideoFileName());
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = saveVideo(videoUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinished(saved);
                    }
                });
            }
        }).start();
    }

    private boolean saveVideo(String videoUrl) {
        try (InputStream in = new URL(videoUrl).openStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file would pass for a saved video.
            file.delete();
            return false;
        }
    }

    private void onFinished(boolean saved) {
        SpotsDialog dialog = again ? DownloadsAdapter.downloadDialog : PostDownloader.progressDialog;
        dialog.dismiss();
        if (!saved) {
            Toast.makeText(context, "آدرس فایل مورد نظر اشتباه می باشد", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!again) {
            PostDownloader.previewCard.setVisibility(View.VISIBLE);
            if (PostDownloader.source.equals("fromservice"))
                PostDownloader.showPreviewDialog();
        }
        // As for pictures, the media scanner is told unless save_gallery is false.
        if (context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("save_gallery", true)) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(mediaScanIntent);
        }
    }
}
