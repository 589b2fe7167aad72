/*
 * Drives the player screen under Robolectric by moving the main looper's clock forward, so
 * ShadowMediaPlayer's playback, posted hides and completions happen in virtual time. Each test
 * calls play first, which starts FullscreenActivity with an intent holding one path and the whole
 * list. play fills the shared fields controller, activity and player, and the helpers view, title
 * and touch read those fields, so they work only after play. setUp prepares the fake device
 * through Start and creates three empty files, which the media info provider turns into one-minute
 * videos. Subtitle and stream tests reach the file picker and the stream dialog through the popups
 * and dialogs Robolectric records.
 */
package prirenor.nnb.mediadev.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import prirenor.nnb.mediadev.videoplayer.player.BetterVideoPlayer;
import prirenor.nnb.mediadev.videoplayer.player.FullscreenActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.DrawerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FullscreenActivity and its BetterVideoPlayer, started as the list starts them, with a list of
 * three one-minute videos.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Temporary folder holding the three videos and any subtitle file written by srt.
     */
    File dir;
    /**
     * Paths of a.mp4, b.mp4 and c.mp4 in that order, so index 1 is b.mp4, the middle item.
     */
    ArrayList<String> paths = new ArrayList<>();
    /**
     * Set by play, like activity and player below, and null until then.
     */
    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;
    BetterVideoPlayer player;

    @Before
    public void setUp() throws IOException {
        // Must come before any activity is built: it registers the providers, the one-minute media
        // info and the storage grants the app needs at startup.
        Start.setUpDevice();
        dir = Files.createTempDirectory("videos").toFile();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            File file = new File(dir, name);
            // The files stay empty because ShadowMediaPlayer takes each source's length from the
            // provider set in setUpDevice, not from the bytes.
            file.createNewFile();
            paths.add(file.getPath());
        }
    }

    static void idle(long millis) {
        // Runs the main-looper tasks due within the given milliseconds and moves the clock on,
        // which is also what advances ShadowMediaPlayer's position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void play(Intent intent) {
        // setup() goes through create, start, resume and making the window visible, so the view
        // tree exists before the player is looked up.
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        activity = controller.get();
        player = (BetterVideoPlayer) activity.findViewById(R.id.bvp);
    }

    void play(int index) {
        play(new Intent().putExtra("path", paths.get(index)).putStringArrayListExtra("list", paths));
        // 200 ms covers the 100 ms preparation delay from setUpDevice, so the source is prepared
        // and playing when the test goes on, at a position of about 100 ms.
        idle(200);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String title() {
        // The tests compare this against bare file names such as b.mp4, not full paths.
        return player.getToolbar().getTitle().toString();
    }

    /** Presses at the first point, moves through the others and lifts at the last. */
    void touch(View view, float... xy) {
        // All events share the down time now, and their event times grow with the array index so
        // the moves and the up stay in order.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // For touch(v, x0, y0, x1, y1, x2, y2) this sends moves to (x1, y1) and (x2, y2), then the
        // up at (x2, y2); with a single pair there are no moves, which makes a tap.
        for (int i = 2; i < xy.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        // Lets handlers posted by the gesture, such as showing the controls, run before the caller
        // asserts.
        idle(10);
    }

    @Test
    public void tapOnRowPlaysItAndATapBringsTheControlsBack() {
        // Puts the three rows in the MediaStore before the list is launched.
        for (String path : paths)
            Start.insertVideo(new File(path));
        DrawerActivity drawer = Start.launch();
        // Lets the list load and lay out, so its children exist to be clicked.
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) drawer.findViewById(R.id.rc)).getChildAt(1).performClick();
        // Robolectric only records the started intent, so play builds the player from it by hand.
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(paths, intent.getStringArrayListExtra("list"));

        play(intent);
        // 200 ms from play plus 2200 ms is 2400 ms; minus the 100 ms preparation that leaves about
        // 2300 ms of playback, which shows as 00:00:02.
        idle(2200);
        assertEquals("b.mp4", title());
        assertEquals(paths.get(1), PreferenceManager.getDefaultSharedPreferences(activity).getString("recent", null));
        assertTrue(player.getCurrentPosition() >= 2000);
        assertEquals("00:00:02", ((TextView) view(R.id.position)).getText().toString());
        assertEquals("00:01:00", ((TextView) view(R.id.duration)).getText().toString());
        // The controls are hidden by this time; a single tap at (100, 100) brings back both the
        // controls frame and the toolbar frame.
        assertEquals(View.INVISIBLE, view(R.id.controlsFrame).getVisibility());
        touch(player, 100, 100);
        assertEquals(View.VISIBLE, view(R.id.controlsFrame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toolbarFrame).getVisibility());
    }

    @Test
    public void leavingPausesAndComingBackResumes() {
        play(0);
        // Once paused, the position must stay put through the next second of clock time.
        controller.pause();
        int position = player.getCurrentPosition();
        idle(1000);
        assertEquals(position, player.getCurrentPosition());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state holds the paused position under "starttime".
        assertEquals(position, state.getInt("starttime"));
        controller.resume();
        idle(1000);
        // Resuming restarts playback, so a further second adds at least 1000 ms.
        assertTrue(player.getCurrentPosition() >= position + 1000);
    }

    @Test
    public void progressCallbackGetsPositionAndLength() {
        play(0);
        // An array lets the lambda store both values where the test can read them.
        final int[] last = new int[2];
        player.setProgressCallback((position, length) -> { last[0] = position; last[1] = length; });
        idle(1000);
        assertTrue(last[0] >= 1000);
        // 60000 is the length every source reports in setUpDevice.
        assertEquals(60000, last[1]);
    }

    @Test
    public void previousAndNextWalkTheListAndStopAtItsEnds() {
        play(0);
        // At the first item, imageButton2 (previous) keeps a.mp4.
        view(R.id.imageButton2).performClick();
        assertEquals("a.mp4", title());
        // imageButton3 (next) three times gives b.mp4, c.mp4 and then c.mp4 again, because next at
        // the last item stays put; each step idles 1000 ms so the new item is playing.
        for (String name : new String[]{"b.mp4", "c.mp4", "c.mp4"}) {
            view(R.id.imageButton3).performClick();
            idle(1000);
            assertEquals(name, title());
            assertTrue(player.getCurrentPosition() > 0);
        }
        // The "recent" preference follows the item that is playing.
        assertEquals(paths.get(2), PreferenceManager.getDefaultSharedPreferences(activity).getString("recent", null));
        view(R.id.imageButton2).performClick();
        idle(1000);
        assertEquals("b.mp4", title());
    }

    @Test
    public void secondCompletionAdvancesAndTheLastCloses() {
        play(1);
        // 61000 ms passes b.mp4's 60000 ms length, yet the title stays b.mp4: the first completion
        // does not move on.
        idle(61000);
        assertEquals("b.mp4", title());
        // Play/pause starts the finished item again, and after another 61000 ms the expected title
        // is c.mp4.
        view(R.id.btnPlayPause).performClick();
        idle(61000);
        assertEquals("c.mp4", title());
        assertFalse(activity.isFinishing());
        // After another 61000 ms c.mp4, the last item, has played through, and the activity is
        // expected to be finishing.
        idle(61000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockLeavesOnlyTheUnlockButton() {
        play(0);
        // imageButton4 locks the screen: the controls and the main toolbar hide, and toolbar1
        // shows in their place.
        view(R.id.imageButton4).performClick();
        assertEquals(View.INVISIBLE, view(R.id.controlsFrame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toolbar1).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.toolbar).getVisibility());
        // The unlock button imageButton5 is gone after 1600 ms; a tap on rootFrame shows it again
        // without the controls, and it goes after another 1600 ms.
        idle(1600);
        assertEquals(View.GONE, view(R.id.imageButton5).getVisibility());
        touch(view(R.id.rootFrame), 100, 300);
        assertEquals(View.VISIBLE, view(R.id.imageButton5).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.controlsFrame).getVisibility());
        idle(1600);
        assertEquals(View.GONE, view(R.id.imageButton5).getVisibility());

        // imageButton5 unlocks and brings back the controls and toolbar; a tap on the player then
        // hides the controls again.
        view(R.id.imageButton5).performClick();
        assertEquals(View.VISIBLE, view(R.id.controlsFrame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
        touch(player, 100, 300);
        assertEquals(View.INVISIBLE, view(R.id.controlsFrame).getVisibility());
    }

    @Test
    public void rotateFlipsOrientationWhilePlaying() {
        play(0);
        // The player starts in landscape, and each click on fgh switches the requested
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        view(R.id.fgh).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Robolectric recreates the activity on a configuration change unless its manifest entry
        // handles the change, so assertSame requires FullscreenActivity to keep its instance and
        // its playback.
        controller.configurationChange(portrait);
        assertSame(activity, controller.get());
        view(R.id.fgh).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // After the change and the second switch, playback still advances by at least a second per
        // second.
        int position = player.getCurrentPosition();
        idle(1000);
        assertTrue(player.getCurrentPosition() >= position + 1000);
    }

    @Test
    public void swipesSeekAndSetBrightnessAndVolume() {
        play(0);
        float w = player.getWidth(), h = player.getHeight();
        // A swipe rightward over half the player's width, through the middle, is expected to seek
        // to 30000 ms or later, half of the 60000 ms length; swiping back the same distance brings
        // it below that.
        touch(player, w / 4, h / 2, w / 2, h / 2, 3 * w / 4, h / 2);
        assertTrue(player.getCurrentPosition() >= 30000);
        touch(player, 3 * w / 4, h / 2, w / 4, h / 2);
        assertTrue(player.getCurrentPosition() < 30000);

        // An upward swipe over half the height on the left quarter sets the window brightness,
        // expected to be 0.5 + 128/255, about 1.002, within 0.01.
        touch(player, w / 4, 3 * h / 4, w / 4, h / 2, w / 4, h / 4);
        assertEquals(0.5f + 128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to zero first, so the same upward swipe on the right is expected to reach
        // half the maximum, within one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        touch(player, 3 * w / 4, 3 * h / 4, 3 * w / 4, h / 2, 3 * w / 4, h / 4);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        // None of these swipes shows the controls.
        assertEquals(View.INVISIBLE, view(R.id.controlsFrame).getVisibility());
    }

    /** Opens the settings popup, picks its item and answers the file picker with the file. */
    void pickSubtitles(File file) {
        view(R.id.ghj).performClick();
        // The content view of the latest popup is taken as the menu, and its item 0 opens the file
        // picker.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        // Reads the field named callbacks from the latest dialog by reflection and hands it the
        // path, as a user's pick would.
        DialogSelectionListener picker = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "callbacks");
        picker.onSelectedFilePaths(new String[]{file.getPath()});
    }

    File srt(String text) throws IOException {
        // The name is always a.srt, so each call overwrites the file written before.
        File file = new File(dir, "a.srt");
        // try-with-resources closes the writer, so the text is flushed to disk before the path is
        // returned.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void subtitlesShowInStepWithPlayback() throws IOException {
        play(0);
        // The two cues run from 1.0 to 2.5 s and from 4.0 to 5.0 s; the first block ends its lines
        // with \n and the second with \r\n, so both endings must be read, and the second cue's two
        // lines come back joined by \n.
        pickSubtitles(srt("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\r\n00:00:04,000 --> 00:00:05,000\r\nTwo\r\nlines\r\n"));
        TextView captions = (TextView) view(R.id.subs);
        // Playback is at about 100 ms after play, so about 1100 ms here, inside the first cue;
        // then about 3100 ms, between the cues; then about 4100 ms, inside the second.
        idle(1000);
        assertEquals("Hello", captions.getText().toString());
        idle(2000);
        assertEquals("", captions.getText().toString());
        idle(1000);
        assertEquals("Two\nlines", captions.getText().toString());
    }

    @Test
    public void unreadableOrMalformedSubtitlesReportAFailure() throws IOException {
        play(0);
        File missing = new File(dir, "missing.srt");
        pickSubtitles(missing);
        // A file that cannot be read gives a toast ending in " path:" and the path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" path:" + missing.getPath()));
        // The second block's times have no milliseconds, so parsing is expected to fail with a
        // toast starting "Not a SubRip block".
        File bad = srt("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:04 --> 00:00:05\nTwo\n");
        pickSubtitles(bad);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a SubRip block"));
        // Neither failure stops playback.
        int position = player.getCurrentPosition();
        idle(1000);
        assertTrue(player.getCurrentPosition() >= position + 1000);
    }

    /** Opens the url through DrawerActivity's "Network stream" dialog. */
    void stream(String url) {
        DrawerActivity drawer = Start.launch();
        ((NavigationView) drawer.findViewById(R.id.nav)).getMenu().performIdentifierAction(R.id.nav_stream, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so that the started intent is recorded before play
        // reads it.
        shadowOf(getMainLooper()).idle();
        play(shadowOf(drawer).getNextStartedActivity());
    }

    @Test
    public void streamShowsTheSpinnerUntilPrepared() {
        stream("http://localhost/live.mp4");
        // Straight after setup the stream is not prepared yet, so the spinner shows; 200 ms covers
        // the 100 ms preparation, after which it is gone.
        assertEquals(View.VISIBLE, view(R.id.pbStream).getVisibility());
        idle(200);
        assertEquals(View.GONE, view(R.id.pbStream).getVisibility());
        // The title is the url's last path segment.
        assertEquals("live.mp4", title());
    }

    @Test
    public void failingStreamToastsAndCloses() {
        String url = "http://localhost/gone.mp4";
        // ShadowMediaPlayer throws this exception when the player sets this url as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Stream unreachable"));
        stream(url);
        // The exception's message becomes the toast, and the activity closes.
        assertEquals("Stream unreachable", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
