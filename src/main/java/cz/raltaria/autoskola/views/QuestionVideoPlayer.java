/*
 * Wraps a VideoView in a compound layout that plays the video file named by a question, with a
 * preview image, a play/pause/repeat button, a full-screen button and a read-only seek bar with
 * elapsed/total time text. setQuestionAndPlay must be called after construction; it resets state,
 * sets the video path and registers prepared and completion listeners, and most controls do
 * nothing until the prepared callback sets isVideoPrepared. Starting playback creates a Timer that
 * refreshes the seek bar and time text every 500 ms on the UI thread, and pausing, stopping or
 * detaching the view cancels it. Full-screen presses and the end of playback are reported to the
 * host through StateListener.
 */
package cz.raltaria.autoskola.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.Timer;
import java.util.TimerTask;

public class QuestionVideoPlayer extends RelativeLayout {

    /**
     * Callbacks to the host: onFullScreenPressed fires on a full-screen button click,
     * onFullVideoPlayed when playback reaches its end.
     */
    public interface StateListener {
        void onFullScreenPressed();
        void onFullVideoPlayed();
    }

    // Data
    private Question question = null;

    // Listener
    private StateListener stateListener = null;

    // UI
    private ImageView videoImage = null;
    private VideoView videoView = null;
    private LinearLayout controls = null;
    private RelativeLayout buttonPlayPause = null;
    private RelativeLayout buttonFullNormal = null;
    private ImageView buttonPlayPauseImage = null;
    private ImageView buttonFullNormalImage = null;
    private TextView seekText = null;
    private SeekBar seekBar = null;

    // Vlastní logika
    private boolean isInitialized = false;
    /**
     * Set true only in the prepared callback and reset to false by setData; it gates play/pause,
     * position, duration and the seek display.
     */
    private boolean isVideoPrepared = false;
    /**
     * Mirrors the visibility of the controls so hideControls and showControls return early when
     * already in the requested state.
     */
    private boolean isControlsVisible = false;
    private boolean isFullVideoPlayed = false;
    /**
     * While true and the video is not playing, the play button shows the repeat icon; starting
     * playback clears it.
     */
    private boolean isDisplayedRepeat = false;

    // Seek
    private Timer seekTimer = null;

    // Seek
    private int videoDuration = 0; //duration in ms
    /**
     * One-shot flag: set by setData and cleared after the first prepared callback refreshes the
     * seek display.
     */
    private boolean enableSetSeekOnPrepared = false;

    public QuestionVideoPlayer(Context context) {
        super(context);
        init();
    }

    public QuestionVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * startPositionMs is passed unchanged as the start position to VideoView.seekTo, which takes
     * milliseconds.
     */
    public void setQuestionAndPlay(Question question, int startPositionMs, boolean autoStart) {
        this.question = question;
        setData(startPositionMs, autoStart);
    }

    /**
     * Vrací aktuální pozici v ms nebo 0, pokud video nebylo připraveno
     */
    public int getCurrentPosition() {
        // Returns 0 until the prepared callback has run, so callers never query the VideoView
        // position before the video is ready.
        if (isVideoPrepared) {
            return videoView.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Vrací, jaky je celkový čas v ms
     */
    public int getDuration() {
        if (isVideoPrepared) {
            return videoDuration;
        } else {
            return 0;
        }
    }

    /**
     * Spuští přehrávání, jestliže není aktuálně puštěno ;-)
     */
    public void play() {
        if (videoView == null) {
            return;
        }
        // Only toggles when not playing, so play() never pauses; onPlayPauseClicked still ignores
        // the call until the video is prepared.
        if (!videoView.isPlaying()) {
            onPlayPauseClicked();
        }
    }

    /**
     * Pozastaví videoView.
     * @return vrací aktuální pozici(int) nebo (-1) v případě, že videoView chybí.
     */
    public int pauseVideo() {

        if (videoView == null) {
            return -1;
        }

        // Pausing also cancels the seek timer so the seek bar stops refreshing; the position is
        // returned whether or not a pause happened.
        if (videoView.isPlaying()) {
            videoView.pause();
            removeSeekTimer();
            updatePausePlayImage();
        }
        return videoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        if (videoView == null) {
            return false;
        } else {
            return videoView.isPlaying();
        }
    }

    public void stopPlayback() {
        if (videoView == null) {
            return;
        }

        // Acts only on a playing video; for a paused one the call does nothing.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            removeSeekTimer();
            updatePausePlayImage();
        }
    }

    public void setFullVideoPlayed() {
        isFullVideoPlayed = true;
        setRepeatImageToPlayButton();
    }

    public void setVideoPhoto(long timeMs) {
        // question must be set before this call, since its file name builds the path.
        String path = Folders.getSingleVideoPath() + "/" + question.zadaniFile;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // getFrameAtTime takes microseconds, so ms are multiplied by 1000 and 1 ms is subtracted:
        // timeMs 2000 gives 1,999,000 µs, and OPTION_CLOSEST takes the frame nearest that time for
        // the preview image.
        Bitmap bmp = retriever.getFrameAtTime(timeMs * 1000 - 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        try {
            // A failed release is only printed, so the frame already fetched is still shown.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoImage.setImageBitmap(bmp);
        videoImage.setVisibility(VISIBLE);
    }

    public void seekVideo(int seekTime) {
        videoView.seekTo(seekTime);
        // Updates the seek bar and text right away to the requested time instead of waiting for
        // the next timer tick.
        setSeekAll("seekVideo", seekTime);
    }

    public void setRepeatImageToPlayButton() {
        isDisplayedRepeat = true;
        buttonPlayPauseImage.setImageResource(R.drawable.icon_repeat_white);
    }

    public void setMinimizeToFullScreenButton() {
        buttonFullNormalImage.setImageResource(R.drawable.icon_minimize);
    }

    /**
     * Refreshes the seek UI from the current VideoView position; before preparation it clears the
     * text and zeroes the bar. Exceptions are caught and printed, so callers such as the timer
     * never see them.
     */
    public void setSeekAll(String msg) {
        try {
            if (isVideoPrepared) {
                setSeekAll(msg, videoView.getCurrentPosition());
            } else {
                seekText.setText("");
                seekBar.setProgress(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSeekAll(String msg, int seekTime) {
        setSeekText(seekTime);
        setSeekBar(msg, seekTime);
    }

    // Private methods...

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the seek timer so it stops posting UI updates once the view is detached.
        removeSeekTimer();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_question_video_player, this, true);
        this.videoImage = findViewById(R.id.videoImage);
        this.videoView = findViewById(R.id.videoView);
        this.controls = findViewById(R.id.controls);
        this.buttonPlayPause = findViewById(R.id.buttonPlayPause);
        this.buttonFullNormal = findViewById(R.id.buttonFullNormal);
        this.buttonPlayPauseImage = findViewById(R.id.buttonPlayPauseImage);
        this.buttonFullNormalImage = findViewById(R.id.buttonFullNormalImage);
        this.seekText = findViewById(R.id.seekText);
        this.seekBar = findViewById(R.id.seekBar);

        seekText.setText("");

        // Consuming every touch makes the seek bar display-only; the user cannot drag it, and its
        // progress changes only through setSeekBar.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        buttonPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClicked();
            }
        });

        buttonFullNormal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFullNormalClicked();
            }
        });

        findViewById(R.id.frame).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFrameClicked();
            }
        });

        // Forcing the flag true first lets hideControls pass its early-return check, so the
        // controls start hidden.
        isControlsVisible = true;
        hideControls(false);

        isInitialized = true;
    }

    private void setData(final int startPosition, final boolean autoStart) {
        Log.d("AAA", "QuestionVideoPlayer.setData");
        if (question == null) {
            return;
        }

        if (!isInitialized) {
            return;
        }

        // Reset
        hideControls(false);
        // Shows the question's still image over the video until playback starts or a seek hides
        // it.
        OtherUtils.setImageFromFile(getContext(), videoImage, Question.QUESTION_TITLE_PIC_PATH, question.zadaniFile, null);
        this.isVideoPrepared = false;
        this.isFullVideoPlayed = false;
        this.enableSetSeekOnPrepared = true;
        updatePausePlayImage();

        videoView.setVideoPath(Folders.getSingleVideoPath() + "/" + question.zadaniFile);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isVideoPrepared = true;
                // Shows the controls once the video is ready; with autoStart, onPlayPauseClicked
                // below hides them again as playback starts.
                showControls(!autoStart);
                videoDuration = videoView.getDuration();
                // The seek bar range is the duration in ms, so its progress values are positions
                // in ms.
                seekBar.setMax(videoDuration);
                if (startPosition > 0) {
                    // seekTo also hides the preview image, so a resumed video shows its frame at
                    // startPosition.
                    seekTo(startPosition);
                }
                if (autoStart) {
                    onPlayPauseClicked();
                }
                if (enableSetSeekOnPrepared) {
                    setSeekAll("setOnPreparedListener");
                    enableSetSeekOnPrepared = false;
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Marks the video as fully watched, notifies the listener, and swaps the play icon
                // for the repeat icon.
                isFullVideoPlayed = true;
                showControls(true);

                if (stateListener != null) {
                    stateListener.onFullVideoPlayed();
                }

                updatePausePlayImage();
                setRepeatImageToPlayButton();

                showControls(false);
            }
        });
    }

    private void seekTo(int startPosition) {
        videoImage.setVisibility(GONE);
        videoView.seekTo(startPosition);
    }

    private void hideControls(boolean slideAnimation) {
        if (!this.isControlsVisible) {
            return;
        }

        this.controls.setVisibility(View.GONE);
        this.isControlsVisible = false;
    }

    private void showControls(boolean slideAnimation) {
        if (this.isControlsVisible) {
            return;
        }

        if (!isVideoPrepared) {
            return;
        }

        updatePausePlayImage();
        setSeekAll("showControls");
        this.controls.setVisibility(View.VISIBLE);
        this.isControlsVisible = true;
    }

    private void onFullNormalClicked() {
        if (this.stateListener != null) {
            this.stateListener.onFullScreenPressed();
        }
    }

    private void onPlayPauseClicked() {
        if (videoView == null) {
            return;
        }

        if (!isVideoPrepared) {
            return;
        }

        if (videoView.isPlaying()) {
            videoView.pause();
            removeSeekTimer();
            updatePausePlayImage();
        } else {
            // Clearing isDisplayedRepeat before start means a later pause shows the plain play
            // triangle instead of the repeat icon.
            isDisplayedRepeat = false;
            videoView.start();
            videoImage.setVisibility(GONE);
            hideControls(true);
            updatePausePlayImage();

            initSeekTimer();
        }
    }

    private void updatePausePlayImage() {
        if (videoView == null) {
            return;
        }

        if (videoView.isPlaying()) {
            buttonPlayPauseImage.setImageResource(R.drawable.icon_pause_white);
        } else {
            if (isDisplayedRepeat) {
                buttonPlayPauseImage.setImageResource(R.drawable.icon_repeat_white);
            } else {
                buttonPlayPauseImage.setImageResource(R.drawable.icon_triangle_white);
            }
        }
    }

    private void onFrameClicked() {
        // Tapping the video frame toggles the controls between shown and hidden.
        if (isControlsVisible) {
            hideControls(true);
        } else {
            showControls(true);
        }
    }

    private void setSeekBar(String msg, int seekTime) {
        if (isVideoPrepared) {
            seekBar.setProgress(seekTime);
        } else {
            seekBar.setProgress(0);
        }
    }


    /**
     * Splits ms into whole minutes and seconds, dropping the remainder: 125,400 ms gives 125 s and
     * "02:05". Minutes are not wrapped into hours, so 3,725,000 ms gives "62:05".
     */
    private static String formatMinuteSeconds(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private void setSeekText(long seekTime) {
        if (isVideoPrepared) {
            // Clamps the position to the duration so the text never shows more elapsed than total
            // time.
            if (seekTime > videoDuration) {
                seekTime = videoDuration;
            }
            String posTime = formatMinuteSeconds(seekTime);
            String videoTime = formatMinuteSeconds(videoDuration);
            seekText.setText(posTime + " / " + videoTime);
        } else {
            seekText.setText("");
        }
    }

    private void initSeekTimer() {
        // Creating a timer only when none exists keeps at most one running; removeSeekTimer nulls
        // the field so the next start can create a new one.
        if (seekTimer == null) {
            seekTimer = new Timer();
            // TimerTask runs on a background thread, so each tick posts the update to the UI
            // thread, which needs the view's context to be an Activity for the cast to succeed.
            // Ticks start after 100 ms, then repeat every 500 ms.
            seekTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSeekAll("timer 2");
                        }
                    });
                }
            }, 100, 500); // ms
        }
    }

    private void removeSeekTimer() {
        try {
            if (seekTimer != null) {
                // Cancelling stops further ticks; a tick already posted to the UI thread can still
                // run once.
                seekTimer.cancel();
                seekTimer = null;
            }
        } catch (Exception e) {

        }
    }
}
