package ir.garlero.instadownloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Downloads holds the saved posts and Profiles the saved profile pictures;
 * both are keyed by an increasing id, by which the screens list and delete their rows.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "instadownloader.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_pic_link TEXT, profile_name TEXT, " +
                "image_link TEXT, image TEXT, content TEXT, type TEXT, post_link TEXT)");
        db.execSQL("CREATE TABLE Profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_link TEXT, profile_name TEXT, " +
                "profile TEXT, profile_bio TEXT, image_link TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
