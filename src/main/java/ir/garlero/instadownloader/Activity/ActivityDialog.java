/*
 * Shows a dialog-style screen built entirely from intent extras: a title, two content lines, a
 * button label, an image URL and a button target URI. Glide loads the image centre-cropped, the
 * button opens the target URI and the close icon finishes the screen. The fonts come from
 * MainActivity's static fields, which MainActivity fills in its own onCreate.
 */
package ir.garlero.instadownloader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.garlero.instadownloader.R;

public class ActivityDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        final TextView title = (TextView) findViewById(R.id.txt_title_dialog);
        final TextView content1 = (TextView) findViewById(R.id.txt_content1_dialog);
        final TextView content2 = (TextView) findViewById(R.id.txt_content2_dialog);
        final Button actionButton = (Button) findViewById(R.id.btn_dialog);
        final ImageView image = (ImageView) findViewById(R.id.img_dialog);
        ImageView iconClose = (ImageView) findViewById(R.id.icon_close);
        title.setTypeface(MainActivity.fontLight);
        content1.setTypeface(MainActivity.fontLight);
        content2.setTypeface(MainActivity.fontLight);
        actionButton.setTypeface(MainActivity.fontLight);
        // All six values are read by fixed keys: title, content1, content2, btn_text, img_link and
        // action.
        final Bundle extras = getIntent().getExtras();
        title.setText(extras.getString("title"));
        content1.setText(extras.getString("content1"));
        content2.setText(extras.getString("content2"));
        actionButton.setText(extras.getString("btn_text"));
        Glide.with(this).load(extras.getString("img_link")).centerCrop().into(image);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string is parsed only when the button is tapped, and any app that
                // handles the URI's scheme can open it; an http link, for example, goes to a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("action")));
                startActivity(intent);
            }
        });
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
