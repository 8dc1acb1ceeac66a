/*
 * Drives the night camera with made-up frames and checks what the app does with them. frame builds
 * a one-plane buffer with a chosen number of bright samples. cameraSees hands such frames to the
 * bound ImageAnalysis, waits for each analysis, idles the main looper and then reports whether
 * PhotoPreviewFragment is shown. Every test first calls startNight; the video test feeds bitmaps
 * to the player's TextureView through Phone.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.bradatro.app.presentation.ui.screens.camera.CameraPreferences;
import com.bradatro.app.presentation.ui.screens.camera.NightModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.camera.PhotoPreviewFragment;
import com.bradatro.app.presentation.ui.screens.camera.VideoPlayerNightModeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;

import phone.Phone;

/** Lightning in the night camera, sensitivity, the photo preview, the video player. */
public class NightCameraTest extends AppTestBase {

    /**
     * One tap on the day/night switch after start swaps in the night camera, as StartTest checks.
     */
    private void startNight() {
        start();
        tap(R.id.day_night_switch);
    }

    /** A 10000-byte frame whose every tenth byte is sampled: brightSamples of those are bright. */
    private static ImageProxy frame(int brightSamples) {
        // Only indices 0, 10, 20 and so on get 200, so frame(3) sets bytes 0, 10 and 20 and leaves
        // the rest 0. Absolute puts keep the position at 0, so the whole buffer stays readable. A
        // count over 1000 would index past the end and throw.
        ByteBuffer buffer = ByteBuffer.allocate(10000);
        for (int i = 0; i < brightSamples; i++) {
            buffer.put(i * 10, (byte) 200);
        }
        // getImage gives null, so the frame's pixels are reachable only through this single plane.
        ImageProxy.PlaneProxy plane = () -> buffer;
        return new ImageProxy() {
            @Override
            public Image getImage() {
                return null;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{plane};
            }

            @Override
            public void close() {
            }
        };
    }

    /** The camera hands each frame to the bound analyzer; returns whether the preview opened. */
    private boolean cameraSees(int... brightSamples) throws Exception {
        for (int bright : brightSamples) {
            // get blocks until the analyzer has run on its executor, and idle then drains the main
            // looper, so the frames are seen strictly in order. A preview opened by any of the
            // frames counts, because the check follows the last one.
            bound(ImageAnalysis.class).deliverFrame(frame(bright), 0).get();
            idle();
        }
        return shown(PhotoPreviewFragment.class) != null;
    }

    @Test
    public void lightningOpensThePreviewOnlyWhenBrightSamplesRiseAboveTheTrigger() throws Exception {
        startNight();
        // A run of 0, 60, 60 opens nothing, yet the next frame at 129 after 60 does.
        assertFalse(cameraSees(0, 60, 60));
        assertTrue(cameraSees(129));
        assertEquals(View.GONE, activity.findViewById(R.id.day_night_switch).getVisibility());
    }

    @Test
    public void sensitivityIsStoredShownForFourSecondsAndMovesTheTrigger() throws Exception {
        startNight();
        ((SeekBar) activity.findViewById(R.id.sensitivitySeekBar)).setProgress(40);
        TextView label = activity.findViewById(R.id.sensitivity_text);
        // Progress 40 is shown and stored as 65.
        assertEquals("Sensitivity: 65%", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(65, CameraPreferences.getStoredSensitivity(activity));
        idleFor(4000);
        assertEquals(View.GONE, label.getVisibility());
        // At 65, a frame of 40 after 0 opens the preview, where the lightning test's 60 after 0
        // opened nothing.
        assertTrue(cameraSees(0, 40));
    }

    @Test
    public void previewSavesTheFrameAndItsCountdownReturnsToTheNightCamera() throws Exception {
        startNight();
        cameraSees(0, 500);
        assertNotNull(((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable());
        assertFalse(text(R.id.countdown_timer).isEmpty());
        tap(R.id.prew_save_button);
        assertEquals(1, saved("jpg").length);
        idle();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("nightFragment"));
        assertNull(shown(PhotoPreviewFragment.class));

        // The next flash comes 2 s after the save. Left alone, this preview is gone within 5 s and
        // the night camera is back, which is the countdown's doing.
        idleFor(2000);
        assertTrue(cameraSees(0, 500));
        idleFor(5000);
        assertNull(shown(PhotoPreviewFragment.class));
        assertNotNull(shown(NightModeCameraFragment.class));
    }

    @Test
    public void videoPlayerPlaysPausesOnLightningAndGoesBack() throws Exception {
        startNight();
        tap(R.id.choose_image_button);
        pick(Phone.Gallery.uriOf(File.createTempFile("storm", ".mp4")));
        VideoPlayerNightModeFragment screen = shown(VideoPlayerNightModeFragment.class);
        assertNotNull(screen);
        // The player is checked once the TextureView is made available and the looper idled.
        Phone.makeAvailable(activity.findViewById(R.id.view_video));
        idle();
        MediaPlayer first = player(screen);
        assertTrue(first.isPlaying());

        // Turned sideways, an audio-only video (no video size) plays on; a new pick replaces it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        idle();
        assertTrue(first.isPlaying());
        tap(R.id.choose_image_button_video);
        pick(Phone.Gallery.uriOf(File.createTempFile("storm", ".mp4")));
        // The second pick ends the first player, so a new one is fetched with player(screen) after
        // the view is made available again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        TextureView video = activity.findViewById(R.id.view_video);
        Phone.makeAvailable(video);
        idle();
        assertTrue(player(screen).isPlaying());

        Bitmap dark = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        Bitmap bright = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bright.eraseColor(Color.WHITE);
        // A black frame then a white one on the video view act as lightning: the preview opens and
        // playback pauses.
        Phone.showFrame(video, dark);
        Phone.showFrame(video, bright);
        idle();
        assertNotNull(shown(PhotoPreviewFragment.class));
        assertFalse(player(screen).isPlaying());

        // Back from the preview resumes playback, and the video screen's own back button returns
        // to the night camera.
        tap(R.id.prew_back_button);
        assertNull(shown(PhotoPreviewFragment.class));
        assertTrue(player(screen).isPlaying());
        tap(R.id.back_button_video);
        assertNotNull(shown(NightModeCameraFragment.class));
    }
}
