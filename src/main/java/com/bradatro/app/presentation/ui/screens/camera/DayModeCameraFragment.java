/*
 * Runs the day-mode camera screen. A CameraX back-camera preview feeds a CameraRenderer that draws
 * filtered frames into a GPUImageView; photos are captured from that view, rotated to the device's
 * physical orientation and saved as JPEGs. A pinch on the root view steps a crop-rect digital
 * zoom, a four-button menu switches filters (the "Dynamic" and "Enhance" labels need a
 * subscription), and the gallery button hands a picked image or video to an analysis fragment.
 * While resumed, weather is requested every 30 seconds through WeatherManager; its callbacks store
 * storm cells, a warning and storm reports, and each rotation-vector event redraws them against
 * the current heading. Lifecycle order matters: onViewCreated binds views, onStart posts
 * startCamera, onResume starts sensors and refresh, and onPause and onStop undo them and clear the
 * weather display.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.camera.core.CameraX;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.Application;
import com.bradatro.app.presentation.ui.entities.Cimms;
import com.bradatro.app.presentation.ui.entities.CompassAngle;
import com.bradatro.app.presentation.ui.entities.StormReport;
import com.bradatro.app.presentation.ui.entities.Warning;
import com.bradatro.app.presentation.ui.entities.WeatherResponse;
import com.bradatro.app.presentation.ui.network.WeatherManager;
import com.bradatro.app.presentation.ui.screens.analysis.ImageAnalysisFragment;
import com.bradatro.app.presentation.ui.screens.analysis.VideoAnalysisFragment;
import com.bradatro.app.presentation.ui.screens.camera.api.AutoFitPreviewBuilder;
import com.bradatro.app.presentation.ui.screens.camera.api.CameraRenderer;
import com.bradatro.app.presentation.ui.screens.camera.filters.Filter;
import com.bradatro.app.presentation.ui.screens.camera.filters.FilterLab;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingProvider;
import com.bradatro.app.presentation.ui.screens.tutorial.TutorialDialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Plays three roles: the camera view driven by CameraPresenter, the rotation-vector listener that
 * feeds the compass and decides which reports are shown, and the receiver of WeatherManager
 * results and errors.
 */
public class DayModeCameraFragment extends Fragment
        implements CameraContract.IView, SensorEventListener, WeatherManager.OnLoadListener {

    /**
     * Request codes for runtime permission prompts. onRequestPermissionsResult switches on them,
     * so each must stay distinct from the others in this group.
     */
    private static final int REQUEST_CODE_PERMISSION = 5;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 10;
    private static final int REQUEST_CODE_GALLERY_PERMISSION = 20;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 30;
    /**
     * Codes for activities started for a result. onActivityResult acts only on the two gallery
     * codes; an OK result for the GPS code falls to its default branch, and the next refresh tick
     * then finds GPS enabled.
     */
    private static final int GPS_REQUEST_CODE = 3;
    private static final int GALLERY_IMAGE_REQUEST_CODE = 1;
    private static final int GALLERY_VIDEO_REQUEST_CODE = 2;
    /**
     * Static, so it is shared by every instance. startCamera reads it from the back camera, and
     * the pinch handler uses it as the upper clamp for zoomLevel.
     */
    private static float maximumZoomLevel ;
    /**
     * Subfolder under the public Pictures directory that savePhoto writes into, creating it when
     * missing.
     */
    private static final String FOLDER_NAME = "BradaTro";

    /**
     * Full set that startCamera checks before opening the preview on devices below API 33; missing
     * any entry makes it request all of them instead of starting.
     */
    private static final String[] REQUIRED_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * API 33 and above use the media read permissions in place of READ_EXTERNAL_STORAGE;
     * getRequiredPermissions picks between the two arrays.
     */
    private static final String[] REQUIRED_PERMISSION_33 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * Only the camera permission, checked by the capture button before it grabs a frame.
     */
    private static final String[] REQUIRED_CAMERA_PERMISSION = {Manifest.permission.CAMERA};

    /**
     * Gallery read permission below API 33, chosen by getRequiredGalleryPermissions.
     */
    private static final String[] REQUIRED_GALLERY_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] REQUIRED_GALLERY_PERMISSION_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Checked on every weather tick; it is requested at most once, guarded by a persisted flag in
     * CameraPreferences.
     */
    private static final String[] REQUIRED_LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Filled by SensorManager.getOrientation with azimuth, pitch and roll in radians; prepUpdate
     * reads only the azimuth at index 0.
     */
    private float[] orientation = new float[3];
    /**
     * Scratch matrices reused on every sensor event: rMatTmp holds the raw rotation matrix and
     * rMat its remapped copy.
     */
    private float[] rMatTmp = new float[9];
    private float[] rMat = new float[9];
    /**
     * lastSpacingBucket is the previous finger span snapped to a multiple of 90 px, spacing is the
     * latest raw span from the scale detector, and prevTop and prevLeft hold the corner of the
     * last crop rect sent to the preview.
     */
    private float lastSpacingBucket,spacing,prevTop, prevLeft;
    /**
     * Rebuilt on every startCamera; stopCamera unbinds and clears it, and the pinch handler sends
     * crop rects to it.
     */
    private Preview mCameraPreview;
    /**
     * Surface the renderer draws filtered frames into; the capture button reads its current image.
     */
    private GPUImageView mImageView;
    private ImageButton mTakePhotoButton, mOpenExistingImageButton;
    private LocationSettingsRequest mLocationSettingsRequest;
    private CameraContract.IPresenter mPresenter;
    private WeatherManager mWeatherManager;
    private TextView zoomText;
    private SettingsClient mSettingsClient;
    private LocationManager mLocationManager;
    /**
     * Created in onCreate without an explicit looper, so it uses the main thread's looper; it runs
     * the delayed clear and the "Saved!" toast.
     */
    private Handler handler;
    /**
     * Clears the weather display when no fresh data arrives for 30 minutes after a network error
     * or a declined GPS request.
     */
    private Runnable clearDataRunnable;
    /**
     * Subscription for the 30-second weather refresh; null when no refresh is running.
     */
    private Disposable autoRefreshDisposable;
    private ScaleGestureDetector mScaleDetector;
    /**
     * fingerSpacing is the previous span bucket and stays 0 until the first two-finger event sets
     * a baseline; zoomLevel is the current zoom, kept between 1 and maximumZoomLevel by the clamps
     * in the touch handler.
     */
    private float fingerSpacing = 0, zoomLevel = 1;
    /**
     * Static and null until startCamera finds a back camera; the touch handler ignores pinches
     * while it is null, and the renderer is sized from it.
     */
    static Rect sensorInfoActiveArraySize;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Only records the latest physical rotation in degrees; it is enabled in onResume and disabled
     * in onPause.
     */
    private OrientationEventListener orientationEventListener;

    /**
     * True while the filter menu is expanded; a tap on the bottom button then applies a filter
     * instead of expanding again.
     */
    private boolean isOpened = false;
    /**
     * Guards against stacking several image/video chooser dialogs; the dialog's dismiss listener
     * resets it.
     */
    private boolean isDialogOpened = false;
    /**
     * Mirrors the billing state; it gates the two paid filters and every dialog opened through
     * showTextDialog.
     */
    private boolean isSubscribed = false;
    /**
     * Set by the first weather result after a resume and reset in onPause; startDelayedClearData
     * schedules nothing until it is true.
     */
    private boolean isDataReceived = false;
    /**
     * Ensures clearDataRunnable is posted at most once; a new result or onPause removes the
     * callback and resets the flag.
     */
    private boolean isRunnableScheduled = false;
    /**
     * Lets the system GPS-enable dialog be shown only once; later failures of the settings check
     * schedule the delayed clear instead.
     */
    private boolean isGpsAsked = false;

    /**
     * Layout 4 is the bottom button and shows the current filter (list index 0); layouts 3, 2 and
     * 1 slide up above it when the menu opens.
     */
    private LinearLayoutCompat filterBtn1Layout;
    private LinearLayoutCompat filterBtn2Layout;
    private LinearLayoutCompat filterBtn3Layout;
    private LinearLayoutCompat filterBtn4Layout;
    private ImageButton filterBtn1;
    private ImageButton filterBtn2;
    private ImageButton filterBtn3;
    private ImageButton filterBtn4;
    private TextView filterBtn1Text;
    private TextView filterBtn2Text;
    private TextView filterBtn3Text;
    private TextView filterBtn4Text;

    private TextureView mTextureView;

    /**
     * Measured height of the bottom button after its first layout; it sets how far the show
     * animation moves the other buttons.
     */
    private int filterHeight;
    /**
     * Last value returned by getClickedFilterType; it is also passed to FilterLab to reorder the
     * list.
     */
    private int filterType;

    /**
     * Degrees from OrientationEventListener, or -1 while the device lies flat; -1 matches none of
     * the capture ranges, so the photo is saved unrotated.
     */
    private int currentScreenOrientation;
    /**
     * Start angle for the next needle animation, so each rotation continues from where the
     * previous one ended.
     */
    private float lastDegree = 0.f;

    private ConstraintLayout mCimmsLayout;
    private LinearLayout mWarningLayout;
    private ConstraintLayout mWindLayout;
    private ConstraintLayout mHailLayout;
    private ConstraintLayout mTornadoLayout;
    private RelativeLayout mCompassLayout;

    private TextView mCimmsDistance;
    private TextView mCimmsTorProb;
    private TextView mCimmsHailProb;
    private TextView mCimmsWindProb;
    private TextView mCimmsHailSize;

    private TextView mWarningText;

    private TextView mWindDistance;
    private TextView mWindSpeed;
    private TextView mHailDistance;
    private TextView mHailSize;
    private TextView mTornadoDistance;
    private TextView mReportedText;

    private TextView mDirectionText;
    private ImageView mCompass;
    private ImageView mCompassArrow;
    private ImageView mCompassSensorArrow;

    /**
     * Storm cell currently on screen. The display loops run through the whole sorted list, so this
     * ends up as its last entry.
     */
    private Cimms cimms;
    /**
     * Cells from the latest result, sorted farthest first; null when the result has none or after
     * clearAllData.
     */
    private List<Cimms> cimmsList;
    /**
     * Last non-null report seen by updateStormReportsData.
     */
    private StormReport mStormReport;
    /**
     * First report of each event type in the latest result; prepUpdate shows each panel only while
     * the heading falls inside that report's range.
     */
    private StormReport stormReportTornado;
    private StormReport stormReportWind;
    private StormReport stormReportHail;
    private Warning warning;

    /**
     * Direction last given to the compass; the storm arrow is repositioned only when a different
     * direction arrives.
     */
    private String mLastDirection;

    /**
     * Shared FilterLab whose list order drives the menu: index 0 is the active filter and the one
     * the camera starts with.
     */
    private FilterLab filterLab;

    static {
        // Loads the native NativeImageProcessor library when the class is first initialised,
        // before any instance exists; a missing library fails that initialisation.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Created by each successful startCamera and null until then; filter clicks do nothing while
     * it is null, and analysis screens fall back to FilterLab's first filter.
     */
    private CameraRenderer mRenderer;

    /**
     * Sets up the objects that don't need views: the rotation sensor, location services, the
     * WeatherManager with this fragment as its listener, and the clear-data timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        mLocationManager = (LocationManager) Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);


        mSettingsClient = LocationServices.getSettingsClient(Application.getAppContext());
        // WeatherManager uses the fused client for location and calls back onWeatherLoaded or
        // onLoadingError on this fragment.
        mWeatherManager = new WeatherManager(fusedLocationClient);
        mWeatherManager.addListener(this);

        // Built from the manager's own location request, so the settings check in
        // loadWeatherIfGranted tests the same accuracy the manager will ask for.
        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mWeatherManager.getLocationRequest())
                .build();

        handler = new Handler();
        // Runs clearAllData after the 30-minute delay set in startDelayedClearData.
        clearDataRunnable = () -> {
            clearAllData();
        };

    }

    /**
     * Reads the subscription state, inflates the layout, locks the screen to portrait and wires
     * pinch zoom; the views themselves are bound later in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The host activity is cast to BillingProvider, so it must implement that interface; a
        // null activity skips the subscription setup and leaves isSubscribed false.
        BillingProvider billingProvider = (BillingProvider) getActivity();
        if (billingProvider != null) {
            isSubscribed = billingProvider.isSubscribed();
            // Keeps isSubscribed in step with later billing changes, so a purchase unlocks the
            // paid filters and dialogs without rebuilding the view.
            billingProvider.setOnSubscribeListener(isSubscribed -> {
                if (isSubscribed != this.isSubscribed) {
                    this.isSubscribed = isSubscribed;
                }
            });
        }
        // Reset on each new view, so a chooser flag left set by an earlier view can't block the
        // gallery button.
        isDialogOpened = false;
        View view = inflater.inflate(R.layout.fragment_day_mode_camera, container, false);
        // The screen is locked to portrait, which is why captured photos are rotated from the
        // OrientationEventListener reading rather than from the display rotation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The detector only records the span and shows or hides the zoom label; the zoom itself is
        // computed in the touch listener below.
        mScaleDetector = new ScaleGestureDetector(view.getContext(),new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                spacing = scaleGestureDetector.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                zoomText.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                zoomText.setVisibility(View.GONE);
            }
        });

        // Every event goes to the scale detector first, so spacing holds the current span before
        // the zoom math reads it.
        view.setOnTouchListener((v, event) -> {
            mScaleDetector.onTouchEvent(event);
            try{
            // Before startCamera has read the sensor size there is nothing to crop; returning
            // false leaves the event unconsumed.
            if(sensorInfoActiveArraySize == null){
                return false;
            }
            if (event.getPointerCount() == 2) {
                        // The span is rounded and snapped down to a multiple of 90 px, so zoom
                        // changes only when the fingers cross a bucket edge: 347.6 rounds to 348,
                        // and 348 - 78 = 270.
                        float currentFingerSpacing = Math.round(spacing);
                        Log.d("rounded",Float.toString(currentFingerSpacing));
                        currentFingerSpacing = currentFingerSpacing - (currentFingerSpacing % 90);

                        // Still in the same bucket as the last event, so the event is consumed
                        // without changing zoom; a bucket of 0 (span under 90 px) never counts as
                        // a repeat.
                        if(lastSpacingBucket != 0 && lastSpacingBucket == currentFingerSpacing){
                            return true;
                        }
                        lastSpacingBucket = currentFingerSpacing;
                        // Each bucket change moves zoom by 0.1, trimmed at the limits.
                        float delta = 0.1f;
                        // The first two-finger event only stores a baseline span, because there is
                        // nothing yet to compare with.
                        if (fingerSpacing != 0) {
                            if (currentFingerSpacing > fingerSpacing) {
                                // Clamps at the top: with zoom 3.95 and a maximum of 4, delta
                                // becomes 0.05 and zoom lands exactly on 4.0; at the maximum,
                                // delta is 0 and zoom stays put.
                                if (maximumZoomLevel - zoomLevel <= delta) {
                                    delta = maximumZoomLevel - zoomLevel;
                                }
                                zoomLevel = zoomLevel + delta;
                            } else if (currentFingerSpacing < fingerSpacing) {
                                // Clamps at the bottom, so zoom never goes below 1 (the uncropped
                                // sensor area).
                                if ((zoomLevel - delta) < 1f) {
                                    delta = zoomLevel - 1f;
                                }
                                zoomLevel = zoomLevel - delta;
                            }
                            // Keeps the crop centred and sized to the array divided by zoom: for a
                            // 4000x3000 array at zoom 2, ratio 0.5 gives crops of 2000 and 1500,
                            // and so the rect (1000, 750, 3000, 2250).
                            float ratio = 1 / zoomLevel;
                            int croppedWidth = sensorInfoActiveArraySize.width() - Math.round(sensorInfoActiveArraySize.width() * ratio);
                            int croppedHeight = sensorInfoActiveArraySize.height() - Math.round(sensorInfoActiveArraySize.height() * ratio);

                            Rect cropRect = new Rect(croppedWidth/2, croppedHeight/2,
                                    sensorInfoActiveArraySize.width() - croppedWidth/2,
                                    sensorInfoActiveArraySize.height() -croppedHeight/2);
                            // Skips re-sending a crop identical to the last one, which happens
                            // when a clamp leaves zoom unchanged.
                            if(prevLeft == cropRect.left && prevTop == cropRect.top){
                                return true;
                            }
                            prevTop = cropRect.top;
                            prevLeft = cropRect.left;
                            // A negative coordinate would need a ratio above 1, that is a zoom
                            // below 1; such a rect is not sent to the camera.
                            if(cropRect.left < 0 || cropRect.top < 0 || cropRect.right < 0 || cropRect.bottom < 0){
                                return false;
                            }
                            Log.d("ShowCurrentFinger",cropRect.toShortString()+" Current -> "+ currentFingerSpacing + " zoom-> "+ zoomLevel );
                            mCameraPreview.zoom(cropRect);
                            zoomText.clearComposingText();
                            zoomText.setText("Zoom: ");
                            // Shows only the first three characters of the float text, so
                            // 1.3000001 is displayed as "Zoom: 1.3x".
                            zoomText.append(Float.toString(zoomLevel), 0,3);
                            zoomText.append("x");
                        }

                        // The baseline follows every two-finger event, including the first one, so
                        // the next event is compared with this bucket.
                        fingerSpacing = currentFingerSpacing;
                    }
            }catch (Exception e){
                // Zoom errors are ignored
            }
            return true;
        });

        // Created here but enabled only in onResume; its value is read when a photo is taken.
        orientationEventListener =new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int i) {
                currentScreenOrientation = i;
            }
        };
        return view;
    }

    /**
     * Binds all views and creates the presenter, then wires capture, gallery, filter-menu and
     * info-panel clicks; it must run before onStart, which uses mTextureView and filterLab.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAllViews(view);
        mPresenter = new CameraPresenter(this);

        filterLab = FilterLab.getInstance(view.getContext());

        // Without camera permission the tap only requests it; the result handler then starts the
        // camera and the user taps again to capture.
        mTakePhotoButton.setOnClickListener((v) -> {
            if (!isPermissionGranted(REQUIRED_CAMERA_PERMISSION)) {
                requestPermissions(REQUIRED_CAMERA_PERMISSION, REQUEST_CODE_CAMERA_PERMISSION);
                return;
            }

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.resize);
            mTakePhotoButton.startAnimation(anim);

            try {
                Matrix matrix = new Matrix();
                // Captures from the GPUImageView rather than from the camera, so the saved photo
                // has the active filter applied.
                Bitmap bitmap = mImageView.capture();

                // Snaps the physical rotation to the nearest right angle within plus or minus 30
                // degrees: 100 gives a 90-degree turn. Readings in the gaps, such as 45, and -1
                // leave the matrix unrotated.
                int screenRotation = currentScreenOrientation;
                if(screenRotation >= 330 || screenRotation < 30) {
                    matrix.postRotate(0);
                }else if(screenRotation >= 60 && screenRotation < 120){
                    matrix.postRotate(90);
                }else if(screenRotation >= 150 && screenRotation < 210){
                    matrix.postRotate(180);
                }else if(screenRotation >= 240 && screenRotation < 300){
                    matrix.postRotate(270);
                }
                // Creates a rotated copy of the full frame; the final true argument turns on
                // bilinear filtering for the transform.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                savePhoto(rotatedBitmap);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        // Opens a chooser between image and video analysis once gallery permission is held;
        // without it the tap only requests permission.
        mOpenExistingImageButton.setOnClickListener(v -> {
            if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                requestPermissions(getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);
                return;
            }
            if (!isDialogOpened) {
                isDialogOpened = true;
                new AlertDialog.Builder(getContext())
                        .setTitle("Choose:")
                        .setMessage("Choose image or video analysis")
                        .setOnDismissListener(dialog -> isDialogOpened = false)
                        .setPositiveButton("Image",
                                (dialog, which) -> {
                                    // The presenter builds the pick intent, and the request code
                                    // tells onActivityResult which analysis screen to open.
                                    Intent composerIntent = mPresenter.openExistingImage(getContext());
                                    startActivityIfPossible(composerIntent, GALLERY_IMAGE_REQUEST_CODE);
                                })
                        .setNegativeButton("Video",
                                (dialog, which) -> {
                                    Intent composerIntent = mPresenter.openExistingVideo(getContext());
                                    startActivityIfPossible(composerIntent, GALLERY_VIDEO_REQUEST_CODE);
                                }).create().show();
            }
        });
        // Measures the bottom button once it has been laid out; the listener removes itself, so
        // filterHeight is set a single time per view.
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
        // Buttons 1 to 3 apply the filter named by their current label, which createMenu rewrites
        // after every choice.
        filterBtn1Layout.setOnClickListener(v -> {
            performOnFilterButtonClick(filterBtn1Text);
        });
        filterBtn2Layout.setOnClickListener(v -> {
            performOnFilterButtonClick(filterBtn2Text);
        });
        filterBtn3Layout.setOnClickListener(v -> {
            performOnFilterButtonClick(filterBtn3Text);
        });
        // The first tap on the bottom button expands the menu; a tap while it is open applies the
        // bottom filter and collapses the menu.
        filterBtn4Layout.setOnClickListener(v -> {
            if (!isOpened) {
                isOpened = true;
                getShowAnimation().start();
            } else {
                performOnFilterButtonClick(filterBtn4Text);
            }
        });

        // Each panel opens the full text of the item it shows; showTextDialog ignores empty text
        // and sends non-subscribers to the subscription dialog.
        mCimmsLayout.setOnClickListener(v -> {
            showTextDialog(cimms.description.toSpanned(), null);
        });
        mWarningLayout.setOnClickListener(v -> {
            showTextDialog(warning.description, null);
        });
        mWindLayout.setOnClickListener(v -> {
            showTextDialog(stormReportWind.remarks, null);
        });
        mHailLayout.setOnClickListener(v -> {
            showTextDialog(stormReportHail.remarks, null);
        });
        mTornadoLayout.setOnClickListener(v -> {
            showTextDialog(stormReportTornado.remarks, null);
        });

    }

    /**
     * On first launch the camera starts only after the tutorial is dismissed; otherwise it starts
     * straight away. Both paths post to mTextureView so the start runs after the view is attached
     * and its display is available.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (CameraPreferences.isFirstLaunch()) {
            TutorialDialogFragment tutorialDialog = new TutorialDialogFragment();
            tutorialDialog.setOnDismissListener(dialog -> {
                mTextureView.post(() -> {
                    startCamera(filterLab.getFilters().get(0).getId());
                });
            });
            tutorialDialog.show(getActivity().getSupportFragmentManager(), "TutorialDialogFragment");

            // Cleared as soon as the tutorial is shown, so it appears once even if the app is
            // closed before dismissal.
            CameraPreferences.setIsFirstLaunch(false);
        } else {
            mTextureView.post(() -> {

                startCamera(filterLab.getFilters().get(0).getId());

            });
        }
    }

    /**
     * Releases the camera whenever the fragment leaves the screen; onStart starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopCamera();
    }

    /**
     * Starts the work that must stop in onPause: orientation tracking, compass sensor updates and
     * the weather refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        orientationEventListener.enable();
        mDirectionText.setVisibility(View.VISIBLE);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        startAutoRefresh();
    }

    /**
     * Undoes onResume, cancels any pending clear and wipes the weather display straight away;
     * resetting both flags makes the next resume behave like a fresh start.
     */
    @Override
    public void onPause() {
        super.onPause();
        orientationEventListener.disable();
        mSensorManager.unregisterListener(this);
        stopAutoRefresh();
        handler.removeCallbacks(clearDataRunnable);
        clearAllData();
        isRunnableScheduled = false;
        isDataReceived = false;
    }

    /**
     * Starts the intent only if some installed activity can handle it, otherwise shows a toast;
     * nothing happens while the fragment is detached.
     */
    private void startActivityIfPossible(Intent intent, int requestCode) {
        if (getContext() != null) {
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivityForResult(intent, requestCode);
            } else {
                Toast.makeText(getContext(), "Unable to complete this action",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Maps a menu label to the renderer's filter type and stores it in filterType; an unknown
     * label keeps and returns the previous value.
     */
    private int getClickedFilterType( String title) {
        switch (title) {
            case "Default":
                this.filterType = 5;
                break;
            case "RainVision":
                this.filterType = 1;
                break;
            case "Enhance":
                this.filterType = 2;
                break;
            case "Dynamic":
                this.filterType = 4;
        }
        return this.filterType;
    }

    /**
     * Applies a filter chosen from the menu: the paid labels open the subscription dialog for
     * non-subscribers, and nothing happens before the camera has created a renderer.
     */
    private void performOnFilterButtonClick(TextView filterBtnText) {
        String filterName = filterBtnText.getText().toString();
        if (!isSubscribed) {
            if (filterName.equals("Dynamic") || filterName.equals("Enhance")) {
                openSubscriptionDialog();
                return;
            }
        }
        if (mRenderer == null) {
            return;
        }
        mRenderer.setFilterType(getClickedFilterType(filterName));
        // Reorders the lab's list by the chosen type; createMenu then reads that list back so the
        // buttons show the new order.
        filterLab.changeFiltersOrder(filterType);
        createMenu();
        isOpened = false;
        getHideAnimation().start();
    }

    /**
     * Every dialog shown here goes through the subscription check, including camera-error and
     * permission messages; a null listener gives an OK button that only dismisses.
     */
    private void showTextDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (!isSubscribed) {
            openSubscriptionDialog();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener == null ? (dialog, which) -> dialog.dismiss() : listener)
                    .create().show();
        }
    }

    /**
     * Looks the dialog up by tag first, so repeated taps don't stack several subscription dialogs.
     */
    private void openSubscriptionDialog() {
        // Check if Dialog is already shown
        SubscriptionDialogFragment subscriptionDialogFragment
                = (SubscriptionDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("subscriptionDialog");
        if (subscriptionDialogFragment == null) {
            subscriptionDialogFragment = new SubscriptionDialogFragment();
            subscriptionDialogFragment.show(getActivity().getSupportFragmentManager(),
                    "subscriptionDialog");
        }
    }

    /**
     * Binds every view field; each filter button's image and label are looked up inside their own
     * layout because their ids are specific to it.
     */
    private void getAllViews(View view) {
        mTextureView = view.findViewById(R.id.view_finder);
        mCompass = view.findViewById(R.id.compass);
        mCompassArrow = view.findViewById(R.id.compass_arrow);
        mCompassSensorArrow = view.findViewById(R.id.compass_sensor_arrow);

        filterBtn1Layout = view.findViewById(R.id.filter_btn1_layout);
        filterBtn2Layout = view.findViewById(R.id.filter_btn2_layout);
        filterBtn3Layout = view.findViewById(R.id.filter_btn3_layout);
        filterBtn4Layout = view.findViewById(R.id.filter_btn4_layout);

        filterBtn1 = filterBtn1Layout.findViewById(R.id.filter_btn1_menu);
        filterBtn1Text = filterBtn1Layout.findViewById(R.id.filter_btn1_text);
        filterBtn2 = filterBtn2Layout.findViewById(R.id.filter_btn2_menu);
        filterBtn2Text = filterBtn2Layout.findViewById(R.id.filter_btn2_text);
        filterBtn3 = filterBtn3Layout.findViewById(R.id.filter_btn3_menu);
        filterBtn3Text = filterBtn3Layout.findViewById(R.id.filter_btn3_text);
        filterBtn4 = filterBtn4Layout.findViewById(R.id.filter_btn4_menu);
        filterBtn4Text = filterBtn4Layout.findViewById(R.id.filter_btn4_text);

        zoomText = view.findViewById(R.id.zoom_text);

        mTakePhotoButton = view.findViewById(R.id.take_photo_button);
        mOpenExistingImageButton = view.findViewById(R.id.choose_image_button);
        mImageView = view.findViewById(R.id.temp_finder);

        mCimmsLayout = view.findViewById(R.id.cimms_layout);
        mWarningLayout = view.findViewById(R.id.warning_layout);
        mWindLayout = view.findViewById(R.id.wind_layout);
        mHailLayout = view.findViewById(R.id.hail_layout);
        mTornadoLayout = view.findViewById(R.id.tornado_layout);
        mCompassLayout = view.findViewById(R.id.compass_layout);

        mCimmsDistance = view.findViewById(R.id.cimms_distance);
        mCimmsTorProb = view.findViewById(R.id.cimms_tornado_value);
        mCimmsHailProb = view.findViewById(R.id.cimms_hail_value);
        mCimmsHailSize = view.findViewById(R.id.cimms_hail_size);
        mCimmsWindProb = view.findViewById(R.id.cimms_wind_value);

        mWarningText = view.findViewById(R.id.warning_text);

        mWindDistance = view.findViewById(R.id.wind_distance);
        mWindSpeed = view.findViewById(R.id.wind_speed_text);
        mHailDistance = view.findViewById(R.id.hail_distance);
        mHailSize = view.findViewById(R.id.hail_size_text);
        mTornadoDistance = view.findViewById(R.id.tornado_distance);
        mReportedText = view.findViewById(R.id.reported_label);

        mDirectionText = view.findViewById(R.id.direction_value_text);

    }

    /**
     * Makes the three labels visible, then slides buttons 3, 2 and 1 up by one, two and three
     * button heights plus 8 px per gap while scaling them and fading labels in. With filterHeight
     * 120 the offsets are -128, -256 and -384. Each play call starts its animator alongside the
     * rest, all over 300 ms, and the set is returned unstarted.
     */
    private AnimatorSet getShowAnimation() {
        filterBtn3Text.setVisibility(View.VISIBLE);
        filterBtn2Text.setVisibility(View.VISIBLE);
        filterBtn1Text.setVisibility(View.VISIBLE);
        AnimatorSet showSet = new AnimatorSet();
        ObjectAnimator translateYFilter1LayoutShow
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.TRANSLATION_Y, -(filterHeight + 8));
        ObjectAnimator translateYFilter2LayoutShow
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.TRANSLATION_Y, -(filterHeight * 2 + 16));
        ObjectAnimator translateYFilter3LayoutShow
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.TRANSLATION_Y, -(filterHeight * 3 + 24));

        ObjectAnimator scaleXFilter1LayoutShow
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 1f);
        ObjectAnimator scaleXFilter2LayoutShow
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 1f);
        ObjectAnimator scaleXFilter3LayoutShow
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 1f);

        ObjectAnimator scaleYFilter1LayoutShow
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 1f);
        ObjectAnimator scaleYFilter2LayoutShow
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 1f);
        ObjectAnimator scaleYFilter3LayoutShow
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 1f);

        ObjectAnimator showFilterBtn1Text
                = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 1f);
        ObjectAnimator showFilterBtn2Text
                = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 1f);
        ObjectAnimator showFilterBtn3Text
                = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 1f);

        showSet.setDuration(300);
        showSet.play(translateYFilter1LayoutShow);
        showSet.play(translateYFilter2LayoutShow);
        showSet.play(translateYFilter3LayoutShow);

        showSet.play(scaleXFilter1LayoutShow);
        showSet.play(scaleXFilter2LayoutShow);
        showSet.play(scaleXFilter3LayoutShow);

        showSet.play(scaleYFilter1LayoutShow);
        showSet.play(scaleYFilter2LayoutShow);
        showSet.play(scaleYFilter3LayoutShow);

        showSet.play(showFilterBtn1Text);
        showSet.play(showFilterBtn2Text);
        showSet.play(showFilterBtn3Text);

        return showSet;
    }

    /**
     * Moves the three buttons back to a 5 px offset at 0.9 scale and fades their labels out, all
     * at once over 300 ms.
     */
    private AnimatorSet getHideAnimation() {
        AnimatorSet hideSet = new AnimatorSet();
        ObjectAnimator translateYFilter1LayoutHide
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.TRANSLATION_Y, 5f);
        ObjectAnimator translateYFilter2LayoutHide
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.TRANSLATION_Y, 5f);
        ObjectAnimator translateYFilter3LayoutHide
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.TRANSLATION_Y, 5f);

        ObjectAnimator scaleXFilter1LayoutHide
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 0.9f);
        ObjectAnimator scaleXFilter2LayoutHide
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 0.9f);
        ObjectAnimator scaleXFilter3LayoutHide
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 0.9f);

        ObjectAnimator scaleYFilter1LayoutHide
                = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator scaleYFilter2LayoutHide
                = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator scaleYFilter3LayoutHide
                = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 0.9f);

        ObjectAnimator hideFilterBtn1Text
                = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 0f);
        ObjectAnimator hideFilterBtn2Text
                = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 0f);
        ObjectAnimator hideFilterBtn3Text
                = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 0f);
        hideSet.setDuration(300);
        hideSet.play(translateYFilter1LayoutHide);
        hideSet.play(translateYFilter2LayoutHide);
        hideSet.play(translateYFilter3LayoutHide);

        hideSet.play(scaleXFilter1LayoutHide);
        hideSet.play(scaleXFilter2LayoutHide);
        hideSet.play(scaleXFilter3LayoutHide);

        hideSet.play(scaleYFilter1LayoutHide);
        hideSet.play(scaleYFilter2LayoutHide);
        hideSet.play(scaleYFilter3LayoutHide);

        hideSet.play(hideFilterBtn1Text);
        hideSet.play(hideFilterBtn2Text);
        hideSet.play(hideFilterBtn3Text);

        // Labels become invisible only after the fade has finished, so the fade itself stays
        // visible.
        hideSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterBtn3Text.setVisibility(View.INVISIBLE);
                filterBtn2Text.setVisibility(View.INVISIBLE);
                filterBtn1Text.setVisibility(View.INVISIBLE);
            }
        });
        return hideSet;
    }

    /**
     * Opens the filtered preview: checks permissions, reads the back camera's sensor size and
     * maximum zoom, builds the preview use case and renderer, and binds them to this fragment's
     * lifecycle.
     */
    @Override
    public void startCamera(int filterId) {
        // Unbinding first means repeated calls from onStart, permission results or error retries
        // don't stack preview use cases.
        CameraX.unbindAll();

        // Missing permissions end this call with a request; onRequestPermissionsResult restarts
        // the camera once they are granted.
        if (!isPermissionGranted(getRequiredPermissions())) {
            requestPermissions(getRequiredPermissions(), REQUEST_CODE_PERMISSION);
            return;
        }

        if (getActivity() == null) {
            return;
        }
        CameraManager cameraManager=(CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameraManager != null) {
                // The two static fields take the values of the first back camera, the one the
                // preview uses. They are static and are shared by all instances of this fragment.
                for (String cameraId : cameraManager.getCameraIdList()) {
                    // To get camera parameter
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // Comparing through Integer.equals handles a camera that reports no lens
                    // facing without an unboxing exception.
                    if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(cameraCharacteristics.get(CameraCharacteristics.LENS_FACING))) {
                        // To get crop area
                        sensorInfoActiveArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        maximumZoomLevel = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Real metrics cover the whole display, system bars included, and give the target
        // resolution and aspect ratio for the preview.
        DisplayMetrics metrics = new DisplayMetrics();
        mTextureView.getDisplay().getRealMetrics(metrics);
        final Size screenSize = new Size(metrics.widthPixels, metrics.heightPixels);
        final Rational aspectRatio = new Rational(metrics.widthPixels,metrics.heightPixels);
        try {
            // Build the preview use case with rotation and resolution
            mCameraPreview = buildPreviewUseCase(aspectRatio, mTextureView.getDisplay().getRotation(), screenSize);
            // The renderer is sized to the sensor's active array; any exception in this block,
            // including one from a missing sensor size, leads to the error branch.
            mRenderer = new CameraRenderer(getContext(), sensorInfoActiveArraySize.width(), sensorInfoActiveArraySize.height(), mTextureView, mImageView, filterId);
            // The renderer receives the texture view's surface callbacks from here on.
            mTextureView.setSurfaceTextureListener(mRenderer);
            CameraX.bindToLifecycle(this, mCameraPreview);
            mTakePhotoButton.setClickable(true);
            createMenu();
        } catch (Exception e) {
            // The dialog's OK button retries with the same filter; until a retry succeeds, the
            // menu buttons and the capture button stay unclickable, and createMenu plus the
            // success path make them clickable again.
            showTextDialog("Unknown camera error.", (dialog, which) -> {
                startCamera(filterId);
            });
            filterBtn1Layout.setClickable(false);
            filterBtn2Layout.setClickable(false);
            filterBtn3Layout.setClickable(false);
            filterBtn4Layout.setClickable(false);
            mTakePhotoButton.setClickable(false);
        }
    }

    /**
     * Unbinds all CameraX use cases and clears the preview; also called from onStop.
     */
    @Override
    public void stopCamera() {
        CameraX.unbindAll();
        if (mCameraPreview != null) {
            mCameraPreview.clear();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 85 to Pictures/BradaTro, then asks the media scanner to
     * index it so it appears in galleries.
     */
    private void savePhoto(Bitmap bitmap) {
        // The current time in milliseconds is the file name, such as 1700000000000.jpg, under
        // Pictures/BradaTro.
        String fileName = String.valueOf(System.currentTimeMillis());

        try {
            final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final File file = new File(dir, FOLDER_NAME + "/" + fileName +".jpg");
            // Creates the BradaTro folder if it is missing; otherwise opening the stream
            // would fail.
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when compressing fails.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                outputStream.flush();
            }
            // The scan-complete callback is posted through handler, so the toast is shown on the
            // main thread.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{file.toString()}, null,
                    (path, uri) -> handler.post(() -> Toast.makeText(getContext(), "Saved!", Toast.LENGTH_SHORT).show()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the activity's day/night switch and replaces this fragment with the image analysis
     * screen; the transaction is not added to the back stack.
     */
    @Override
    public void startImageAnalysis(Uri imageUri) {
        getActivity().findViewById(R.id.day_night_switch).setVisibility(View.GONE);
        // The current filter type is handed to the analysis screen; without a started camera it is
        // the filter the camera would start with.
        ImageAnalysisFragment imageAnalysisFragment = ImageAnalysisFragment.newInstance(imageUri,
                mRenderer != null ? mRenderer.getFilterType() : filterLab.getFilters().get(0).getId());
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, imageAnalysisFragment, "imageAnalysisFragment")
                .commit();
    }

    /**
     * Same flow as startImageAnalysis, but for a picked video.
     */
    public void startVideoAnalysis(Uri videoUri) {
        getActivity().findViewById(R.id.day_night_switch).setVisibility(View.GONE);
        VideoAnalysisFragment videoAnalysisFragment = VideoAnalysisFragment.newInstance(videoUri,
                mRenderer != null ? mRenderer.getFilterType() : filterLab.getFilters().get(0).getId());
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, videoAnalysisFragment, "videoAnalysisFragment")
                .commit();
    }

    /**
     * Puts list index 0 on the bottom button and indexes 1, 2 and 3 on buttons 3, 2 and 1, so the
     * list must hold at least four filters. It also makes all four buttons clickable again.
     */
    private void createMenu() {
        List<Filter> filters = filterLab.getFilters();
        filterBtn1.setImageDrawable(filters.get(3).getImage());
        filterBtn1.setScaleType(ImageView.ScaleType.FIT_XY);
        filterBtn1Text.setText(filters.get(3).getTitle());
        filterBtn1Layout.setClickable(true);

        filterBtn2.setImageDrawable(filters.get(2).getImage());
        filterBtn2.setScaleType(ImageView.ScaleType.FIT_XY);
        filterBtn2Text.setText(filters.get(2).getTitle());
        filterBtn2Layout.setClickable(true);

        filterBtn3.setImageDrawable(filters.get(1).getImage());
        filterBtn3.setScaleType(ImageView.ScaleType.FIT_XY);
        filterBtn3Text.setText(filters.get(1).getTitle());
        filterBtn3Layout.setClickable(true);

        filterBtn4.setImageDrawable(filters.get(0).getImage());
        filterBtn4.setScaleType(ImageView.ScaleType.FIT_XY);
        filterBtn4Text.setText(filters.get(0).getTitle());
        filterBtn4Layout.setClickable(true);
    }

    /**
     * Configures a back-lens preview at the display's rotation and resolution;
     * AutoFitPreviewBuilder links it to mTextureView.
     */
    private Preview buildPreviewUseCase(Rational rational, int rotation, Size resolution) {
        PreviewConfig previewConfig =
                new PreviewConfig.Builder()
                        .setTargetRotation(rotation).setTargetResolution(resolution)
                        .setLensFacing(CameraX.LensFacing.BACK)
                        .build();

        return AutoFitPreviewBuilder.Companion.build(previewConfig, mTextureView);
    }

    /**
     * Stopping first keeps only one refresh running. The interval fires at once and then every 30
     * seconds, and ticks are delivered on the main thread.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        autoRefreshDisposable = Observable.interval(0, 30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(tick -> loadWeather());
    }

    /**
     * Disposes the refresh and nulls the field, so calling it twice is harmless.
     */
    private void stopAutoRefresh() {
        if (autoRefreshDisposable != null) {
            autoRefreshDisposable.dispose();
            autoRefreshDisposable = null;
        }
    }

    /**
     * Loads weather at once when the GPS provider is on. Otherwise it runs the settings check:
     * success loads, and a resolvable failure shows the system GPS dialog once; after that, each
     * failed check asks for the delayed clear.
     */
    private void loadWeatherIfGranted() {
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mWeatherManager.loadWeather();
        } else {
            Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(mLocationSettingsRequest);
            task.addOnSuccessListener(getActivity(), locationSettingsResponse -> {
                mWeatherManager.loadWeather();
            });
            task.addOnFailureListener(getActivity(), (Exception e) -> {
                // Failures from the settings client are treated as ApiException; status codes
                // other than RESOLUTION_REQUIRED are ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        if (!isGpsAsked) {
                            isGpsAsked = true;
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(getActivity(),
                                    GPS_REQUEST_CODE);
                        } else {
                            // Reached on every later tick after the user has been asked;
                            // startDelayedClearData posts the clear at most once.
                            startDelayedClearData();
                        }
                    } catch (Exception sie) {
                        // If the resolution dialog couldn't be started, the flag is reset so the
                        // next tick tries again.
                        isGpsAsked = false;
                    }
                }
            });
        }
    }

    /**
     * Runs on each refresh tick. Without location permission it requests it only if it has never
     * been asked before; after that, ticks do nothing until permission is granted elsewhere.
     */
    private void loadWeather() {
        if (isPermissionGranted(REQUIRED_LOCATION_PERMISSIONS)) {
            loadWeatherIfGranted();
        } else if (!CameraPreferences.isLocationAsked()) {
            CameraPreferences.setIsLocationAsked(true);
            requestPermissions(REQUIRED_LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION_PERMISSIONS);
        }
    }

    /**
     * ANDs the grant state of every listed permission. An empty array, or a fragment with no
     * context, skips the loop and returns true.
     */
    private boolean isPermissionGranted(String[] permissions) {
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            if(getContext() != null){
                permissionsGranted &=
                        ContextCompat.checkSelfPermission(
                                getContext(),
                                permission
                        ) == PackageManager.PERMISSION_GRANTED;
            }

        }
        return permissionsGranted;
    }

    /**
     * Picks the API 33 media-permission set on TIRAMISU and above.
     */
    private static String[] getRequiredPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? REQUIRED_PERMISSION_33
                : REQUIRED_PERMISSION;
    }
    private static String[] getRequiredGalleryPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? REQUIRED_GALLERY_PERMISSION_33
                : REQUIRED_GALLERY_PERMISSION;
    }

    /**
     * Handles each permission request code. The camera cases recheck the live permission state
     * rather than relying on grantResults alone before starting the preview.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // A refusal shows a dialog whose OK re-requests; a grant posts startCamera so it
                // runs after the view is attached.
                if (!isPermissionGranted(getRequiredPermissions())) {
                    showTextDialog(
                            "Permission is required for the application to work correctly.",
                            (dialog, which) -> requestPermissions(getRequiredPermissions(), REQUEST_CODE_PERMISSION));
                } else {
                    mTextureView.post(() -> {
                        // 5 is the type getClickedFilterType returns for "Default".
                        startCamera(5);
                    });
                }
                break;
            case REQUEST_CODE_LOCATION_PERMISSIONS:
                // Weather loads only when both the result array and the live check report the
                // permission granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && isPermissionGranted(REQUIRED_LOCATION_PERMISSIONS)) {
                    loadWeatherIfGranted();
                }
                break;
            case REQUEST_CODE_CAMERA_PERMISSION:
                // A denied first entry ends here without a message; the capture button asks again
                // on its next tap.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isPermissionGranted(REQUIRED_CAMERA_PERMISSION)) {
                        showTextDialog(
                                "Permission is required for the application to work correctly.",
                                (dialog, which) -> requestPermissions(REQUIRED_CAMERA_PERMISSION, REQUEST_CODE_CAMERA_PERMISSION));
                    } else {
                        mTextureView.post(() -> {
                            startCamera(5);
                        });
                    }
                }
                break;
            case REQUEST_CODE_GALLERY_PERMISSION:
                // Re-requests if the first entry was granted but another entry is still missing,
                // as with the two API 33 media permissions; the user taps the gallery button again
                // once all are granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                        requestPermissions(getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);
                    }
                }
                break;
        }
    }

    /**
     * Any non-OK result, such as a cancelled picker or a declined GPS dialog, restarts the camera
     * with the renderer's current filter, if a renderer exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            if (mRenderer != null) {
                mTextureView.post(() -> {
                    startCamera(mRenderer.getFilterType());
                });
            }
            return;
        }
        switch (requestCode) {
            case GALLERY_IMAGE_REQUEST_CODE:
                // For the picker codes, the intent's data holds the picked item's Uri.
                startImageAnalysis(data.getData());
                break;
            case GALLERY_VIDEO_REQUEST_CODE:
                startVideoAnalysis(data.getData());
                break;
            default:
                break;
        }
    }

    /**
     * Converts the rotation vector into a rotation matrix, remaps its axes to minus Y and minus Z,
     * and extracts the orientation angles. prepUpdate then turns the azimuth into the displayed
     * heading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rMatTmp , event.values);
            SensorManager.remapCoordinateSystem(rMatTmp, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_Z, rMat);
            SensorManager.getOrientation(rMat, orientation);
            prepUpdate();
        }
    }

    /**
     * Marks data as received and cancels any pending clear, then replaces the cells, the first
     * warning and the storm reports. A null response changes only these flags.
     */
    @Override
    public void onWeatherLoaded(WeatherResponse weatherResponse) {
        isDataReceived = true;
        handler.removeCallbacks(clearDataRunnable);
        isRunnableScheduled = false;
        if (weatherResponse != null) {
            if (weatherResponse.cimms != null && !weatherResponse.cimms.isEmpty()) {
                // Sorted farthest first: the display loops write every entry, so the nearest cell
                // is the one that stays shown and that drives the compass.
                Collections.sort(weatherResponse.cimms, Collections.reverseOrder());
                cimmsList = weatherResponse.cimms;
                prepCimmsUpdate();
            } else {
                cimms = null;
                cimmsList = null;
                mCimmsLayout.setVisibility(View.GONE);
            }

            if (weatherResponse.warning != null && !weatherResponse.warning.isEmpty()) {
                mWarningLayout.setVisibility(View.VISIBLE);
                updateWarningData(weatherResponse.warning.get(0));
            } else {
                warning = null;
                mWarningLayout.setVisibility(View.GONE);
            }

            // Cleared before refilling, so an event type missing from this response doesn't keep
            // an old report on screen.
            mStormReport = null;
            stormReportWind = null;
            stormReportHail = null;
            stormReportTornado = null;

            if (weatherResponse.stormReports != null && !weatherResponse.stormReports.isEmpty()) {
                updateStormReportsData(weatherResponse.stormReports);
            } else {
                mReportedText.setVisibility(View.GONE);
                mWindLayout.setVisibility(View.GONE);
                mHailLayout.setVisibility(View.GONE);
                mTornadoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every sensor event. The heading is azimuth in degrees plus 450, cast to int and then
     * taken modulo 360: an azimuth of -30 gives 420 % 360 = 60. An azimuth between -180 and 180
     * always gives 0 to 359.
     */
    private void prepUpdate() {
        int currentAngle = (int) (Math.toDegrees(this.orientation[0]) + 360.0 + 90.0) % 360;
        updateSensorPointer(currentAngle);
        mDirectionText.setText(String.format(Locale.getDefault(), "%d°", currentAngle));

        if (cimmsList == null || cimmsList.isEmpty()) {
            mCimmsLayout.setVisibility(View.GONE);
        } else {
            // Rewrites every cell in order, so the last entry of the farthest-first list is the
            // one left on screen and the one whose direction the compass gets.
            for (Cimms c : cimmsList) {
                this.cimms = c;
                updateCimmsData(cimms);
            }
            mCimmsLayout.setVisibility(View.VISIBLE);
            updateCompassPointer(cimms.direction);
        }

        // A report's range has the form "lower-upper" in degrees; its panel shows only while the
        // heading is inside that range.
        if (stormReportWind != null && inRange(stormReportWind.range.split("-"), currentAngle)) {
            mWindLayout.setVisibility(View.VISIBLE);
        } else {
            mWindLayout.setVisibility(View.GONE);
        }
        if (stormReportHail != null && inRange(stormReportHail.range.split("-"), currentAngle)) {
           mHailLayout.setVisibility(View.VISIBLE);
        } else {
            mHailLayout.setVisibility(View.GONE);
        }
        if (stormReportTornado != null && inRange(stormReportTornado.range.split("-"), currentAngle)) {
            mTornadoLayout.setVisibility(View.VISIBLE);
        } else {
            mTornadoLayout.setVisibility(View.GONE);
        }
        // The "reported" label follows the three panels and is visible if at least one of them is.
        if (mWindLayout.getVisibility() == View.VISIBLE || mHailLayout.getVisibility() == View.VISIBLE
                || mTornadoLayout.getVisibility() == View.VISIBLE) {
            mReportedText.setVisibility(View.VISIBLE);
        } else {
            mReportedText.setVisibility(View.GONE);
        }
    }

    /**
     * Tests a heading against a "lower-upper" range that may wrap past north. For "300-30", 350
     * and 10 match but 100 does not; equal bounds match only that exact value, and fewer than two
     * parts never match.
     */
    private boolean inRange(String[] bounds, int value) {
        if (bounds.length < 2) {
            return false;
        }
        int lower = Integer.parseInt(bounds[0]);
        int upper = Integer.parseInt(bounds[1]);
        if (lower < upper) {
            return value >= lower && value <= upper;
        } else if (lower > upper) {
            return (value >= lower && value < 360) || (value >= 0 && value <= upper);
        } else {
            return value == upper;
        }
    }

    /**
     * Animates the sensor needle from the previous heading to the new one around its centre over
     * 200 ms; fillAfter keeps the needle at the end angle. The needle is shown only while the
     * compass is.
     */
    private void updateSensorPointer(float degree) {
        RotateAnimation ra = new RotateAnimation(
                lastDegree,
                degree,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        ra.setDuration(200);
        ra.setFillAfter(true);
        mCompassSensorArrow.setVisibility(mCompass.getVisibility());
        mCompassSensorArrow.startAnimation(ra);
        lastDegree = degree;
    }

    /**
     * An empty direction hides the compass and storm arrow. Otherwise both are shown, and only a
     * changed direction recomputes the arrow's position from the compass layout size and animates
     * it there over 400 ms.
     */
    private void updateCompassPointer(String direction) {
        if (direction.isEmpty()) {
            mCompass.setVisibility(View.GONE);
            mCompassArrow.setVisibility(View.GONE);
        } else {
            int width = mCompassLayout.getWidth();
            int height = mCompassLayout.getHeight();
            mCompass.setVisibility(View.VISIBLE);
            mCompassArrow.setVisibility(View.VISIBLE);
            if (!direction.equals(mLastDirection)) {
                CompassAngle angle = CompassAngle.computeAngle(direction, width, height);
                Glide.with(getContext())
                        .load(R.drawable.storm)
                        .into(mCompassArrow);
                mCompassArrow.animate().y(angle.getY()).x(angle.getX()).setDuration(400);
            }
            mLastDirection = direction;
        }
    }

    /**
     * Only an UnknownHostException, a failed host lookup, schedules the delayed clear; other
     * errors leave the current data on screen.
     */
    @Override
    public void onLoadingError(Throwable throwable) {
        throwable.printStackTrace();
        if (throwable instanceof UnknownHostException) {
            startDelayedClearData();
        }
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes. It is posted only after data has been
     * received and only when no clear is already pending.
     */
    private void startDelayedClearData() {
        if (!isRunnableScheduled && isDataReceived) {
            handler.postDelayed(clearDataRunnable, 30 * 60 * 1000);
            isRunnableScheduled = true;
        }
    }

    /**
     * Accuracy changes are ignored; only the rotation values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Shows the new cells straight after a result, without waiting for the next sensor event,
     * using the same loop as prepUpdate.
     */
    private void prepCimmsUpdate() {
        if (cimmsList == null || cimmsList.isEmpty()) {
            mCimmsLayout.setVisibility(View.GONE);
        } else {
            for (Cimms c : cimmsList) {
                this.cimms = c;
                updateCimmsData(cimms);
            }
            mCimmsLayout.setVisibility(View.VISIBLE);
            updateCompassPointer(cimms.direction);
        }
    }

    /**
     * Fills the cell panel and colours each probability; a null cell leaves the panel unchanged.
     */
    private void updateCimmsData(Cimms cimms) {
        if (cimms != null) {
            this.cimms = cimms;
            mCimmsDistance.setText(getString(R.string.cimms_distance, cimms.distance));
            mCimmsTorProb.setText(cimms.ProbTor);
            updateProbColor(mCimmsTorProb, cimms.ProbTor);
            mCimmsHailProb.setText(cimms.ProbHail);
            updateProbColor(mCimmsHailProb, cimms.ProbHail);
            mCimmsHailSize.setText(cimms.mesh);
            mCimmsWindProb.setText(cimms.ProbWind);
            updateProbColor(mCimmsWindProb, cimms.ProbWind);
        }
    }

    /**
     * Strips "%" and colours by value: below 30 white, 30 to 49 orange, 50 to 100 red. "45%" gives
     * orange; a value above 100 keeps the previous colour.
     */
    private void updateProbColor(TextView textView, String prob) {
        int value = Integer.parseInt(prob.replace("%", ""));
        if (value < 30) {
            textView.setTextColor(Color.WHITE);
        } else if (value < 50) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.cimms_orange_color));
        } else if (value <= 100) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.cimms_red_color));
        }
    }

    /**
     * Shows the warning type through a string resource and keeps the warning for its detail
     * dialog.
     */
    private void updateWarningData(Warning warning) {
        if (warning != null) {
            this.warning = warning;
            mWarningText.setText(getString(R.string.warning_text, warning.type));
        }
    }

    /**
     * Only the first report of each event type fills its panel; later ones of the same type are
     * skipped. updateCompassPointer runs for every non-null report, so the compass ends on the
     * last report's direction, replacing the cell direction set earlier.
     */
    private void updateStormReportsData(List<StormReport> stormReports) {
        boolean isWindReceived = false;
        boolean isHailReceived = false;
        boolean isTornadoReceived = false;
        for (StormReport report : stormReports) {
            if (report != null) {
                mStormReport = report;
                if ("wind".equals(report.event) && !isWindReceived) {
                    isWindReceived = true;
                    stormReportWind = report;

                    mWindDistance.setText(String.format(Locale.getDefault(), "%dmi", report.distance));
                    // Removes every character except digits, dots and minus signs before adding
                    // the unit, so "65 MPH" is shown as "65mph".
                    mWindSpeed.setText(String.format("%smph",
                            report.size == null ? "" : report.size.replaceAll("[^\\d.-]", "")));
                    mWindSpeed.setVisibility(report.size == null || report.size.isEmpty()
                            ? View.GONE : View.VISIBLE);

                } else if ("hail".equals(report.event) && !isHailReceived) {
                    isHailReceived = true;
                    stormReportHail = report;

                    mHailDistance.setText(String.format(Locale.getDefault(), "%dmi", report.distance));
                    mHailSize.setText(String.format("%s in.",
                            report.size == null ? "" : report.size.replaceAll("[^\\d.-]", "")));
                    mHailSize.setVisibility(report.size == null || report.size.isEmpty()
                            ? View.GONE : View.VISIBLE);

                } else if ("tornado".equals(report.event) && !isTornadoReceived) {
                    isTornadoReceived = true;
                    stormReportTornado = report;

                    mTornadoDistance.setText(String.format(Locale.getDefault(), "%dmi", report.distance));

                }
                updateCompassPointer(report.direction);
            }
        }
    }

    /**
     * Hides every weather panel and the compass and nulls the cell and report fields, so later
     * sensor events keep those panels hidden until a new result arrives.
     */
    private void clearAllData() {
        mCompass.setVisibility(View.GONE);
        mCompassArrow.setVisibility(View.GONE);
        mCimmsLayout.setVisibility(View.GONE);
        mWarningLayout.setVisibility(View.GONE);
        mWindLayout.setVisibility(View.GONE);
        mHailLayout.setVisibility(View.GONE);
        mTornadoLayout.setVisibility(View.GONE);
        mReportedText.setVisibility(View.GONE);

        cimms = null;
        cimmsList = null;
        stormReportTornado = null;
        stormReportHail = null;
        stormReportWind = null;
    }
}
