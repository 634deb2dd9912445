/*
 * Runs as a sticky background service that watches the system clipboard and offers to download
 * copied Instagram links while MainActivity.powerOn is set. A handler on the main looper registers
 * the clipboard listener once onCreate has returned. Each matching clip opens a confirm dialog
 * with the system alert window type. Its yes button checks connectivity and then passes the link,
 * along with a spinner dialog, to PostDownloader or ProfileDownloader. onDestroy undoes the
 * registration and resets the stored power state.
 */
package ir.garlero.instadownloader.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.garlero.instadownloader.Activity.MainActivity;
import ir.garlero.instadownloader.PostDownloader;
import ir.garlero.instadownloader.ProfileDownloader;
import ir.garlero.instadownloader.R;

public class DownloadService extends Service {
    /**
     * Bound to the main looper, so the posted registration and every listener callback run on the
     * UI thread, where dialogs can be built.
     */
    public Handler handler;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that was added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when it is started.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());

        // The registration is queued rather than run inline, so it happens after onCreate returns;
        // onDestroy clears this queue in case it has not run yet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        // A static flag read on every clipboard change; while it is false, copied
                        // text is ignored but the listener stays registered.
                        if (MainActivity.powerOn) {


                            // getText is null when the clip holds no text or was cleared.
                            String url = String.valueOf(clipboardManager.getText());


                            if (url.startsWith("https://www.instagram.com/")) {

                                if (url.startsWith("https://www.instagram.com/p/")) {
                                    showConfirmDialog(url, "post");
                                } else {
                                    showConfirmDialog(url, "profile");
                                }
                            }


                        }
                    }
                });
            }
        });
    }

    /**
     * Any type other than "post" is handled as a profile, both in the message shown and in the
     * download chosen on yes.
     */
    private void showConfirmDialog(final String link, final String type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.mydialogtheme);
        builder.setTitle("اینستا دانلودر");

        if (type.equals("post")) {
            builder.setMessage("آیا مایل به دانلود این پست هستید ؟");
        } else {
            builder.setMessage("آیا مایل به دانلود این پروفایل هستید ؟");
        }

        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Connectivity is checked when the user taps yes, not when the clip changed, so a
                // network that drops while the dialog is open is caught here.
                if (isNetworkAvailable()) {

                    if (type.equals("post")) {
                        downloadPost(link);
                    } else {
                        downloadProfile(link);
                    }

                } else {

                    Toast.makeText(DownloadService.this, "اینترنت شما وصل نمی باشد", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The no button has an empty handler; the dialog just closes and the clip is dropped.
        builder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        AlertDialog alert = builder.create();
        // system alert window type so the dialog can be shown from the service
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();


        // These lookups come after show(), and each result is null-checked, so a dialog layout
        // without one of these views keeps its default font.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTypeface(MainActivity.fontLight);
        }

        TextView alertTitle = (TextView) alert.findViewById(R.id.alertTitle);
        if (alertTitle != null){
            alertTitle.setTypeface(MainActivity.fontLight);
        }

        Button b1 = (Button) alert.findViewById(android.R.id.button1);
        if (b1 != null)
        {
            b1.setTypeface(MainActivity.fontLight);
        }
        Button b2 = (Button) alert.findViewById(android.R.id.button2);
        if (b2 != null)
        {
            b2.setTypeface(MainActivity.fontLight);
        }
        Button b3 = (Button) alert.findViewById(android.R.id.button3);
        if (b3 != null)
        {
            b3.setTypeface(MainActivity.fontLight);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all (null) or when the active one reports that
        // it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void downloadProfile(String link) {

        dmax.dialog.SpotsDialog progressDialog = new dmax.dialog.SpotsDialog(this, "در حال دانلود ...");

        Window window = progressDialog.getWindow();

        // system alert window type so the dialog can be shown from the service
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);


        // The downloader receives the spinner and the "service" tag, and its fetch starts before
        // the spinner is shown.
        ProfileDownloader profileDownloader = new ProfileDownloader(this, link, progressDialog, "service");
        profileDownloader.fetchProfilePage();


        progressDialog.show();

        TextView progressDialogTitle = (TextView) progressDialog.findViewById(R.id.dmax_spots_title);
        if (progressDialogTitle != null) {
            progressDialogTitle.setTypeface(MainActivity.fontLight);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // runs again and re-registers the listener.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy(){
        // Cancels notification id 0 and stores power=off, so the saved flag no longer says the
        // watcher is on once the service is gone. The clipboard listener goes with it, or a
        // registration still waiting on the main looper.
        handler.removeCallbacksAndMessages(null);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        SharedPreferences.Editor editor = this.getSharedPreferences("power", Context.MODE_PRIVATE).edit();
        editor.putString("power","off");
        editor.apply();
        super.onDestroy();
    }

    /**
     * The views built here are never attached to a window; they only give PostDownloader targets
     * to fill. The "fromservice" tag differs from the "service" tag passed to ProfileDownloader.
     */
    private void downloadPost(String link) {

        CardView cardView = new CardView(this);
        ImageView profilePic = new ImageView(this);
        TextView profileName = new TextView(this);
        ImageView postImage = new ImageView(this);
        TextView contentText = new TextView(this);
        ImageView openButton = new ImageView(this);

        dmax.dialog.SpotsDialog progressDialog = new dmax.dialog.SpotsDialog(this, "در حال دانلود ...");

        Window window = progressDialog.getWindow();

        // system alert window type so the dialog can be shown from the service
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // The open button starts hidden before it is handed to PostDownloader.
        openButton.setVisibility(View.GONE);

        PostDownloader postDownloader = new PostDownloader(this, link, postImage, profilePic, profileName, contentText, cardView, progressDialog, openButton, "fromservice");
        postDownloader.fetchPost();


        progressDialog.show();

        TextView progressDialogTitle = (TextView) progressDialog.findViewById(R.id.dmax_spots_title);
        if (progressDialogTitle != null) {
            progressDialogTitle.setTypeface(MainActivity.fontLight);
        }

    }

}
