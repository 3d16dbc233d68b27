// Stands in for VideoView of the MediaPlayer-Extended library (net.protyposis.android.mediaplayer),
// which no Maven repository serves. It plays through android.widget.VideoView and its
// android.media.MediaPlayer.
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * An android.widget.VideoView with a playback speed, an exact seek mode and a seek callback.
 */
public class VideoView extends android.widget.VideoView {

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private MediaPlayer.OnSeekListener mOnSeekListener;
    private float mPlaybackSpeed = 1f;

    /**
     * The platform player while it is prepared, else null. Volatile because timer threads read
     * the position through it.
     */
    private volatile android.media.MediaPlayer mPlayer;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                mPlayer = mp;
                mp.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(android.media.MediaPlayer mp) {
                        if (mOnSeekListener != null) {
                            mOnSeekListener.onSeek(mMediaPlayer);
                        }
                    }
                });
            }
        });
        // Returning false keeps the platform's error dialog.
        setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                mPlayer = null;
                return false;
            }
        });
        // The platform view releases its player when the surface goes (the activity leaves the
        // screen) and prepares a new one when it comes back.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mPlayer = null;
            }
        });
    }

    public void setVideoSource(MediaSource source) {
        mPlayer = null;
        setVideoURI(source.getUri());
    }

    /**
     * Takes effect from the next start(). Speeds need Android 6.0; older versions play at normal
     * speed.
     */
    public void setPlaybackSpeed(float speed) {
        mPlaybackSpeed = speed;
    }

    public void setOnSeekListener(MediaPlayer.OnSeekListener listener) {
        mOnSeekListener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * The speed is given after starting, because a non-zero speed given to a paused player
     * starts it.
     */
    @Override
    public void start() {
        super.start();
        android.media.MediaPlayer player = mPlayer;
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(mPlaybackSpeed));
        }
    }

    /**
     * In SeekMode.EXACT on Android 8.0 and later a prepared player seeks to the closest frame;
     * otherwise the platform view seeks (to the sync frame before, or once prepared).
     */
    @Override
    public void seekTo(int msec) {
        android.media.MediaPlayer player = mPlayer;
        if (player != null && mMediaPlayer.getSeekMode() == MediaPlayer.SeekMode.EXACT
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(msec, android.media.MediaPlayer.SEEK_CLOSEST);
        } else {
            super.seekTo(msec);
        }
    }

    /**
     * Called from timer threads too, so it reads only the player, never the views. Without a
     * prepared player the platform view answers (0 until prepared); a player released meanwhile
     * on the main thread counts as position 0.
     */
    @Override
    public int getCurrentPosition() {
        android.media.MediaPlayer player = mPlayer;
        if (player == null) {
            return super.getCurrentPosition();
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
