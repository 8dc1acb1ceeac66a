/*
 * Tests the gallery path of the day camera. pickFromGallery starts the app, makes RainVision the
 * current filter, chooses image or video in the chooser dialog and answers the picker with a Uri.
 * The image tests check the turned, filtered picture, saving, a gated filter and the menu in both
 * orientations. The video tests check conversion, playback, deletion on back and the error dialog,
 * and a last test reaches the gallery while location is denied.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;

import com.bradatro.app.presentation.ui.screens.analysis.ImageAnalysisFragment;
import com.bradatro.app.presentation.ui.screens.analysis.VideoAnalysisFragment;
import com.bradatro.app.presentation.ui.screens.camera.DayModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import phone.Phone;

/** A picked image or video opens its analysis screen, which filters and saves it. */
public class AnalysisTest extends AppTestBase {

    /** On the day camera, with RainVision chosen, the user picks an item from the gallery. */
    private void pickFromGallery(int chooserButton, Uri picked) {
        start();
        // After the reset order, button 1 of the day menu shows RainVision, and choosing it moves
        // it to button 4, so the analysis screens open with its filter.
        openMenu(R.id.filter_btn4_layout);
        tap(R.id.filter_btn1_layout);
        tap(R.id.choose_image_button);
        // The chooser's positive button asks for images and its negative button asks for videos,
        // as the type check below confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(chooserButton).performClick();
        idle();
        // peek leaves the picker request in place, so pick can take it and answer it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(chooserButton == AlertDialog.BUTTON_POSITIVE ? "image/*" : "video/*", picker.getType());
        pick(picked);
    }

    private File photoTurnedByExif() throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x20 JPEG tagged as turned 90 degrees, so when shown upright it is 20 wide and 40
            // high.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void pickedImageShowsUpTurnedWithTheFilterAndSaveWritesItAndReturns() throws Exception {
        Uri photo = Phone.Gallery.uriOf(photoTurnedByExif());
        // Robolectric's decoder does not read the pixels, so the hint gives it the 40x20 size to
        // use for this Uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 40, 20);
        pickFromGallery(AlertDialog.BUTTON_POSITIVE, photo);
        assertNotNull(shown(ImageAnalysisFragment.class));
        assertEquals(View.GONE, activity.findViewById(R.id.day_night_switch).getVisibility());
        GPUImageView imageView = activity.findViewById(R.id.analysis_image_view);
        Bitmap shown = imageView.getGPUImage().getBitmapWithFilterApplied();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // The tone-curve filter is the one RainVision gives the day preview, carried over into the
        // analysis.
        assertTrue(imageView.getGPUImage().getFilter() instanceof GPUImageToneCurveFilter);

        tap(R.id.save_button);
        // Saving writes exactly one digits-named jpg under Pictures/BradaTro and goes back to the
        // day camera, with the switch shown again.
        assertEquals(1, saved("jpg").length);
        assertNotNull(shown(DayModeCameraFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.day_night_switch).getVisibility());
    }

    @Test
    public void imageAnalysisGatesItsPremiumFilters() throws Exception {
        pickFromGallery(AlertDialog.BUTTON_POSITIVE, Phone.Gallery.uriOf(photoTurnedByExif()));
        openMenu(R.id.filter_btn4_layout_image);
        assertEquals("Enhance", text(R.id.filter_btn2_text_image));
        tap(R.id.filter_btn2_layout_image);
        // No purchase was reported, so the gated Enhance filter opens the subscription dialog
        // instead of applying.
        assertNotNull(shown(SubscriptionDialogFragment.class));
    }

    /** Touches button 4, then the fanned-out button 1 where it is drawn: its filter moves to button 4. */
    private void chooseFirstOfTheImageMenu() {
        openMenu(R.id.filter_btn4_layout_image);
        String first = text(R.id.filter_btn1_text_image);
        tap(R.id.filter_btn1_layout_image);
        // The touched entry's title now sits on button 4.
        assertEquals(first, text(R.id.filter_btn4_text_image));
    }

    /** The analysis screens' menus fan out upward in portrait and sideways in landscape. */
    private void chooseInBothOrientations() {
        chooseFirstOfTheImageMenu();
        // Adds the landscape qualifier and delivers the new configuration, so the second choice
        // runs against the sideways menu.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        idle();
        chooseFirstOfTheImageMenu();
    }

    @Test
    public void analysisMenusApplyTheTouchedFilterInPortraitAndLandscape() throws Exception {
        pickFromGallery(AlertDialog.BUTTON_POSITIVE, Phone.Gallery.uriOf(photoTurnedByExif()));
        chooseInBothOrientations();
    }

    @Test
    public void pickedVideoIsFilteredIntoPicturesPlayedAndDeletedOnBack() throws Exception {
        File video = File.createTempFile("picked", ".mp4");
        // 100,000 zero bytes; the converted output below must have exactly this length.
        Files.write(video.toPath(), new byte[100_000]);
        pickFromGallery(AlertDialog.BUTTON_NEGATIVE, Phone.Gallery.uriOf(video));
        VideoAnalysisFragment screen = shown(VideoAnalysisFragment.class);
        assertNotNull(screen);
        TextureView videoView = activity.findViewById(R.id.analysis_video_view);
        // The video view shows only after idling, and the assertions then expect the progress ring
        // hidden and one mp4 saved.
        Phone.idleUntil(() -> videoView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_circular).getVisibility());
        File[] output = saved("mp4");
        assertEquals(1, output.length);
        assertEquals(video.length(), output[0].length());

        // Playback starts only once Phone.makeAvailable has run on the view and the looper idles;
        // the player is read from the screen's mMediaPlayer field.
        Phone.makeAvailable(videoView);
        idle();
        MediaPlayer playing = player(screen);
        assertTrue(playing.isPlaying());

        // Back deletes the converted file, returns to the day camera and releases the player,
        // which reaches END.
        tap(R.id.back_button);
        assertFalse(output[0].exists());
        assertNotNull(shown(DayModeCameraFragment.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void videoAnalysisMenuAppliesTheTouchedFilterInPortraitAndLandscape() throws Exception {
        File video = File.createTempFile("picked", ".mp4");
        Files.write(video.toPath(), new byte[1000]);
        pickFromGallery(AlertDialog.BUTTON_NEGATIVE, Phone.Gallery.uriOf(video));
        Phone.idleUntil(() -> activity.findViewById(R.id.analysis_video_view).getVisibility() == View.VISIBLE);
        chooseInBothOrientations();
    }

    /** A file that can't be read fails the composer; a document with no file path fails its start. */
    @Test
    public void videoThatCannotBeReadShowsTheOopsDialog() throws Exception {
        // Two cases in turn, each through a fresh start: a file Uri whose file does not exist, and
        // a content Uri with no file path behind it.
        for (Uri video : new Uri[]{Phone.Gallery.uriOf(new File("/no/such/video.mp4")),
                Uri.parse("content://phone.documents/video/7")}) {
            pickFromGallery(AlertDialog.BUTTON_NEGATIVE, video);
            Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Oops".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            // Confirming the Oops dialog returns to the day camera.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertNotNull(shown(DayModeCameraFragment.class));
        }
    }

    /** The user denies location, which the camera needs, and picks a photo from the gallery instead. */
    @Test
    public void galleryOpensTheAnalysisWhileTheCameraWaitsForLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The grant results are whatever the shadow app reports for each requested permission, so
        // location comes back denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                Arrays.stream(asked.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray());
        idle();
        // No filter is chosen first; the gallery button alone leads to the image analysis.
        tap(R.id.choose_image_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        pick(Phone.Gallery.uriOf(photoTurnedByExif()));
        assertNotNull(shown(ImageAnalysisFragment.class));
    }
}
