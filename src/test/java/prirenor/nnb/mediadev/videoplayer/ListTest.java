/*
 * Robolectric tests that prepare three temporary video files through Start's helpers, launch the
 * app, and drive the list screen by clicks. They check the rows, dialogs, contextual action bar,
 * and the files left on disk and in MediaStore. setUp fixes the sizes, times and details so every
 * label is predictable. launch and the idle calls let posted work, such as fragment commits,
 * finish before each assertion.
 */
package prirenor.nnb.mediadev.videoplayer;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirenor.nnb.mediadev.videoplayer.player.FullscreenActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.DrawerActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.SplashActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.ViewFiles;
import prirenor.nnb.mediadev.videoplayer.views.model.MediaObject;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and DrawerActivity's list, with three videos in the MediaStore stand-in: c.mp4 the
 * oldest, then b.mp4 and a.mp4.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
    /**
     * Temporary folder holding the three files; the delete test lists it afterwards.
     */
    File dir;
    DrawerActivity activity;

    @Before
    public void setUp() throws IOException {
        // Start.setUpDevice runs before any file is created or inserted.
        Start.setUpDevice();
        dir = Files.createTempDirectory("videos").toFile();
        String[] names = {"c.mp4", "b.mp4", "a.mp4"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
                // Each file is 1024 times the last: c.mp4 is 1536 bytes, b.mp4 is 1536 << 10 =
                // 1572864, and a.mp4 is 1536 << 20 = 1610612736, still below Integer.MAX_VALUE.
                data.setLength(1536 << (10 * i));
            }
            // Each file is 1000000 ms newer than the one before, so c.mp4 is the oldest and leads
            // the list.
            file.setLastModified(1500000000000L + i * 1000000L);
            Start.insertVideo(file);
        }
        ContentValues details = new ContentValues();
        details.put(MediaStore.Video.Media.DURATION, 3725000);
        details.put(MediaStore.Video.Media.RESOLUTION, "1280x720");
        // A null selection updates every row. 3725000 ms is 1 h 2 min 5 s, which the properties
        // test expects as 01:02:05.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, details, null, null);
    }

    void launch() {
        activity = Start.launch();
        shadowOf(getMainLooper()).idle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.rc);
    }

    /** The name and size shown in each row. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only child views are read, so this lists the rows laid out, in screen order.
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i), R.id.name) + " " + text(list().getChildAt(i), R.id.size));
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    int background() {
        return ((ColorDrawable) activity.findViewById(R.id.rootlayout).getBackground()).getColor();
    }

    @Test
    public void splashOpensTheListWhenNoAdLoads() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 150 ms; by 250 ms SplashActivity has opened DrawerActivity and is
        // finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(DrawerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void listShowsMediaStoreVideosOldestFirst() {
        launch();
        // Sizes from setUp: 1536 bytes shows as 1.5 KB, 1572864 as 1.5 MB, and 1610612736 as
        // 1536.0 MB.
        assertEquals(Arrays.asList("c.mp4 1.5 KB", "b.mp4 1.5 MB", "a.mp4 1536.0 MB"), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.adbannerView).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.activityBackgroundLight), background());
    }

    @Test
    public void givenListIsShownInsteadOfMediaStore() {
        launch();
        ArrayList<MediaObject> given = new ArrayList<>();
        given.add(new MediaObject(9, "/sdcard/clip.mkv", 2048, 0, null));
        given.add(new MediaObject(8, "/sdcard/my.clips/clip", 1024, 0, null));
        Bundle arguments = new Bundle();
        // The data argument replaces the MediaStore query with these two objects, shown in the
        // given order.
        arguments.putParcelableArrayList("data", given);
        ViewFiles fragment = new ViewFiles();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("clip.mkv 2.0 KB", "clip 1.0 KB"), rows());
        list().getChildAt(1).performLongClick();
        activity.findViewById(R.id.action_info).performClick();
        // The second path's only dot is in a folder name, and the properties dialog shows an empty
        // extension for it.
        assertEquals("", text(ShadowDialog.getLatestDialog().findViewById(R.id.llroot), R.id.textView6));
    }

    @Test
    public void themeItemSwitchesTheListToDarkAndBack() {
        launch();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav);
        // performIdentifierAction reaches DrawerActivity.onNavigationItemSelected just as a drawer
        // tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_dark, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(nav.getMenu().findItem(R.id.nav_dark).isChecked());
        assertEquals(activity.getResources().getColor(R.color.activityBackgroundDark), background());
        nav.getMenu().performIdentifierAction(R.id.nav_dark, 0);
        shadowOf(getMainLooper()).idle();
        assertFalse(nav.getMenu().findItem(R.id.nav_dark).isChecked());
        assertEquals(activity.getResources().getColor(R.color.activityBackgroundLight), background());
    }

    String title() {
        return ((ActionBarContextView) activity.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    @Test
    public void longPressStartsMultiSelectAndTapsToggle() {
        launch();
        list().getChildAt(0).performLongClick();
        // The action mode title is the number of selected rows.
        assertEquals("1", title());
        list().getChildAt(2).performClick();
        assertEquals("2", title());
        // A tap during multi-select only toggles the selection and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        list().getChildAt(0).performClick();
        // Deselecting the last two rows ends action mode and hides its bar.
        list().getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.action_mode_bar).getVisibility());
        list().getChildAt(1).performClick();
        // Once out of multi-select, a tap opens the player again.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Selects the rows, long pressing the first, and clicks the action item. */
    void select(int id, int... rows) {
        launch();
        list().getChildAt(rows[0]).performLongClick();
        for (int i = 1; i < rows.length; i++)
            list().getChildAt(rows[i]).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void propertiesOfTheOneVideoLeftSelected() {
        // Rows 1, 2, 2: row 2 is toggled on and then off, leaving b.mp4 as the only selection.
        select(R.id.action_info, 1, 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.findViewById(R.id.llroot);
        assertEquals("b.mp4", text(root, R.id.textView));
        assertEquals(new File(dir, "b.mp4").getPath(), text(root, R.id.textView2));
        assertEquals("01:02:05", text(root, R.id.textView4));
        assertEquals(".mp4", text(root, R.id.textView6));
        assertEquals("1280x720", text(root, R.id.textView_res));
        assertEquals("1.5 MB", text(root, R.id.textView10));
    }

    @Test
    public void propertiesOfTwoVideosCountAndAddUp() {
        select(R.id.action_info, 0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // c.mp4 plus b.mp4 is 1536 + 1572864 = 1574400 bytes, shown as 1.5 MB.
        assertEquals("Contains \t2videos\nTotal Size \t1.5 MB", text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void deleteRemovesFilesRowsAndListEntries() {
        // Rows 0 and 2 select c.mp4 and a.mp4; the positive button below confirms the deletion.
        select(R.id.action_delete, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Successfully Deleted", text(done.getWindow().getDecorView(), android.R.id.message));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Only b.mp4 remains, in the list, in the folder, and in MediaStore, and action mode has
        // ended.
        assertEquals(Arrays.asList("b.mp4 1.5 MB"), rows());
        assertEquals(Arrays.asList("b.mp4"), Arrays.asList(dir.list()));
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.action_mode_bar).getVisibility());
    }
}
