// Stands in for MediaPlayer of the MediaPlayer-Extended library (net.protyposis.android.mediaplayer),
// which no Maven repository serves. VideoView plays with android.media.MediaPlayer; this class only
// carries the seek mode and the seek callback type.
package net.protyposis.android.mediaplayer;

/**
 * What VideoView.getMediaPlayer returns. The seek mode set here is read by VideoView.seekTo.
 */
public class MediaPlayer {

    public interface OnSeekListener {
        void onSeek(MediaPlayer mp);
    }

    public enum SeekMode {
        /**
         * Lands on the requested time instead of a sync frame before it.
         */
        EXACT
    }

    /**
     * Null until set: seeks then go to the sync frame before the requested time, as
     * android.media.MediaPlayer.seekTo(int) does.
     */
    private SeekMode mSeekMode;

    MediaPlayer() {
    }

    public void setSeekMode(SeekMode seekMode) {
        mSeekMode = seekMode;
    }

    SeekMode getSeekMode() {
        return mSeekMode;
    }
}
