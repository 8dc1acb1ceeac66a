/*
 * onViewCreated finds its views in the activity and shows the bitmap. It then starts a five-second
 * countdown, and the Back button, the Save button and the end of the countdown all lead to
 * getBack. Save writes the JPEG first. For video, getBack resumes the player and pops the back
 * stack. For a photo, it puts a NightModeCameraFragment in place and locks the screen to portrait.
 * The canStartPlayer flag is shared by getBack and onStop, so playback starts at most once each
 * time the view is shown.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a captured photo or a video frame for five seconds, then returns. A non-null MediaPlayer
 * means the frame came from video playback, and playback resumes on leaving. Save writes the
 * bitmap to Pictures/BradaTro.
 */
public class PhotoPreviewFragment extends Fragment {

    private Bitmap mPhotoBitmap;
    private ImageView mPhotoImageView;
    private Button mBackButton, mSaveButton;
    private TextView mTimeStamp, mTimerTextField;
    private CountDownTimer mCountDownTimer;
    private MediaPlayer mMediaPlayer;

    /**
     * Set to true on each view creation and to false once the player has started or the fragment
     * has stopped.
     */
    private boolean canStartPlayer = true;

    private static final String FOLDER_NAME = "BradaTro";

    /**
     * mediaPlayer may be null for a still photo; bitmapPhoto must not be null, because
     * onViewCreated reads its size and displays it.
     */
    PhotoPreviewFragment(Bitmap bitmapPhoto, MediaPlayer mediaPlayer) {
        this.mPhotoBitmap = bitmapPhoto;
        this.mMediaPlayer = mediaPlayer;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The timer only adds a delay: ticks do nothing, and the flag is cleared after one second.
        new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                CameraPreferences.setIsPhotoAttached(false);
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the preview rotate with the device; getBack locks portrait again when it creates a
        // new camera fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return inflater.inflate(R.layout.fragment_photo_preview, container, false);
    }

    /**
     * Searches the activity's view tree rather than this fragment's view, so the ids are resolved
     * across the whole activity.
     */
    private void getAllViews() {
        mTimeStamp = getActivity().findViewById(R.id.timestamp);
        mTimerTextField = getActivity().findViewById(R.id.countdown_timer);
        mBackButton = getActivity().findViewById(R.id.prew_back_button);
        mSaveButton = getActivity().findViewById(R.id.prew_save_button);
        mPhotoImageView = getActivity().findViewById(R.id.photo_preview);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset here so that a view created again can start the player again.
        canStartPlayer = true;

        // The day/night switch stays hidden during the preview; getBack shows it again.
        getActivity().findViewById(R.id.day_night_switch).setVisibility(View.GONE);

        getAllViews();

        // A still photo is copied with createBitmap before it is shown. A video frame gets its
        // playback position as a label instead: for example, 2500 ms reads "2.5s".
        if (mMediaPlayer == null) {
            Matrix matrix = new Matrix();
            mPhotoBitmap = Bitmap.createBitmap(mPhotoBitmap, 0, 0, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight(), matrix, true);
        } else {
            try {
                mTimeStamp.setText(String.format("%ss", (float) mMediaPlayer.getCurrentPosition() / 1000));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        mPhotoImageView.setImageBitmap(mPhotoBitmap);

        mBackButton.setOnClickListener(view1 -> {
            getBack();
        });

        mSaveButton.setOnClickListener(view1 -> {
            savePhoto(mPhotoBitmap);
            getBack();
        });

        // Ticks once a second. The integer division truncates, so 3999 ms left shows "3".
        mCountDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimerTextField.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // Skips the automatic return if the fragment is no longer visible when the
                // countdown ends.
                if (isVisible()) {
                    getBack();
                }
            }
        }.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // For video, playback resumes and the timer stops unless getBack already did both. For a
        // photo, only the timer is stopped.
        if (mMediaPlayer != null && canStartPlayer) {
            mMediaPlayer.start();
            mCountDownTimer.cancel();
        } else if (mMediaPlayer == null) {
            mCountDownTimer.cancel();
        }
        canStartPlayer = false;
    }

    private void getBack() {
        getActivity().findViewById(R.id.day_night_switch).setVisibility(View.VISIBLE);

        if (mMediaPlayer != null) {
            try {
                // Starts the player only once; the pop below runs even if playback was already
                // resumed.
                if (canStartPlayer) {
                    mMediaPlayer.start();
                    canStartPlayer = false;
                    mCountDownTimer.cancel();
                }
                // popBackStackImmediate throws IllegalStateException once the activity has saved
                // its state, and the catch below absorbs that, as it does a player start in a bad
                // state.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            mCountDownTimer.cancel();
            // A new camera fragment is created and swapped in, with the screen locked to portrait,
            // only when no fragment tagged "nightFragment" exists.
            NightModeCameraFragment cameraFragment = (NightModeCameraFragment) getActivity().getSupportFragmentManager().findFragmentByTag("nightFragment");
            if (cameraFragment == null) {
                cameraFragment = new NightModeCameraFragment();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, cameraFragment, "nightFragment")
                        .commit();
            }
        }
    }

    /**
     * Uses the same folder, naming scheme and JPEG quality as CameraPresenter.savePhoto, applied
     * to the bitmap already on screen.
     */
    private void savePhoto(Bitmap bitmapImage) {

        String fileName = String.valueOf(System.currentTimeMillis());

        try {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(picturesDirectory, FOLDER_NAME + "/" + fileName + ".jpg");
            File folder = file.getParentFile();

            folder.mkdirs();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                fileOutputStream.flush();
            }

            MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, null, (path, uri) -> {
                Log.d("ScanTest", path);
                // Uses the application context because the fragment may already be detached by the
                // time the scan completes. The callback runs on a binder thread, so the toast is
                // posted to the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(Application.getAppContext(), "Saved!", Toast.LENGTH_SHORT).show());
            });
        } catch (IOException e) {
            // On failure no toast appears, and the click handler still calls getBack afterwards.
            e.printStackTrace();
        }

    }


}
