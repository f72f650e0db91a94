/*
 * Follows one video question through inline playback and two hand-overs to the full-screen player
 * and back. The VideoView shadow fires none of its callbacks by itself, so the test sets the
 * duration and calls the prepared and completion listeners directly. It also hands each
 * full-screen result to the viewer by hand. Helpers from QuestionJobsTest and RunTestJobsTest open
 * the list, the viewer and the player, and closeOpened closes them after each test.
 */
package cz.raltaria.autoskola;

import static cz.raltaria.autoskola.QuestionJobsTest.resId;
import static cz.raltaria.autoskola.QuestionJobsTest.row;
import static cz.raltaria.autoskola.RunTestJobsTest.open;
import static cz.raltaria.autoskola.RunTestJobsTest.page;
import static cz.raltaria.autoskola.RunTestJobsTest.started;
import static cz.raltaria.autoskola.RunTestJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import cz.raltaria.autoskola.activities.ActivityQuestionList;
import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.FullScreenVideoPlayer;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    @After
    public void closeOpened() {
        RunTestJobsTest.closeAll();
    }

    @Test
    public void videoQuestionPlaysInlineAndHandsOverToTheFullScreenPlayer() {
        AppHarness.startApp();
        ActivityQuestionList list = QuestionJobsTest.list(Question.CAT_V);
        row(list, 0).findViewById(R.id.frame).performClick();
        ActivityQuestionViewer viewer = open(ActivityQuestionViewer.class, started(list, ActivityQuestionViewer.class));
        View page = page(viewer).getView();
        View player = page.findViewById(R.id.questionVideoPlayer);
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // The first row of the video category plays v901.mp4 from the single video folder.
        assertEquals(Folders.getSingleVideoPath() + "/v901.mp4", shadow.getVideoPath());
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoLayout).getVisibility());
        // The controls stay hidden until the player reports that it is prepared.
        assertEquals(View.GONE, player.findViewById(R.id.controls).getVisibility());

        // 65000 ms shows as 01:05, because the seek text is the position over the duration, both
        // in mm:ss.
        shadow.setDuration(65000);
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.controls).getVisibility());
        assertEquals("00:00 / 01:05", text(player, R.id.seekText));
        player.findViewById(R.id.buttonPlayPause).performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.controls).getVisibility());
        video.seekTo(30000);
        // The seek text does not update at once, so the test polls for 00:30 instead of asserting
        // it.
        AppHarness.waitFor(() -> text(player, R.id.seekText).equals("00:30 / 01:05"));
        // Tapping the frame during playback brings the controls back with the pause icon, while
        // the answers stay hidden until the video ends.
        player.findViewById(R.id.frame).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.controls).getVisibility());
        assertEquals(R.drawable.icon_pause_white, playImage(player));
        assertEquals(View.GONE, page.findViewById(R.id.rowAnswer1).getVisibility());

        // The full-screen button pauses the inline video and passes position 30000 and the playing
        // flag in the intent.
        player.findViewById(R.id.buttonFullNormal).performClick();
        assertFalse(video.isPlaying());
        Intent request = started(viewer, FullScreenVideoPlayer.class);
        assertEquals(30000, request.getIntExtra(FullScreenVideoPlayer.FRAME_TIME_KEY, -1));
        assertTrue(request.getBooleanExtra(FullScreenVideoPlayer.IS_PLAYING_KEY, false));
        FullScreenVideoPlayer full = open(FullScreenVideoPlayer.class, request);
        VideoView fullVideo = full.findViewById(R.id.videoView);
        shadowOf(fullVideo).setDuration(65000);
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(null);
        // The full-screen player resumes at the position it was handed and keeps playing.
        assertEquals(30000, fullVideo.getCurrentPosition());
        assertTrue(fullVideo.isPlaying());
        fullVideo.seekTo(42000);
        full.onBackPressed();
        // The full player's result is delivered to the viewer by hand, and the viewer picks up
        // 42000 and plays on.
        shadowOf(viewer).receiveResult(request, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(42000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertEquals("00:42 / 01:05", text(player, R.id.seekText));

        video.pause(); // the shadow plays on past the end
        // Completion shows the answers and switches to the repeat icon, and pressing play starts
        // the video again.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rowAnswer1).getVisibility());
        assertEquals(R.drawable.icon_repeat_white, playImage(player));
        player.findViewById(R.id.buttonPlayPause).performClick();
        assertTrue(video.isPlaying());

        player.findViewById(R.id.buttonFullNormal).performClick();
        request = started(viewer, FullScreenVideoPlayer.class);
        full = open(FullScreenVideoPlayer.class, request);
        fullVideo = full.findViewById(R.id.videoView);
        shadowOf(fullVideo).setDuration(65000);
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(null);
        // Reaching the end in full screen finishes the player, and its result leaves the inline
        // video stopped at 01:05 / 01:05 with the repeat icon.
        shadowOf(fullVideo).getOnCompletionListener().onCompletion(null);
        assertTrue(full.isFinishing());
        shadowOf(viewer).receiveResult(request, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertFalse(video.isPlaying());
        assertEquals("01:05 / 01:05", text(player, R.id.seekText));
        assertEquals(R.drawable.icon_repeat_white, playImage(player));
    }

    private static int playImage(View player) {
        // Returns the drawable's resource id through QuestionJobsTest.resId, so icons can be
        // compared as R.drawable values.
        return resId(((ImageView) player.findViewById(R.id.buttonPlayPauseImage)).getDrawable());
    }
}
