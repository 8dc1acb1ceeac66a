/*
 * Plays a video picked from the gallery on a TextureView and watches each drawn frame for a sudden
 * jump in bright pixels. When the jump exceeds a threshold set by the sensitivity seek bar, it
 * pauses the player and shows that frame in a PhotoPreviewFragment. The player is created in
 * initializePlayer and prepared and started in onSurfaceTextureAvailable. Each surface update then
 * runs analyzeFrame and refreshes the time label. Picking a new video detaches and reattaches the
 * fragment, so onDestroyView releases the old player and onViewCreated builds one for the new uri.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradatro.app.presentation.R;

import java.io.IOException;

public class VideoPlayerNightModeFragment extends Fragment implements TextureView.SurfaceTextureListener {
    /**
     * While a fragment with this tag exists, the gallery and back buttons do nothing and showImage
     * adds no second preview.
     */
    public static final String TAG_PHOTO_FRAGMENT = "photo";
    private Uri uri;
    private static final String[] REQUIRED_GALLERY_PERMISSION = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] REQUIRED_GALLERY_PERMISSION_33 = new String[]{
            Manifest.permission.READ_MEDIA_VIDEO
    };
    private static final int GALLERY_REQUEST_CODE = 1;
    private static final int REQUEST_CODE_GALLERY_PERMISSION = 20;

    private MediaPlayer mMediaPlayer;
    private TextView mVideoTimerText;
    private TextureView mVideoTextureView;
    private ImageButton mOpenExistingVideoButton;
    private AppCompatButton mBackButton;
    private CountDownTimer mSensitivityTimer;
    private TextView mSensitivityText;
    private SeekBar mSensitivitySeekBar;
    /**
     * Fraction of the frame's sample count that must newly turn bright; convertValue keeps it
     * between 0.007 (sensitivity 75) and 0.13 (sensitivity 25).
     */
    private double trigger;
    /**
     * Detection compares consecutive frames, so this holds the bright-sample count of the last
     * analysed frame.
     */
    private int countBrightPixelsPrev = 0;
    private static final double TRIGGER_MAX_VALUE = 0.13;
    private static final double TRIGGER_MIN_VALUE = 0.007;
    /**
     * Read by onResume; set when pausing a playing video, when opening the picker or when the pick
     * is cancelled, and cleared after a successful pick.
     */
    private boolean shouldResumePlaying = false; //used as flag for resuming playing

    public VideoPlayerNightModeFragment() {
    }

    /**
     * The uri is only kept here; onViewCreated is what starts playback from it.
     */
    VideoPlayerNightModeFragment(Uri data) {
        uri = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player_night_mode, container, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMediaPlayer != null)
            setFitToFillAspectRatio(mMediaPlayer, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAllViews(view);

        // The timer must exist before the seek bar listener can call cancel and start on it, and
        // trigger must be set before the first frame is analysed.
        int storedSensitivity = CameraPreferences.getStoredSensitivity(getActivity());
        setupSensitivityTimer();
        trigger = convertValue(storedSensitivity);
        // Without a uri no player is built and no surface listener is set, so nothing plays or is
        // analysed until a video is picked.
        if (uri != null) {
            initializePlayer(uri);
        }
        mOpenExistingVideoButton.setOnClickListener(selectedVideo -> {
            // After a permission request the picker does not open by itself; the user has to tap
            // again.
            if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                ActivityCompat.requestPermissions(getActivity(), getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);

            } else if (getActivity().getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_FRAGMENT) == null) {
                // Set before leaving so that a cancelled pick lets onResume restart the current
                // video.
                shouldResumePlaying = true;
                startActivityIfPossible(openExistingVideo(), GALLERY_REQUEST_CODE);
            }
        });
        mBackButton.setOnClickListener(selectedVideo -> {
            // The player is released before the camera fragment replaces this one, and the screen
            // goes back to portrait.
            if (getActivity().getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_FRAGMENT) == null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                releasePlayer();
                NightModeCameraFragment nightModeCameraFragment = new NightModeCameraFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .detach(this)
                        .replace(R.id.fragment_container, nightModeCameraFragment)
                        .commit();
            }
        });
        // Progress is sensitivity minus 25, e.g. stored 50 gives progress 25; the listener is
        // attached afterwards, so this call neither stores nor shows anything.
        mSensitivitySeekBar.setProgress(storedSensitivity - 25);
        mSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is saved at once, so the stored value always matches the bar.
                int sensitivity = seekBar.getProgress() + 25;
                CameraPreferences.setStoredSensitivity(getActivity(), sensitivity);
                // The label reads as the sensitivity text followed by the value and "%", e.g. 50%.
                // Restarting the timer hides it 4 seconds after the last change.
                mSensitivityText.clearComposingText();
                mSensitivityText.setText(R.string.sensitivity_label);
                mSensitivityText.append(Integer.toString(sensitivity));
                mSensitivityText.append("%");
                mSensitivityText.setVisibility(View.VISIBLE);
                mSensitivityTimer.cancel();
                mSensitivityTimer.start();
                trigger = convertValue(sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void getAllViews(View view) {
        mVideoTimerText = view.findViewById(R.id.current_position);
        mVideoTextureView = view.findViewById(R.id.view_video);
        mOpenExistingVideoButton = view.findViewById(R.id.choose_image_button_video);
        mBackButton = view.findViewById(R.id.back_button_video);
        mSensitivitySeekBar = view.findViewById(R.id.sensitivitySeekBar_video);
        mSensitivityText = view.findViewById(R.id.sensitivity_text_video);

    }

    /**
     * getContext is null once detached, and resolveActivity is null when no app handles the pick;
     * both end in the toast.
     */
    private void startActivityIfPossible(Intent intent, int code) {
        if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null)
            startActivityForResult(intent, code);
        else
            Toast.makeText(getContext(), "Unable to complete this action", Toast.LENGTH_SHORT).show();
    }

    private void setupSensitivityTimer(){
        // Runs 4000 ms; ticks are ignored and only onFinish matters.
        mSensitivityTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                mSensitivityText.setVisibility(View.GONE);
            }
        };
    }
    private void updatePlayer(int currentPosition) {
        String time = milliSecondsToTimer(currentPosition);

        mVideoTimerText.setText(time);
    }

    /**
     * Hours appear only from one hour up. Example: 125000 ms gives 0 hours, 2 minutes and 5
     * seconds, so "2:05".
     */
    private String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String minutesString;
        String secondsString;

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {
            finalTimerString = hours + ":";
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        minutesString = "" + minutes;
        finalTimerString = finalTimerString + minutesString + ":" + secondsString;
        return finalTimerString;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("Value", "detached");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view goes with the player it shows: a new pick rebuilds both, and leaving the screen
        // any way releases it.
        releasePlayer();
    }

    /**
     * Only every 10th column and row is sampled, about one pixel in a hundred, so brightPixelLimit
     * roughly equals the sample count. Example: 1920x1080 gives 20736 samples; at sensitivity 50
     * the trigger is 0.0685, so about 1420 samples must newly turn bright.
     */
    private void analyzeFrame(Bitmap frame) {

        int brightPixelLimit = frame.getWidth() * frame.getHeight() / 100;
        double triggerValue = trigger * brightPixelLimit;
        int countBrightPixelsNew = 0;

        for (int i = 0; i < frame.getWidth(); i += 10) {
            for (int k = 0; k < frame.getHeight(); k += 10) {
                // A sample counts as bright when its luminance, on a 0–255 scale, exceeds 100.
                if (getLuminance(frame.getPixel(i, k)) > 100) countBrightPixelsNew++;
            }
        }

        boolean isPhotoAttached = CameraPreferences.isPhotoAttached();
        // Only a rise counts, so a frame turning dark never triggers. While a preview is attached,
        // no new capture is made.
        if (countBrightPixelsNew - countBrightPixelsPrev > triggerValue && !isPhotoAttached) {
            if (mMediaPlayer != null) {
                Log.i("videoScreen", "threshold = " + triggerValue + " count = " + (countBrightPixelsNew - countBrightPixelsPrev));
                mMediaPlayer.pause();
                showImage(frame, mMediaPlayer);
                countBrightPixelsPrev = countBrightPixelsNew;
            }
        }
        // Updated on every frame, so a brightening spread over many frames can stay under the
        // threshold each time.
        countBrightPixelsPrev = countBrightPixelsNew;
    }

    /**
     * Uses Rec. 709 luma weights, so green weighs most: pure green 255 gives 182 and pure blue 255
     * gives 18.
     */
    private int getLuminance(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return (int) (0.2126 * r + 0.7152 * g + 0.0722 * b);
    }

    /**
     * Only the data source is set here; prepare and start wait for the surface in
     * onSurfaceTextureAvailable. A failed setDataSource then makes prepare fail there, where the
     * error is caught.
     */
    private void initializePlayer(Uri videoUri) {
        mBackButton.setVisibility(View.VISIBLE);
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(getContext(), videoUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVideoTextureView.setVisibility(View.VISIBLE);
        mVideoTextureView.setSurfaceTextureListener(this);
    }

    /**
     * The field is nulled afterwards, which is why the resume, pause, frame and resize paths check
     * for null.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GALLERY_REQUEST_CODE:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    uri = data.getData();
                    shouldResumePlaying = false;
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .detach(this)
                            .attach(this)
                            .commit();
                    break;
            }
        } else {
            shouldResumePlaying = true;
            Log.i("videoScreen", "Result not OK");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers that playback was running so onResume can continue it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            shouldResumePlaying = true;
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player that is already playing is left alone; otherwise it restarts only if the flag
        // is set.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && shouldResumePlaying) {
            mMediaPlayer.start();
        }
    }

    /**
     * The preview gets this frame and player, goes onto the back stack so Back returns here, and
     * this fragment is hidden meanwhile. commitAllowingStateLoss lets the commit run from a frame
     * callback even after state was saved, where commit would throw.
     */
    private void showImage(Bitmap frame, MediaPlayer mediaPlayer) {
        PhotoPreviewFragment photoPreviewFragment = (PhotoPreviewFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(TAG_PHOTO_FRAGMENT);
        if (photoPreviewFragment == null) {
            photoPreviewFragment = new PhotoPreviewFragment(frame, mediaPlayer);
            // Setting this flag is what makes analyzeFrame stop capturing while the preview is
            // shown.
            CameraPreferences.setIsPhotoAttached(true);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .setReorderingAllowed(true)
                    .hide(this)
                    .add(R.id.fragment_container, photoPreviewFragment, TAG_PHOTO_FRAGMENT)
                    .commitAllowingStateLoss();
        }
    }

    private Intent openExistingVideo() {
        // The type allows any video; EXTRA_MIME_TYPES narrows it to MP4 and MPEG in pickers that
        // honour the extra.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4", "video/mpeg"});
        return intent;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("videoScreen", "ST available");
        Surface s = new Surface(surface);
        try {
            mMediaPlayer.setSurface(s);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnVideoSizeChangedListener(this::setFitToFillAspectRatio);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.start();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        analyzeFrame(mVideoTextureView.getBitmap());
        if (mMediaPlayer != null)
            updatePlayer(mMediaPlayer.getCurrentPosition());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked; if the whole set is still not granted it asks again.
        // The gallery is not opened here.
        if (requestCode == REQUEST_CODE_GALLERY_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                ActivityCompat.requestPermissions(getActivity(), getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);

            }
        }
    }

    /**
     * Every permission must be granted; an empty array yields true.
     */
    private boolean isPermissionGranted(String[] permissions) {
        boolean isPermissionsGranted = true;
        for (String permission : permissions) {
            isPermissionsGranted = isPermissionsGranted &&
                    ContextCompat.checkSelfPermission(getContext(), permission)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return isPermissionsGranted;
    }

    private String[] getRequiredGalleryPermissions() {
        // From API 33 video access uses READ_MEDIA_VIDEO instead of READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? REQUIRED_GALLERY_PERMISSION_33
                : REQUIRED_GALLERY_PERMISSION;
    }

    private void setFitToFillAspectRatio(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        // A player without a video size (not prepared, or its source failed) reports 0x0.
        if (mediaPlayer == null || videoWidth == 0 || videoHeight == 0)
            return;
        // A wider-than-tall video spans the display width and the height is scaled; otherwise it
        // spans the height. Example: 1920x1080 on a 1080-wide display gives 1080 by 1080*1080/1920
        // = 607, with integer division truncating.
        ViewGroup.LayoutParams layoutParams = mVideoTextureView.getLayoutParams();
        int surfaceWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
        int surfaceHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
        if (videoWidth > videoHeight) {
            layoutParams.width = surfaceWidth;
            layoutParams.height = surfaceWidth * videoHeight / videoWidth;
        } else {
            layoutParams.width = surfaceHeight * videoWidth / videoHeight;
            layoutParams.height = surfaceHeight;
        }
        mVideoTextureView.setLayoutParams(layoutParams);
    }

    /**
     * Linear and inverted: 25 maps to 0.13, 50 to 0.0685 and 75 to 0.007, so higher sensitivity
     * means a lower threshold. Outside 25–75 the line runs past both limits unclamped.
     */
    private double convertValue(int sensitivity) {
        double res = (((TRIGGER_MAX_VALUE - TRIGGER_MIN_VALUE) * (sensitivity - 25)) / 50) + TRIGGER_MIN_VALUE;
        return -res + TRIGGER_MIN_VALUE + TRIGGER_MAX_VALUE;
    }
}
