/*
 * Plays one video full screen in a BetterVideoPlayer, either a local file or a network stream, and
 * lets the user step through an album list passed in the launching intent. onCreate reads the
 * intent extras and sets the source. It wires the forward, back, lock, unlock, rotate and menu
 * buttons found inside the player's controls and toolbar frames. It also registers a callback that
 * shows a streaming spinner, closes on stream errors and advances on completion. The fields lock,
 * landscape and index are state shared by these listeners, and two Handlers run delayed work: one
 * hides the unlock button, the other applies immersive system UI flags in two steps.
 */
package prirenor.nnb.mediadev.videoplayer.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;

import prirenor.nnb.mediadev.videoplayer.R;
import prirenor.nnb.mediadev.videoplayer.subtitle.CaptionsView;

public class FullscreenActivity extends AppCompatActivity implements SurfaceHolder.Callback
{
    /**
     * AUTO_HIDE lets mDelayHideTouchListener restart the hide timer, AUTO_HIDE_DELAY_MILLIS is
     * that timer in ms, and UI_ANIMATION_DELAY is the gap between the two steps of hiding or
     * showing system UI.
     */
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * True while system UI counts as shown; toggle() reads it, hide() clears it and show() sets
     * it.
     */
    private boolean mVisible;
    float mVideoWidth;
    float mVideoHeight;
    private BetterVideoPlayer mBetterVideoPlayer;
    private String VideoName;
    private FrameLayout frameLayout;
    private SparseArray<PointF> mActivePointers;
    /**
     * Buttons looked up in onCreate inside the player's controls and toolbar frames; imrot flips
     * orientation or, while locked, unlocks.
     */
    ImageButton imforward,imbackward,imlock,imunlock,imrot;
    /**
     * True while the screen is locked: controls are disabled, and taps on the root frame only
     * bring back the unlock button.
     */
    boolean lock = false;
    private Handler mLockHideHandler;
    /**
     * Counts completion callbacks absorbed before auto-advance begins; see onCompletion.
     */
    int count=0;
    /**
     * Album paths from the "list" extra, or empty if that extra is absent; entries are used
     * through toString() as file paths.
     */
    ArrayList mAlbumFiles;
    SharedPreferences sp;
    /**
     * Position of the current video in mAlbumFiles, moved by the forward and back buttons and by
     * completion.
     */
    int index=0;

    @Override
    protected void onPause()
    {
        // Playback pauses whenever the activity leaves the foreground; onResume starts it again.
        mBetterVideoPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also follows the first onCreate, so this start and hide run at launch as well
        // as after returning.
        mBetterVideoPlayer.start();
        hide();
    }

    /**
     * Hides the unlock button; removeCallbacks drops any other pending post of this runnable, so
     * several taps that each queued a post lead to a single hide.
     */
    private Runnable mLockHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(imunlock!=null)
            {
                imunlock.setVisibility(View.GONE);
                mLockHideHandler.removeCallbacks(mLockHideRunnable);

            }
        }
    };
    private ProgressBar barStreaming;
    Toolbar toolbar;
    Toolbar toolbar2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        frameLayout = (FrameLayout) findViewById(R.id.rootFrame);
        barStreaming = (ProgressBar) findViewById(R.id.pbStream);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in locked mode: a tap shows the unlock button and schedules
                // mLockHideRunnable to hide it after 1500 ms; mLockHideHandler is assigned below,
                // before any click can arrive.
                if (lock) {
                    imunlock.setVisibility(View.VISIBLE);
                    if (imunlock.getVisibility() == View.VISIBLE)
                        mLockHideHandler.postDelayed(mLockHideRunnable, 1500);
                }
            }
        });
        mLockHideHandler=new Handler();
        Bundle b=getIntent().getExtras();
        // Missing extras default to a local file; only local paths are saved as the "recent"
        // preference, and commit() writes it synchronously.
        boolean isNetworkUrl=b.getBoolean("isNetworkStream",false);
        final String path=b.getString("path");
        if(!isNetworkUrl) {
            SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = s.edit();
            e.putString("recent",path);
            e.commit();
        }
        // An absent list becomes empty, so the navigation bounds checks below fail, the buttons do
        // nothing, and completion closes the activity.
        if(b.getParcelableArrayList("list")!=null)
            mAlbumFiles=b.getParcelableArrayList("list");
        else
            mAlbumFiles=new ArrayList<>();

        sp= PreferenceManager.getDefaultSharedPreferences(this);
        // Takes the text after the last slash, e.g. "/sdcard/Movies/a.mp4" gives "a.mp4"; a path
        // with no slash is kept whole because lastIndexOf returns -1.
        VideoName=path.substring(path.lastIndexOf("/")+1);
        mActivePointers=new SparseArray<>();
        mVisible = true;
        mBetterVideoPlayer = (BetterVideoPlayer)findViewById(R.id.bvp);

        // Network paths are parsed as a URI as given; local paths are wrapped as file URIs.
        if(isNetworkUrl)
            mBetterVideoPlayer.setSource(Uri.parse(path));
        else
            mBetterVideoPlayer.setSource(Uri.fromFile(new File(path)));

        mBetterVideoPlayer.getToolbar().setTitle(VideoName);
        mBetterVideoPlayer.setBottomProgressBarVisibility(false);
        // Finds the current path in the album; the last equal entry wins, and if none matches,
        // index stays 0.
        for(int x=0;x<mAlbumFiles.size();x++)
        {
            if(mAlbumFiles.get(x).equals(path))
                index=x;
        }
        imforward=(ImageButton)mBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton3);
        imforward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only while a later entry exists, e.g. with 3 entries index 1 moves to 2
                // and index 2 does nothing; the new path is recorded as "recent", the player is
                // reset before the new file source is set, and the toolbar takes the file name.
                if(index<(mAlbumFiles.size()-1)){
                    index++;
                    String newPath=mAlbumFiles.get(index).toString();
                    SharedPreferences s=PreferenceManager.getDefaultSharedPreferences(FullscreenActivity.this);
                    SharedPreferences.Editor e=s.edit();
                    e.putString("recent",newPath);
                    e.commit();
                    mBetterVideoPlayer.reset();
                    mBetterVideoPlayer.setSource(Uri.fromFile(new File(newPath)));
                    mBetterVideoPlayer.getToolbar().setTitle(mAlbumFiles.get(index).toString().substring(mAlbumFiles.get(index).toString().lastIndexOf("/")+1));
 }
            }
        });
        imlock=(ImageButton)mBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton4);
        imunlock=(ImageButton)mBetterVideoPlayer.mToolbarFrame.findViewById(R.id.imageButton5);
        imunlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlock: swaps back to the normal toolbar, restores the rotate button, and fades
                // the controls frame in from alpha 0 to 1; any running animation is cancelled
                // first so it cannot override the fade, and then controls are enabled again.
                toolbar2.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.INVISIBLE);
                lock=false;
                imrot.setVisibility(View.VISIBLE);
                imunlock.setVisibility(View.INVISIBLE);
                mBetterVideoPlayer.mControlsFrame.animate().cancel();
                mBetterVideoPlayer.mControlsFrame.setAlpha(0f);
                mBetterVideoPlayer.mControlsFrame.setVisibility(View.VISIBLE);
                mBetterVideoPlayer.mControlsFrame.animate().alpha(1).translationY(0).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
                mBetterVideoPlayer.enableControls();
            }
        });
        imlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lock: shows the alternate toolbar and the unlock button, hides rotate, shows the
                // player's reduced controls, disables controls, and schedules the unlock button to
                // hide after 1500 ms.
                toolbar2.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                lock=true;
                imunlock.setVisibility(View.VISIBLE);
                imrot.setVisibility(View.INVISIBLE);
                mBetterVideoPlayer.ShowHalfControl();
                mBetterVideoPlayer.disableControls();
                mLockHideHandler.postDelayed(mLockHideRunnable,1500);
            }
        });
        imbackward=(ImageButton)mBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton2);
        imbackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of forward, stepping down while index is above 0 and loading the earlier
                // entry as a local file.
                if(index>0){
                    index--;
                    String newPath=mAlbumFiles.get(index).toString();
                    SharedPreferences s=PreferenceManager.getDefaultSharedPreferences(FullscreenActivity.this);
                    SharedPreferences.Editor e=s.edit();
                    e.putString("recent",newPath);
                    e.commit();
                    mBetterVideoPlayer.reset();
                    mBetterVideoPlayer.setSource(Uri.fromFile(new File(newPath)));
                    mBetterVideoPlayer.getToolbar().setTitle(mAlbumFiles.get(index).toString().substring(mAlbumFiles.get(index).toString().lastIndexOf("/")+1));
}
            }
        });
        imrot=(ImageButton)mBetterVideoPlayer.mToolbarFrame.findViewById(R.id.fgh);
        imrot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked this unlocks the same way as imunlock and also sets the rotate
                // icon; otherwise it flips the requested orientation using the landscape flag.
                if(lock) {
                    toolbar2.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.INVISIBLE);
                    lock = false;
                    imrot.setImageResource(android.R.drawable.ic_menu_always_landscape_portrait);
                    mBetterVideoPlayer.mControlsFrame.animate().cancel();
                    mBetterVideoPlayer.mControlsFrame.setAlpha(0f);
                    mBetterVideoPlayer.mControlsFrame.setVisibility(View.VISIBLE);
                    mBetterVideoPlayer.mControlsFrame.animate().alpha(1).translationY(0).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
                    mBetterVideoPlayer.enableControls();
                }
                else if(landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    landscape=false;
                }
                else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    landscape=true;
                }
            }
        });

        mBetterVideoPlayer.setHideControlsOnPlay(true);
        mBetterVideoPlayer.setAutoPlay(true);
        mBetterVideoPlayer.enableSwipeGestures(getWindow());
        mBetterVideoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(BetterVideoPlayer player) {Log.i("yes","Started");}
            @Override
            public void onPaused(BetterVideoPlayer player) {}
            @Override
            public void onPreparing(BetterVideoPlayer player) {
                // The streaming spinner is shown while preparing and hidden once prepared, only
                // for network sources.
                if (isNetworkUrl) {
                    barStreaming.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                if (isNetworkUrl) {
                    barStreaming.setVisibility(View.GONE);
                }
            }
            @Override
            public void onBuffering(int percent) {}
            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                // Only network errors are reported: the message is shown, printing as "null" if
                // absent, and the activity closes; errors on a local file leave the activity as it
                // is.
                if (isNetworkUrl) {
                    Toast.makeText(FullscreenActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void onCompletion(BetterVideoPlayer player) {
                // The first completion callback only raises count from 0 to 1; from the second on,
                // playback moves to the next album entry as forward does, or the activity closes
                // at the end of the list.
                if(count<1)
                    count=count+1;
                else {
                    if (index < (mAlbumFiles.size() - 1)) {
                        index++;
                        String newPath = mAlbumFiles.get(index).toString();
                        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(FullscreenActivity.this);
                        SharedPreferences.Editor e = s.edit();
                        e.putString("recent", newPath);
                        e.commit();
                        mBetterVideoPlayer.reset();
                        mBetterVideoPlayer.setSource(Uri.fromFile(new File(newPath)));
                        mBetterVideoPlayer.getToolbar().setTitle(newPath.substring(newPath.lastIndexOf("/")+1));
                    }
                    else {
                        onBackPressed();
                    }
                }}

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {}
        });
        // Starts in landscape, matching landscape's initial true.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // toolbar is the one shown in locked mode and toolbar2 the normal one; lock, unlock and
        // rotate swap them, and these lookups complete before any click can run.
        toolbar= (Toolbar)mBetterVideoPlayer.mToolbarFrame.findViewById(R.id.toolbar1);
        toolbar2= (Toolbar)mBetterVideoPlayer.mToolbarFrame.findViewById(R.id.toolbar);

        mBetterVideoPlayer.getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        mBetterVideoPlayer.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The activity starts unlocked, so the locked-mode toolbar is hidden.
        toolbar.setVisibility(View.INVISIBLE);

        ImageButton im=(ImageButton)toolbar2.findViewById(R.id.ghj);
        im.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Opens the options popup, then reapplies the full immersive flags after
                // UI_ANIMATION_DELAY.
                showPopup(v);
                mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
            }
        });
    }

    /**
     * Shows the options menu styled through R.style.PopupMenu; the subtitle item is handled and
     * consumed, and any other item returns false.
     */
    public  void showPopup(View v)
    {
        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.setso, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId()) {
                    case R.id.menu_main_setting:
                        try
                        {
                            // Playback pauses while a single .srt file is picked from under /mnt;
                            // the caption listener restarts it after a load attempt.
                            mBetterVideoPlayer.pause();
                            DialogProperties properties=new DialogProperties();
                            properties.selection_mode=DialogConfigs.SINGLE_MODE;
                            properties.selection_type=DialogConfigs.FILE_SELECT;
                            properties.root=new File("/mnt");
                            properties.error_dir=new File("/mnt");
                            properties.offset=new File("/mnt");
                            properties.extensions=new String[]{".srt"};
                            FilePickerDialog dialog=new FilePickerDialog(FullscreenActivity.this,properties);
                            dialog.setTitle("Select a Subtitle");
                            dialog.setDialogSelectionListener(new DialogSelectionListener() {
                                @Override
                                public void onSelectedFilePaths(String[] files)
                                {
                                    if(files!=null)
                                    {
                                        // Only the first selected path is used; the listener is
                                        // set before setCaptions so that both success and failure
                                        // restart playback, and a failure is also shown as a
                                        // toast.
                                        String path=files[0];
                                    mBetterVideoPlayer.setCaptionLoadListener(new CaptionsView.CaptionsViewLoadListener() {
                                        @Override
                                        public void onCaptionLoadSuccess(@Nullable String path, int timedTextObjectSize) {
                                            mBetterVideoPlayer.start();
                                        }

                                        @Override
                                        public void onCaptionLoadFailed(Throwable error, @Nullable String path, int timedTextObjectSize) {
                                            mBetterVideoPlayer.start();
                                            Toast.makeText(FullscreenActivity.this, error.getMessage()+" path:"+path, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    mBetterVideoPlayer.setCaptions(Uri.parse(path), CaptionsView.CMime.SUBRIP);
                                }}
                            });
                            dialog.show();
                        }
                        catch(ActivityNotFoundException e)
                        {
                            Toast.makeText(FullscreenActivity.this, "Please install a File Manager.",Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Hides system UI 100 ms after creation, through mHideRunnable.
        delayedHide(100);
    }


    private void toggle()
    {
        // Flips between hide and show based on mVisible.
        if (mVisible)
            hide();
        else
            show();
    }

    private void hide()
    {
        // Hiding runs in two steps: the framework action bar is hidden if present, layout flags
        // are applied now, any pending show step is cancelled, and the full immersive flags follow
        // after UI_ANIMATION_DELAY (300 ms).
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
        mVisible = false;
        mBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show()
    {
        // setSystemUiVisibility replaces the flags, so this keeps only the layout flags and clears
        // the hide flags; the pending hide step is cancelled and the action bar is shown 300 ms
        // later.
        mBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mVisible = true;
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }


    /**
     * Shared by the hide, show and delayed-hide runnables; each caller cancels the opposing
     * pending step before posting its own.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mHidePart2Runnable = new Runnable()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Low profile, fullscreen and hidden navigation with immersive sticky: the system bars
            // return only briefly after an edge swipe.
            mBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by delayedHide to run hide() later.
            hide();
        }
    };

    private void delayedHide(int delayMillis)
    {
        // Cancelling first means repeated calls restart the timer instead of stacking several
        // hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

        private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch restarts the 3000 ms hide timer; returning false leaves the touch
            // unconsumed for other handlers.
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores the current playback position under "starttime" before the base class saves its
        // state.
        savedInstanceState.putInt("starttime",mBetterVideoPlayer.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Tracks the requested orientation for the rotate button; true matches the landscape request
     * in onCreate.
     */
    boolean landscape=true;
    @Override
    public void onBackPressed()
    {
        // Back press, the toolbar navigation icon and completion at the end of the list all only
        // finish the activity.
        finish();
    }

}
