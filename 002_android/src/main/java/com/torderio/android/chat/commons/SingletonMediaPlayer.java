package com.torderio.android.chat.commons;

import android.app.Activity;
import android.media.MediaPlayer;

import com.torderio.android.chat.widget.ProgressPieView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one MediaPlayer for the whole process, so starting a clip first stops whatever is playing.
 * initMediaPlayer must be called with an Activity before playback, because the callbacks use that
 * context for the UI thread and resources.
 */
public class SingletonMediaPlayer {

    private static SingletonMediaPlayer defaultInstance;
    private MediaPlayer mediaPlayer;
    private Timer mTimer;
    private Activity context;

    /**
     * Created lazily on first use. The second null check inside the lock keeps two racing callers
     * from each creating an instance.
     */
    public static SingletonMediaPlayer getInstance() {
        if (defaultInstance == null) {
            synchronized (SingletonMediaPlayer.class) {
                if (defaultInstance == null) {
                    defaultInstance = new SingletonMediaPlayer();
                }
            }
        }
        return defaultInstance;
    }

    public SingletonMediaPlayer initMediaPlayer(Activity context) {
        this.context = context;
        return this;
    }

    public void startPlaying(String url, final ProgressPieView progressView) {
        // Only one clip plays at a time. The current player is stopped and released before a new
        // one is created.
        if(mediaPlayer != null) stopPlaying(progressView);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    final int duration = SingletonMediaPlayer.this.mediaPlayer.getDuration();
                    progressView.setMax(duration);
                    // Progress updates about 100 times per clip. For example, a 30000 ms clip
                    // refreshes every 300 ms. A clip under 100 ms, or of unknown length (-1),
                    // refreshes every millisecond, as the timer needs a positive period.
                    final int amoungToupdate = Math.max(duration / 100, 1);
                    mTimer = new Timer();
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so view updates are posted
                            // to the UI thread.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An update posted before stopPlaying cancelled the timer can
                                    // still run. This check keeps it from touching a released
                                    // player, or showing the next clip's position in this view.
                                    if (SingletonMediaPlayer.this.mediaPlayer != mediaPlayer)
                                        return;
                                    int mCurrentPosition = SingletonMediaPlayer.this.mediaPlayer.getCurrentPosition();
                                    // The progress value is kept within the max set from the
                                    // duration.
                                    if (mCurrentPosition <= duration) {
                                        progressView.setProgress(mCurrentPosition);
                                    }
                                }

                            });
                        }
                    }, 100, amoungToupdate);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    progressView.setContentDescription("stop");
                    progressView.setProgress(0);
                    progressView.setImageResource(context.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", context.getPackageName()));
                    stopPlaying(progressView);
                }
            });
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // The player is released and the field cleared on failure, so the next startPlaying
            // does not try to stop this unprepared player.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Requires a current player and a context set through initMediaPlayer. Otherwise it throws
     * NullPointerException.
     */
    public void stopPlaying(ProgressPieView progressView) {
        progressView.setProgress(0);
        progressView.setImageResource(context.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", context.getPackageName()));
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (mTimer != null)
            mTimer.cancel();
    }

}
