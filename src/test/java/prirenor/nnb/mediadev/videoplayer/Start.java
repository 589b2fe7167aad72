/*
 * Plays the device's part for the start test below and for PlayerTest. Within a test, setUpDevice
 * must run first; insertVideo then adds the rows the list will query, and only after that does
 * launch bring up SplashActivity and DrawerActivity. launch never lets an activity start another:
 * it reads the intent that Robolectric recorded and builds DrawerActivity from it by hand.
 */
package prirenor.nnb.mediadev.videoplayer;

import android.Manifest;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import prirenor.nnb.mediadev.videoplayer.views.activity.DrawerActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.SplashActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the device's part (MediaStore rows for the videos of -Dvideos=DIR, a media
 * player that takes them, granted storage permissions), launches SplashActivity, follows it to
 * DrawerActivity and prints the rows the list shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Registers the providers, lets every source play for a minute and grants storage. */
    public static void setUpDevice() {
        // PicassoProvider gives Picasso its context, which Picasso.get() needs.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Authority "media" is the one MediaStore URIs such as EXTERNAL_CONTENT_URI use, so the
        // app's queries and inserts reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every source, whatever its path or url, lasts 60000 ms and is prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Granted ahead of any activity, so that permission checks at startup pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Inserts the file's MediaStore row, dated by the file. */
    public static void insertVideo(File file) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Video.Media.SIZE, file.length());
        // MediaStore keeps dates in seconds, so lastModified's milliseconds are divided by 1000.
        row.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Launches SplashActivity and follows the activities it starts to DrawerActivity. */
    public static DrawerActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 250 ms lets whatever SplashActivity posts to start its successor run; that start is only
        // recorded.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        return Robolectric.buildActivity(DrawerActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    @Test
    public void start() {
        setUpDevice();
        File[] files = new File(System.getProperty("videos", ".")).listFiles();
        // Every plain file gets a row, whatever its type; subfolders are skipped.
        for (File file : files)
            if (file.isFile())
                insertVideo(file);
        RecyclerView list = (RecyclerView) launch().findViewById(R.id.rc);
        // Lets the list load and lay out; only rows laid out as children are printed, not every
        // item of the adapter.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + "  "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.size)).getText());
    }
}
