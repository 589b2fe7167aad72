/*
 * Plays one MediaPlayer source onto a TextureView surface and keeps the overlay controls, seek
 * bar, bottom progress bar and captions in step with it. setSource posts a prepare step, and a
 * start or pause asked for before onPrepared is held in mPlayRequest. onPrepared sizes the bars in
 * milliseconds, reports to the BetterVideoCallback and starts playback if asked. While playing,
 * mUpdateCounters reposts itself every 100 ms on mHandler and pushes the position to the labels,
 * bars, CaptionsView and progress callback. The BetterVideoCallback must be set before a source is
 * prepared or the controls toggle, because those paths call it directly.
 */
package prirenor.nnb.mediadev.videoplayer.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import prirenor.nnb.mediadev.videoplayer.R;
import prirenor.nnb.mediadev.videoplayer.subtitle.CaptionsView;

/**
 * A video view with its own controls: a toolbar frame on top, a controls frame at the bottom
 * (previous, play/pause, next, lock, seek bar and times), captions, and swipe gestures.
 */
public class BetterVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Package-visible, unlike the other views. setControlsVisible and ShowHalfControl switch it
     * together with mToolbarFrame.
     */
    View mControlsFrame;
    View mToolbarFrame;
    private Toolbar mToolbar;
    private CaptionsView mCaptionsView;
    private SeekBar mSeeker;
    private TextView mLabelPosition, mLabelDuration;
    private ImageButton mBtnPlayPause;
    private ProgressBar mBottomProgressBar;
    /**
     * One player for the whole life of the view. reset() reuses it between sources, and
     * onDetachedFromWindow releases it without creating another.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Null until the TextureView's texture is available, and null again after the texture is
     * destroyed. mPrepare hands whatever value it holds to the player.
     */
    private Surface mSurface;
    private Uri mSource;
    /**
     * mIsPrepared is true only from onPrepared until the next reset(). start, pause,
     * getCurrentPosition, seek bar drags and swipe seeks all check it before touching the player.
     */
    private boolean mIsPrepared, mAutoPlay, mHideControlsOnPlay, mControlsDisabled;
    /**
     * A start (true) or pause (false) asked for before the source was prepared; null for none.
     */
    private Boolean mPlayRequest;
    private BetterVideoCallback mCallback;
    private BetterVideoProgressCallback mProgressCallback;
    private final Handler mHandler = new Handler();
    /**
     * Set by enableSwipeGestures; swipes do nothing while it is null.
     */
    private Window mWindow;
    /**
     * Values captured at ACTION_DOWN. Every ACTION_MOVE computes its target from these plus the
     * total travel, not from the previous move, so steps do not add up.
     */
    private float mDownX, mDownY, mDownBrightness;
    private int mDownPosition, mDownVolume;
    /**
     * 0 until the touch moves past the slop, then 1 for a horizontal and 2 for a vertical swipe.
     */
    private int mSwipe;

    public BetterVideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bvp_include, this);
        mControlsFrame = findViewById(R.id.controlsFrame);
        mToolbarFrame = findViewById(R.id.toolbarFrame);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mCaptionsView = (CaptionsView) findViewById(R.id.subs);
        mSeeker = (SeekBar) findViewById(R.id.seeker);
        mLabelPosition = (TextView) findViewById(R.id.position);
        mLabelDuration = (TextView) findViewById(R.id.duration);
        mBottomProgressBar = (ProgressBar) findViewById(R.id.bottomProgressBar);
        mBtnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        mBtnPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPrepared && mPlayer.isPlaying())
                    pause();
                else
                    start();
            }
        });
        // This view listens to the seek bar, the TextureView and all four player events, so every
        // state change passes through the methods below.
        mSeeker.setOnSeekBarChangeListener(this);
        ((TextureView) findViewById(R.id.textureview)).setSurfaceTextureListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Prepares the source on a later turn of the main looper, so the callback and auto-play set
     * right after this call apply to it. A surface is attached whenever one is available.
     */
    public void setSource(Uri source)
    {
        mSource = source;
        // Clears any start or pause queued for an earlier source, so only requests made after this
        // call count in onPrepared.
        mPlayRequest = null;
        // Changing the source needs reset() first. setDataSource is only accepted by an idle
        // MediaPlayer; otherwise its IllegalStateException goes to onError.
        mHandler.post(mPrepare);
    }

    private final Runnable mPrepare = new Runnable() {
        @Override
        public void run() {
            mCallback.onPreparing(BetterVideoPlayer.this);
            try {
                // mSurface may still be null here. onSurfaceTextureAvailable attaches the surface
                // whenever it arrives, before or after prepare.
                mPlayer.setSurface(mSurface);
                mPlayer.setDataSource(getContext(), mSource);
                // Returns at once. onPrepared or onError follows later on this thread's looper.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                mCallback.onError(BetterVideoPlayer.this, e);
            }
        }
    };

    /**
     * Stops and clears the current source, ready for a new setSource.
     */
    public void reset()
    {
        // Removes a prepare that has not run yet and the counter loop, so neither touches the
        // player after it is reset.
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mUpdateCounters);
        // Cleared first, so that from here on start and pause queue requests instead of calling
        // the player.
        mIsPrepared = false;
        mPlayer.reset();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mIsPrepared = true;
        // Both bars count in milliseconds, the same units as seekTo and mUpdateCounters. For
        // example, a 3725000 ms file gives a max of 3725000 and a duration label built from 3725
        // seconds.
        mSeeker.setMax(mp.getDuration());
        mBottomProgressBar.setMax(mp.getDuration());
        mLabelDuration.setText(HelperMethods.secondsToDuration(mp.getDuration() / 1000));
        mUpdateCounters.run();
        mCallback.onPrepared(this);
        // An explicit request wins over auto-play. If mAutoPlay is true but pause() was called
        // before prepare, mPlayRequest is false and playback stays stopped. With no request,
        // mAutoPlay decides.
        if (mPlayRequest != null ? mPlayRequest : mAutoPlay)
            start();
    }

    public void start()
    {
        if (!mIsPrepared) {
            mPlayRequest = true;
            return;
        }
        mPlayer.start();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        // Hiding happens only while controls are enabled. setControlsVisible also reports the
        // change through onToggleControls.
        if (mHideControlsOnPlay && !mControlsDisabled)
            setControlsVisible(false);
        mCallback.onStarted(this);
        // isPlaying is now true, so this run reposts itself and starts the 100 ms loop.
        mUpdateCounters.run();
    }

    public void pause()
    {
        if (!mIsPrepared) {
            // Recorded so that an earlier start() or auto-play is cancelled when onPrepared runs.
            mPlayRequest = false;
            return;
        }
        // mUpdateCounters needs no explicit stop here: its next run sees isPlaying false and does
        // not repost.
        mPlayer.pause();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mCallback.onPaused(this);
    }

    public int getCurrentPosition()
    {
        return mIsPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Shows the position, seek bar and captions, and hands the progress on, every 100 ms while
     * playing.
     */
    private final Runnable mUpdateCounters = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps a single loop, even when start, onPrepared or
            // onCompletion call run while a copy is already posted.
            mHandler.removeCallbacks(this);
            // For example, at 65432 ms the label is built from 65 seconds, both bars get 65432,
            // and CaptionsView shows the caption spanning 65432.
            int position = mPlayer.getCurrentPosition();
            mLabelPosition.setText(HelperMethods.secondsToDuration(position / 1000));
            mSeeker.setProgress(position);
            mBottomProgressBar.setProgress(position);
            mCaptionsView.show(position);
            if (mProgressCallback != null)
                mProgressCallback.onVideoProgressUpdate(position, mPlayer.getDuration());
            if (mPlayer.isPlaying())
                mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Shows the final position once; with playback ended, the counter loop does not repost.
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mUpdateCounters.run();
        mCallback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        mCallback.onError(this, new Exception("Playback error " + what + " (" + extra + ")"));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        mCallback.onBuffering(percent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags seek. The setProgress calls in mUpdateCounters also reach this method,
        // with fromUser false, and must not seek.
        if (fromUser && mIsPrepared)
            mPlayer.seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        mSurface = new Surface(surfaceTexture);
        // Attaching here covers a texture that appears after mPrepare has already run with a null
        // surface.
        mPlayer.setSurface(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        // The player is detached before the Surface is released, so it never draws into a released
        // one. Returning true lets TextureView release the SurfaceTexture.
        mPlayer.setSurface(null);
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Drops every posted mPrepare and mUpdateCounters, so none of them runs against the
        // released player.
        mHandler.removeCallbacksAndMessages(null);
        mPlayer.release();
    }

    private void setControlsVisible(boolean visible)
    {
        // INVISIBLE keeps the layout unchanged. onTouchEvent reads mControlsFrame's visibility to
        // decide the next toggle.
        mControlsFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
        mToolbarFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
        mCallback.onToggleControls(this, visible);
    }

    /**
     * Shows the toolbar frame alone, as the lock does.
     */
    public void ShowHalfControl()
    {
        // Unlike setControlsVisible, this sends no onToggleControls. The next tap sees
        // mControlsFrame not VISIBLE and shows both frames.
        mControlsFrame.setVisibility(INVISIBLE);
        mToolbarFrame.setVisibility(VISIBLE);
    }

    public void enableControls()
    {
        mControlsDisabled = false;
    }

    /**
     * Taps and swipes then pass through to the views behind the player.
     */
    public void disableControls()
    {
        mControlsDisabled = true;
    }

    public void enableSwipeGestures(Window window)
    {
        mWindow = window;
    }

    /**
     * A tap shows or hides the controls. A horizontal swipe seeks in proportion to its length
     * across the view; a vertical one sets the brightness on the left half and the volume on the
     * right half.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the whole gesture, ACTION_DOWN included, to the views behind.
        if (mControlsDisabled)
            return false;
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // dx grows to the right and dy grows upward, both measured from the ACTION_DOWN point. The
        // values computed on ACTION_DOWN itself are not used.
        float dx = event.getX() - mDownX, dy = mDownY - event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mSwipe = 0;
                mDownPosition = getCurrentPosition();
                mDownVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A negative screenBrightness means the window follows the system setting. In that
                // case the system value, 0 to 255 with 128 as the fallback, is scaled to the 0 to
                // 1 range.
                mDownBrightness = mWindow == null ? 0 : mWindow.getAttributes().screenBrightness;
                if (mDownBrightness < 0)
                    mDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a window no swipe kind is ever chosen, so ACTION_UP treats every gesture
                // as a tap.
                if (mWindow == null)
                    break;
                // The direction is chosen once per gesture, when the touch first passes the slop,
                // and stays fixed even if the finger turns.
                if (mSwipe == 0 && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    mSwipe = Math.abs(dx) > Math.abs(dy) ? 1 : 2;
                if (mSwipe == 1 && mIsPrepared) {
                    int length = mPlayer.getDuration();
                    // For example, with width 1000 px and duration 600000 ms, moving 250 px right
                    // from a 100000 ms start gives 100000 + 150000 = 250000 ms. The result is
                    // clamped to 0 through the duration.
                    mPlayer.seekTo(Math.max(0, Math.min(length, mDownPosition + (int) (dx / getWidth() * length))));
                } else if (mSwipe == 2 && mDownX < getWidth() / 2) {
                    WindowManager.LayoutParams lp = mWindow.getAttributes();
                    // The half is chosen by where the touch went down. For example, with height
                    // 2000 px, moving 500 px up adds 0.25 to the starting brightness, and the
                    // result stays between 0.01 and 1.
                    lp.screenBrightness = Math.max(0.01f, Math.min(1f, mDownBrightness + dy / getHeight()));
                    mWindow.setAttributes(lp);
                } else if (mSwipe == 2) {
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // For example, with max 15 and 500 px up on a 2000 px view, round(3.75) = 4
                    // steps are added, clamped to 0 through max. Flags 0 show no system volume UI.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, mDownVolume + Math.round(dy / getHeight() * max))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that never passed the slop toggles the controls; a finished swipe
                // leaves them as they were.
                if (mSwipe == 0)
                    setControlsVisible(mControlsFrame.getVisibility() != VISIBLE);
                break;
        }
        // Consuming ACTION_DOWN is what lets the view receive the MOVE and UP events that follow.
        return true;
    }

    public Toolbar getToolbar()
    {
        return mToolbar;
    }

    public void setBottomProgressBarVisibility(boolean visible)
    {
        mBottomProgressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setHideControlsOnPlay(boolean hide)
    {
        mHideControlsOnPlay = hide;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        mAutoPlay = autoPlay;
    }

    public void setCallback(BetterVideoCallback callback)
    {
        mCallback = callback;
    }

    public void setProgressCallback(BetterVideoProgressCallback callback)
    {
        mProgressCallback = callback;
    }

    public void setCaptionLoadListener(CaptionsView.CaptionsViewLoadListener listener)
    {
        mCaptionsView.setCaptionsViewLoadListener(listener);
    }

    public void setCaptions(Uri source, CaptionsView.CMime mime)
    {
        // The file is read and parsed on the calling thread before this returns.
        mCaptionsView.setCaptionsSource(source, mime);
    }
}
