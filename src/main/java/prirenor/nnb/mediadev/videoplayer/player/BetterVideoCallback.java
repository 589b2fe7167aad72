/*
 * Callbacks a BetterVideoPlayer uses to report playback lifecycle events, buffering progress,
 * errors and the toggling of its on-screen controls; most methods receive the player that raised
 * the event.
 */
package prirenor.nnb.mediadev.videoplayer.player;

public interface BetterVideoCallback {
    public abstract void onStarted(BetterVideoPlayer player);

    public abstract void onPaused(BetterVideoPlayer player);

    public abstract void onPreparing(BetterVideoPlayer player);

    public abstract void onPrepared(BetterVideoPlayer player);

    public abstract void onBuffering(int percent);

    public abstract void onError(BetterVideoPlayer player, Exception e);

    public abstract void onCompletion(BetterVideoPlayer player);

    public abstract void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
