/*
 * Receives the current playback position and total duration, both in milliseconds.
 */
package prirenor.nnb.mediadev.videoplayer.player;

public interface BetterVideoProgressCallback {

    public void onVideoProgressUpdate(int currentTimeMills, int totalTimeMills);

}
