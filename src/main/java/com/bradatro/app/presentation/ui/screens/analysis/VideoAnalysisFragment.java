/*
 * Shows a chosen video after running it through a GPU colour filter into a new MP4, and lets the
 * user switch among four filters, keep the result, or go back to the camera screen. After the
 * views are found, setFilter writes a fresh output file and processVideo starts a GPUMp4Composer
 * on it. The composer's onCompleted callback releases any old MediaPlayer and calls
 * initializePlayer on the new file. The player is prepared on the TextureView's surface, either at
 * once or later from onSurfaceTextureAvailable. isProcessing blocks filter changes and saving
 * while a job runs, and screen rotation stays locked until the job completes or start-up fails. On
 * a configuration change the layout is inflated again in place, and the playback position is
 * carried over in progress.
 */
package com.bradatro.app.presentation.ui.screens.analysis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.daasuu.gpuv.egl.filter.GlContrastFilter;
import com.daasuu.gpuv.egl.filter.GlFilterGroup;
import com.daasuu.gpuv.egl.filter.GlToneCurveFilter;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.CircleProgressBar;
import com.bradatro.app.presentation.ui.screens.PathUtils;
import com.bradatro.app.presentation.ui.screens.camera.DayModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.camera.filters.Filter;
import com.bradatro.app.presentation.ui.screens.camera.filters.FilterLab;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements SurfaceTextureListener so that initializePlayer can register the fragment itself on
 * the TextureView and start playback once a surface exists.
 */
public class VideoAnalysisFragment extends Fragment implements TextureView.SurfaceTextureListener {

    //region properties
    private static final String ARG_VIDEO_URI = "videoUri";
    private static final String ARG_FILTER_TYPE = "filterType";

    private Button mBackButton;
    private Button mSaveButton;
    private TextureView mTextureView;
    private ImageButton filterBtn1;
    private ImageButton filterBtn2;
    private ImageButton filterBtn3;
    private ImageButton filterBtn4;
    private TextView filterBtn1Text;
    private TextView filterBtn2Text;
    private TextView filterBtn3Text;
    private TextView filterBtn4Text;
    private TextView sensitivityText;
    private TextView zoomText;
    /**
     * Source video that every filter job reads from; it is kept across recreation through
     * onSaveInstanceState.
     */
    private Uri uri;
    /**
     * Current or last composer job; it stays set after completion, so the next processVideo
     * cancels it before starting a new one.
     */
    private GPUMp4Composer composer;
    /**
     * Output file of the latest job. It stays null until the first setFilter, and a non-null value
     * lets a rebuilt layout replay the file instead of processing again.
     */
    private File fileTemp;
    /**
     * Playback position in milliseconds, saved in onConfigurationChanged and applied by
     * prepareMediaPlayer when above zero. onCompleted resets it to 0 so that a newly filtered file
     * starts from the beginning.
     */
    private int progress;
    /**
     * Filter code currently applied: 1, 2, 4 or 5, matching the cases in setFilter.
     */
    private int filterType;
    /**
     * Measured height of the fourth menu entry, used as the spacing step when the menu opens; it
     * stays 0 until the first layout pass.
     */
    private int filterHeight;
    private CircleProgressBar circleProgressBar;
    private GlFilterGroup filter1;
    private GlFilterGroup filter2;
    private GlFilterGroup filter4;
    private GlFilterGroup filter5;
    private FilterLab filterLab;
    private LinearLayoutCompat filterBtn1Layout;
    private LinearLayoutCompat filterBtn2Layout;
    private LinearLayoutCompat filterBtn3Layout;
    private LinearLayoutCompat filterBtn4Layout;
    private FrameLayout frameLayout;
    /**
     * True while the filter menu is expanded; the fourth button uses it to decide between opening
     * the menu and applying its filter.
     */
    private boolean isOpened = false;
    /**
     * True from the start of processVideo until onCompleted or a start-up failure.
     */
    private boolean isProcessing = false;
    /**
     * Set only after a successful prepare() and cleared by releasePlayer, so a surface that
     * appears later either prepares the player or just reattaches and restarts it.
     */
    private boolean isPlayerPrepared = false;
    private boolean isPlayerPaused = false;
    /**
     * Set in onPause and cleared at the end of onResume; while it is true, the prepared listener
     * does not auto-start playback.
     */
    private boolean isFragmentPaused;
    /**
     * Set by the player's completion listener and cleared whenever a new job or player starts.
     */
    private boolean isVideoCompleted = false;
    private String fileName;
    private MediaPlayer mMediaPlayer;
    /**
     * Cached subscription state, refreshed through the listener registered in onCreateView and
     * checked before the Dynamic and Enhance filters are allowed.
     */
    private boolean isSubscribed = false;

    /**
     * Axis along which the menu entries slide; onConfigurationChanged switches it to X in
     * landscape and back to Y in portrait.
     */
    Property<View, Float> property = View.TRANSLATION_Y;
    //endregion

    //region creation lifecycle functions
    public static VideoAnalysisFragment newInstance(Uri uri, int filterType){
        // The URI and filter code travel in the arguments Bundle, so they survive the fragment
        // being recreated by the system.
        VideoAnalysisFragment videoAnalysisFragment = new VideoAnalysisFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_URI, uri);
        args.putInt(ARG_FILTER_TYPE, filterType);
        videoAnalysisFragment.setArguments(args);

        return videoAnalysisFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the URI comes from the string saved in onSaveInstanceState rather than
        // from the arguments.
        if (savedInstanceState != null) {
            uri = Uri.parse(savedInstanceState.getString("URI"));
        } else {
            uri = getArguments().getParcelable(ARG_VIDEO_URI);
        }
        // The filter code is always read from the arguments, so the fragment must have been
        // created through newInstance or getArguments() returns null here.
        filterType = getArguments().getInt(ARG_FILTER_TYPE);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement BillingProvider, or this cast throws; the null check
        // only covers a fragment with no activity.
        BillingProvider billingProvider = (BillingProvider) getActivity();
        if (billingProvider != null) {
            isSubscribed = billingProvider.isSubscribed();
            billingProvider.setOnSubscribeListener(isSubscribed -> this.isSubscribed = isSubscribed);
        }
        // Sensor orientation lets the screen rotate freely until processVideo locks it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The inflated layout sits inside a plain FrameLayout owned by the fragment, so
        // onConfigurationChanged can swap the layout without replacing the fragment's root view.
        frameLayout = new FrameLayout(getActivity());
        View view = inflater.inflate(R.layout.fragment_video_analysis, container, false);
        frameLayout.addView(view);
        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The freshly inflated menu starts collapsed, so the flag is reset to match it.
        isOpened = false;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            property = View.TRANSLATION_X;
        } else {
            property = View.TRANSLATION_Y;
        }
        if (mMediaPlayer != null) {
            // Keeps the position so that prepareMediaPlayer can seek the new player back to it.
            progress = mMediaPlayer.getCurrentPosition();
        }

        // The old layout is removed before the new one is added. Every view field must then be
        // looked up again, because the old references point to detached views, and this is why
        // getAllViews runs before the sizing and setup calls.
        frameLayout.removeAllViews();
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_video_analysis, null, false);
        frameLayout.addView(view);
        getAllViews();
        fitVideoView();
        filterLab = FilterLab.getInstance(getActivity());
        // Rebuilds the filters and menu, then either replays fileTemp or, if nothing was processed
        // yet, starts processing.
        setUpFiltersAndVideo();
        handleTouch();
    }

    //region setting up the whole thing
    private void fitVideoView() {
        // Makes the TextureView as large as the whole display in pixels. setFitToFillAspectRatio
        // later replaces this size once the video's dimensions are reported.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTextureView.getLayoutParams();
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.heightPixels;
        mTextureView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same setup sequence as in onConfigurationChanged, with the same order: views first,
        // then sizing, filters, playback and listeners.
        getAllViews();
        fitVideoView();
        // get filter manager
        filterLab = FilterLab.getInstance(getActivity());
        setUpFiltersAndVideo();
        handleTouch();
    }

    private void setUpFiltersAndVideo() {
        // This name is replaced again by setFilter whenever a new job starts.
        fileName = String.valueOf(System.currentTimeMillis());
        //creating the filters
        createFilters();
        //creating the buttons (setting image and text)
        createMenu();
        //if the video is not processed
        if (fileTemp == null) {
            //processing with the first filter in the list
            setFilter(filterLab.getFilters().get(0).getId());
        } else {
            // The old player is released before a new one is built on the same file, so only one
            // MediaPlayer is held at a time.
            releasePlayer();
            initializePlayer(fileTemp.getAbsolutePath());
        }
    }

    private void handleTouch() {
        // Going back deletes the unsaved output file first, then leaves through getBack, which
        // also cancels a running job.
        mBackButton.setOnClickListener(v -> {
            if (fileTemp != null && fileTemp.exists()) {
                fileTemp.delete();
            }
            getBack();
        });

        // menu animation
        ViewTreeObserver vto = filterBtn4Layout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    filterBtn4Layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    filterHeight = filterBtn4Layout.getHeight();
                }
            });
        }
        filterBtn1Layout.setOnClickListener(v -> performOnFilterButtonClick(filterBtn1Text));
        filterBtn2Layout.setOnClickListener(v -> performOnFilterButtonClick(filterBtn2Text));
        filterBtn3Layout.setOnClickListener(v -> performOnFilterButtonClick(filterBtn3Text));
        // The fourth entry shows the current filter and stays visible when the menu is collapsed.
        // A first tap opens the menu, and a tap while it is open applies that filter.
        filterBtn4Layout.setOnClickListener(v -> {
            if (!isOpened) {
                isOpened = true;
                getShowAnimation(property).start();
            } else {
                performOnFilterButtonClick(filterBtn4Text);
            }
        });

        //save the processed file to the phone memory
        mSaveButton.setOnClickListener(v -> {
            // The file is complete only when processing has ended. Scanning it makes the file
            // known to the media index before the screen closes.
            if (!isProcessing) {
                MediaScannerConnection.scanFile(getContext(), new String[]{fileTemp.toString()},
                        null, (path, uri) -> Log.d("ScanTest", path));
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Done!",
                        Toast.LENGTH_SHORT).show());
                getBack();
            } else {
                Toast.makeText(getContext(), "Cannot be saved during processing!",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Titles are compared as literal strings, so they must match the titles FilterLab gives.
     * Without a subscription, Dynamic and Enhance open the subscription dialog and leave the menu
     * as it is. Otherwise the menu always collapses, whether or not the filter could be changed.
     */
    private void performOnFilterButtonClick(TextView textView) {
        String text = textView.getText().toString();
        if (!isSubscribed && (text.equals("Dynamic") || text.equals("Enhance"))) {
            openSubscriptionDialog();
        } else {
            if (!isProcessing) {
                // getClickedFilterType also writes this.filterType, so changeFiltersOrder below
                // receives the newly chosen code. createMenu then repaints the buttons in the new
                // order.
                int filterType = getClickedFilterType(text);
                setFilter(filterType);
                filterLab.changeFiltersOrder(this.filterType);
                createMenu();
            } else {
                Toast.makeText(getContext(), "Filter cannot be changed during processing!",
                        Toast.LENGTH_SHORT).show();
            }
            isOpened = false;
            getHideAnimation(property).start();
        }

    }

    private void openSubscriptionDialog() {
        // The tag lookup keeps a second tap from stacking another subscription dialog on one that
        // is already shown.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("subscriptionDialog");
        if (prev == null) {
            SubscriptionDialogFragment dialogFragment = new SubscriptionDialogFragment();
            dialogFragment.show(fm, "subscriptionDialog");
        }
    }

    /**
     * Maps a title to its filter code, for example "Enhance" to 2. An unknown title leaves the
     * field unchanged and returns the previous code.
     */
    private int getClickedFilterType(String text) {
        switch (text) {
            case "Default":
                filterType = 5;
                break;
            case "Dynamic":
                filterType = 4;
                break;
            case "Enhance":
                filterType = 2;
                break;
            case "RainVision":
                filterType = 1;
                break;
        }
        return filterType;
    }

    /**
     * Each group applies a tone curve read from a raw resource. filter4 adds a contrast pass at
     * 1.5 after its curve. The groups are rebuilt on every setup, including after rotation.
     */
    private void createFilters() {
        GlContrastFilter glContrastFilter = new GlContrastFilter();
        glContrastFilter.setContrast(1.5f);

        filter1 = new GlFilterGroup(
                new GlToneCurveFilter(getContext().getResources().openRawResource(R.raw.filter_1))
        );
        filter2 = new GlFilterGroup(
                new GlToneCurveFilter(getContext().getResources().openRawResource(R.raw.filter_2))
        );
        filter4 = new GlFilterGroup(
                new GlToneCurveFilter(getContext().getResources().openRawResource(R.raw.filter_4)),
                glContrastFilter
        );
        filter5 = new GlFilterGroup(
                new GlToneCurveFilter(getContext().getResources().openRawResource(R.raw.filter_5))
        );
    }
    //endregion

    //region returning from Video Analysis to the Main Screen
    private void getBack() {
        // Only a job that is still running is cancelled, because composer stays set after a job
        // completes.
        if (isProcessing && composer != null) {
            composer.cancel();
        }
        if (getActivity() != null) {
            // Shows the day/night switch again and replaces the fragment container with a new
            // camera fragment. When the fragment has no activity, only the cancel above takes
            // effect.
            getActivity().findViewById(R.id.day_night_switch).setVisibility(View.VISIBLE);
            DayModeCameraFragment mainCameraFragment = new DayModeCameraFragment();

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, mainCameraFragment)
                    .commit();
        }
    }
    //endregion

    //region functions for processing the video
    private void setFilter(int filterType) {
        // Playback is stopped and the view hidden because the file being shown is deleted and
        // replaced just below.
        if (mMediaPlayer != null) { // Because mMediaPlayer is null the first time the frag is created
            mMediaPlayer.stop();
        }
        mTextureView.setVisibility(View.GONE); //"delete" video that can not be accessed
        if (fileTemp != null && fileTemp.exists()) {
            fileTemp.delete();
        }
        // Each job writes a new file named after the current time in milliseconds, under a
        // BradaTro folder in the public Pictures directory. mkdirs creates that folder if needed.
        fileName = String.valueOf(System.currentTimeMillis());
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        fileTemp = new File(picturesDirectory, "BradaTro/" + fileName + ".mp4");
        fileTemp.getParentFile().mkdirs();
        // Codes other than 1, 2, 4 and 5 match no case, so no job starts; the previous file has
        // already been deleted by then.
        switch (filterType) {
            case 1: //RainVision
                processVideo(filter1, fileTemp);
                break;
            case 2: //Enhance
                processVideo(filter2, fileTemp);
                break;
            case 4: //Dynamic
                processVideo(filter4, fileTemp);
                break;
            case 5: //default
                processVideo(filter5, fileTemp);
                break;
        }
    }

    private void processVideo(GlFilterGroup filter, File fileTemp) {

        // The flags are set before the job starts, and the orientation lock keeps a rotation from
        // rebuilding the views while a job is running.
        isProcessing = true;
        isVideoCompleted = false;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // A composer left over from an earlier job is cancelled, and its player released, before a
        // new composer is created.
        if (composer != null){
            Log.i("videoAnalysis", "Composer not null");
            releasePlayer();
            composer.cancel();
            composer = null;
        }
        try {
            // PathUtils turns the content URI into a file path for the composer.
            // PRESERVE_ASPECT_FIT keeps the source proportions inside the output frame.
            composer = new GPUMp4Composer(PathUtils.getPathFromUri(getActivity(), uri),
                    fileTemp.getAbsolutePath())
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .filter(filter)
                    .listener(new GPUMp4Composer.Listener() {
                        @Override
                        public void onProgress(double v) {
                            // Progress callbacks may arrive after the fragment is detached, so the
                            // activity is checked each time. The progress bar is updated on the UI
                            // thread.
                            if (getActivity() != null) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                                getActivity().runOnUiThread(() -> {
                                    circleProgressBar.setVisibility(View.VISIBLE);
                                    circleProgressBar.setProgress((float) v);
                                });
                            }
                        }


                        @Override
                        public void onCompleted() {
                            // The flag is cleared before the activity check, so processing counts
                            // as finished even when the fragment is detached.
                            isProcessing = false;
                            if (getActivity() != null) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                Log.d("testVIDEO", "onCompleted()");
                                getActivity().runOnUiThread(() -> {
                                    circleProgressBar.setVisibility(View.GONE);
                                    // On the UI thread, the position is reset so the new file
                                    // plays from its start. The old player is released and a new
                                    // one is built on the finished file.
                                    progress = 0;
                                    releasePlayer();
                                    initializePlayer(fileTemp.getAbsolutePath());
                                });
                            }
                        }

                        @Override
                        public void onCanceled() {
                            // Only logged; the flags are left as they are by this callback.
                            Log.d("testVIDEO", "onCanceled");
                        }

                        @Override
                        public void onFailed(Exception exception) {
                            Log.e("testVIDEO", "onFailed()", exception);
                            // The error dialog, on either button, leads back to the camera screen
                            // through getBack.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> showErrorDialog());
                            }
                        }
                    })
                    .start();
        } catch (Throwable t) {
            t.printStackTrace();
            if (composer != null) {
                composer.cancel();
            }
            // Clearing the reference means the next processVideo does not cancel a composer that
            // never started. The failure ends processing and is shown as onFailed shows it.
            composer = null;
            isProcessing = false;
            // Undoes the orientation lock set at the top of this method.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            showErrorDialog();
        }

    }

    /**
     * Views are found through the activity rather than through the fragment's own view, so these
     * IDs must be unique in the activity's view tree. This method must be called again after every
     * new inflate.
     */
    private void getAllViews() {
        mBackButton = getActivity().findViewById(R.id.back_button);
        mSaveButton = getActivity().findViewById(R.id.save_button);
        circleProgressBar = getActivity().findViewById(R.id.progress_circular);

        mTextureView = getActivity().findViewById(R.id.analysis_video_view);

        filterBtn1Layout = getActivity().findViewById(R.id.filter_btn1_layout_image);
        filterBtn2Layout = getActivity().findViewById(R.id.filter_btn2_layout_image);
        filterBtn3Layout = getActivity().findViewById(R.id.filter_btn3_layout_image);
        filterBtn4Layout = getActivity().findViewById(R.id.filter_btn4_layout_image);

        // Each icon and label is looked up inside its own entry layout.
        filterBtn1 = filterBtn1Layout.findViewById(R.id.filter_btn1_menu_image);
        filterBtn1Text = filterBtn1Layout.findViewById(R.id.filter_btn1_text_image);
        filterBtn2 = filterBtn2Layout.findViewById(R.id.filter_btn2_menu_image);
        filterBtn2Text = filterBtn2Layout.findViewById(R.id.filter_btn2_text_image);
        filterBtn3 = filterBtn3Layout.findViewById(R.id.filter_btn3_menu_image);
        filterBtn3Text = filterBtn3Layout.findViewById(R.id.filter_btn3_text_image);
        filterBtn4 = filterBtn4Layout.findViewById(R.id.filter_btn4_menu_image);
        filterBtn4Text = filterBtn4Layout.findViewById(R.id.filter_btn4_text_image);
    }

    private void createMenu() {
        // The list is mapped in reverse, so it must hold at least four filters. Index 0, the
        // current filter, goes on the always-visible fourth entry, and index 3 goes on the first
        // entry, which travels farthest.
        List<Filter> filters = filterLab.getFilters();
        filterBtn1.setImageDrawable(filters.get(3).getImage());
        filterBtn1Text.setText(filters.get(3).getTitle());
        filterBtn2.setImageDrawable(filters.get(2).getImage());
        filterBtn2Text.setText(filters.get(2).getTitle());
        filterBtn3.setImageDrawable(filters.get(1).getImage());
        filterBtn3Text.setText(filters.get(1).getTitle());
        filterBtn4.setImageDrawable(filters.get(0).getImage());
        filterBtn4Text.setText(filters.get(0).getTitle());
    }

    /**
     * All twelve animators are added with separate play calls and no ordering, so they run
     * together over 300 ms. The labels are made visible first so their fade-in can be seen.
     */
    private AnimatorSet getShowAnimation(Property<View, Float> property) {
        filterBtn3Text.setVisibility(View.VISIBLE);
        filterBtn2Text.setVisibility(View.VISIBLE);
        filterBtn1Text.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        // Each entry moves one step further than the one before it, where a step is the entry
        // height plus 8 pixels. With filterHeight 120, the entries land at -128, -256 and -384.
        // The negative sign moves them up, or left in landscape.
        ObjectAnimator objectAnimatorBtn3 = ObjectAnimator.ofFloat(filterBtn3Layout, property, -(filterHeight + 8));
        ObjectAnimator objectAnimatorBtn2 = ObjectAnimator.ofFloat(filterBtn2Layout, property, -(filterHeight * 2 + 8 * 2));
        ObjectAnimator objectAnimatorBtn1 = ObjectAnimator.ofFloat(filterBtn1Layout, property, -(filterHeight * 3 + 8 * 3));

        ObjectAnimator objectAnimatorBtn3ScaleX = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 1f);
        ObjectAnimator objectAnimatorBtn2ScaleX = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 1f);
        ObjectAnimator objectAnimatorBtn1ScaleX = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 1f);

        ObjectAnimator objectAnimatorBtn3ScaleY = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 1f);
        ObjectAnimator objectAnimatorBtn2ScaleY = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 1f);
        ObjectAnimator objectAnimatorBtn1ScaleY = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 1f);

        ObjectAnimator objectAnimatorText3 = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 1f);
        ObjectAnimator objectAnimatorText2 = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 1f);
        ObjectAnimator objectAnimatorText1 = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 1f);
        animatorSet.setDuration(300);
        animatorSet.play(objectAnimatorBtn3);
        animatorSet.play(objectAnimatorBtn2);
        animatorSet.play(objectAnimatorBtn1);
        animatorSet.play(objectAnimatorBtn3ScaleX);
        animatorSet.play(objectAnimatorBtn2ScaleX);
        animatorSet.play(objectAnimatorBtn1ScaleX);
        animatorSet.play(objectAnimatorBtn3ScaleY);
        animatorSet.play(objectAnimatorBtn2ScaleY);
        animatorSet.play(objectAnimatorBtn1ScaleY);
        animatorSet.play(objectAnimatorText3);
        animatorSet.play(objectAnimatorText2);
        animatorSet.play(objectAnimatorText1);
        return animatorSet;
    }

    /**
     * Reverses the show animation: each entry returns to offset 5 at 0.9 scale and the labels fade
     * to zero.
     */
    private AnimatorSet getHideAnimation(Property<View, Float> property) {

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorBtn3 = ObjectAnimator.ofFloat(filterBtn3Layout, property, 5);
        ObjectAnimator objectAnimatorBtn2 = ObjectAnimator.ofFloat(filterBtn2Layout, property, 5);
        ObjectAnimator objectAnimatorBtn1 = ObjectAnimator.ofFloat(filterBtn1Layout, property, 5);

        ObjectAnimator objectAnimatorBtn3ScaleX = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 0.9f);
        ObjectAnimator objectAnimatorBtn2ScaleX = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 0.9f);
        ObjectAnimator objectAnimatorBtn1ScaleX = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 0.9f);

        ObjectAnimator objectAnimatorBtn3ScaleY = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator objectAnimatorBtn2ScaleY = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator objectAnimatorBtn1ScaleY = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 0.9f);

        ObjectAnimator objectAnimatorText3 = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 0f);
        ObjectAnimator objectAnimatorText2 = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 0f);
        ObjectAnimator objectAnimatorText1 = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 0f);
        animatorSet.setDuration(300);
        animatorSet.play(objectAnimatorBtn3);
        animatorSet.play(objectAnimatorBtn2);
        animatorSet.play(objectAnimatorBtn1);
        animatorSet.play(objectAnimatorBtn3ScaleX);
        animatorSet.play(objectAnimatorBtn2ScaleX);
        animatorSet.play(objectAnimatorBtn1ScaleX);
        animatorSet.play(objectAnimatorBtn3ScaleY);
        animatorSet.play(objectAnimatorBtn2ScaleY);
        animatorSet.play(objectAnimatorBtn1ScaleY);
        animatorSet.play(objectAnimatorText3);
        animatorSet.play(objectAnimatorText2);
        animatorSet.play(objectAnimatorText1);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterBtn3Text.setVisibility(View.INVISIBLE);
                filterBtn2Text.setVisibility(View.INVISIBLE);
                filterBtn1Text.setVisibility(View.INVISIBLE);
            }
        });
        return animatorSet;
    }
    //endregion

    //region resume/pause handling
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a String, which onCreate parses back into the Uri.
        outState.putString("URI", uri.toString());
    }

    @Override
    public void onPause() {
        // isPlayerPaused is set only when the player was actually playing, which lets onResume
        // tell a paused video from one that had already stopped.
        super.onPause();
        Log.d("Fragment_", "onPause()");
        isFragmentPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPlayerPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player paused by the lifecycle resumes only if the surface still exists. Otherwise
        // onSurfaceTextureAvailable restarts it when the surface returns.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && (isFragmentPaused || isPlayerPaused)) {
            if (mTextureView.isAvailable()) {
                mMediaPlayer.start();
                isPlayerPaused = false;
                isVideoCompleted = false;
            }
        } else if (isVideoCompleted) {
            mMediaPlayer.seekTo(mMediaPlayer.getDuration());
            mMediaPlayer.start();
            isPlayerPaused = false;
        }
        // Cleared last, so both branches above still see that the fragment had been paused.
        isFragmentPaused = false;
    }
    //endregion

    //region TextureView.SurfaceTextureListener methods
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("videoAnalysis", "ST available");
        try {
            if (!isPlayerPrepared) {
                prepareMediaPlayer(surface);
            } else if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.setSurface(new Surface(surface));
                mMediaPlayer.start();
            }
        } catch(IllegalStateException e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Fits the TextureView to the video inside the display. A landscape video takes the full
     * width, and any other video takes the full height.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight) {
        // A player without a video size, such as an audio-only file, reports 0x0 and is left as is.
        if (mp != null && videoWidth > 0 && videoHeight > 0) {

            // The screen size is read through the host activity at the time the video size is
            // reported, so it follows the current orientation.
            int surfaceWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
            int surfaceHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();

            ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();

            if (videoWidth > videoHeight) {
                lp.width = surfaceWidth;
                // Integer arithmetic: on a 1080x1920 display, a 1920x1080 video gets width 1080
                // and height 1080*1080/1920, which is 607. A square video goes to the else branch
                // and is sized by the display height.
                lp.height = surfaceWidth * videoHeight / videoWidth;
            } else {
                lp.width = surfaceHeight * videoWidth / videoHeight;
                lp.height = surfaceHeight;
            }
            mTextureView.setLayoutParams(lp);
        }
    }
    //endregion

    //region preparing and setting the video and player
    private void initializePlayer(String path) {
        // Builds a player for the given file. It is prepared right away if the surface already
        // exists, or later through the surface listener registered below.
        isVideoCompleted = false;
        mMediaPlayer = new MediaPlayer();
        try {
            // A failing data source is only logged; the player object is still kept.
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Making the view visible is what allows its surface to be created for the listener path.
        mTextureView.setVisibility(View.VISIBLE);
        if (mTextureView.isAvailable() && !isPlayerPrepared) {
            prepareMediaPlayer(mTextureView.getSurfaceTexture());
        }

        mTextureView.setSurfaceTextureListener(this);

        mMediaPlayer.setOnCompletionListener(mp -> isVideoCompleted = true);

        // The video starts automatically once prepared, unless the fragment is paused.
        mMediaPlayer.setOnPreparedListener(mp -> {
            if (!isFragmentPaused) {
                mp.start(); //start the video automatically when set
            }
        });
    }

    /**
     * prepare() is synchronous and runs on the calling thread. The saved position is applied after
     * it, because seeking needs a prepared player.
     */
    private void prepareMediaPlayer(SurfaceTexture surface) {
        Surface s = new Surface(surface);
        try {
            mMediaPlayer.setSurface(s);
            mMediaPlayer.prepare();
            // Marked as prepared only when prepare() returned without throwing.
            isPlayerPrepared = true;
            // Once the video's size is known, the view is resized to the video's proportions.
            mMediaPlayer.setOnVideoSizeChangedListener(this::setFitToFillAspectRatio);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (progress > 0) {
                mMediaPlayer.seekTo(progress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop, reset and release run in that order on an existing player. Nulling the field makes the
     * later null checks skip it, and clearing isPlayerPrepared makes the next surface prepare a
     * new player.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            isPlayerPrepared = false;
        }
        mMediaPlayer = null;
    }

    //endregion

    //show dialog on Exception
    private void showErrorDialog() {
        // Both the OK button and cancelling the dialog lead back to the camera screen. The dialog
        // needs the fragment to still have an activity.
        new AlertDialog.Builder(getActivity())
                .setTitle("Oops")
                .setMessage("This video could not be processed. Please, try another one")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    getBack();
                })
                .setOnCancelListener(dialog -> getBack())
                .create()
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // However the screen is left, the player is released and a running job is cancelled.
        releasePlayer();
        // The processing flag keeps a job that already completed from being cancelled, since
        // composer remains set after completion.
        if (isProcessing && composer != null) {
            composer.cancel();
        }
    }
}
