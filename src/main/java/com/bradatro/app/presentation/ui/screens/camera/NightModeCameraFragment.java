/*
 * Shows a back-camera preview through CameraX and checks each analysis frame on a single-thread
 * executor for a sudden rise in bright luma bytes. When the rise passes a threshold set by the
 * sensitivity seek bar, it snapshots the preview, rotates the snapshot to the device orientation,
 * flags a photo as attached and hands the image to the presenter. While the fragment is resumed,
 * it asks WeatherManager for weather every 30 seconds and shows CIMMS cells, warnings and storm
 * reports from onWeatherLoaded, or schedules a clear from onLoadingError. A rotation-vector sensor
 * supplies the heading that turns the compass arrow and decides which storm reports appear.
 * onResume starts triggering, sensors and refresh, and onPause stops them and clears all shown
 * weather data.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.Application;
import com.bradatro.app.presentation.ui.entities.Cimms;
import com.bradatro.app.presentation.ui.entities.CompassAngle;
import com.bradatro.app.presentation.ui.entities.StormReport;
import com.bradatro.app.presentation.ui.entities.Warning;
import com.bradatro.app.presentation.ui.entities.WeatherResponse;
import com.bradatro.app.presentation.ui.network.WeatherManager;
import com.bradatro.app.presentation.ui.screens.camera.api.AutoFitPreviewBuilder;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the presenter's view, the rotation-vector listener and the weather listener at once. The
 * image analyzer reads trigger, shouldTrigger and currentScreenOrientation on cameraExecutor,
 * while the seek bar, the lifecycle methods and the orientation listener write them on the main
 * thread.
 */
public class NightModeCameraFragment extends Fragment implements CameraContract.NightMode.IView, SensorEventListener, WeatherManager.OnLoadListener {
    /**
     * Request codes that route results back into onActivityResult and onRequestPermissionsResult.
     */
    private static final int GALLERY_REQUEST_CODE = 1;
    private static final int REQUEST_CODE_PERMISSION = 5;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 10;
    private static final int REQUEST_CODE_GALLERY_PERMISSION = 20;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 30;
    /**
     * Bounds of the trigger fraction. convertValue maps a sensitivity of 25 to the maximum, 0.13,
     * and 75 to the minimum, 0.007, so a higher sensitivity needs a smaller rise in bright
     * samples.
     */
    private static final double TRIGGER_MIN_VALUE = 7.0 / 1000.0;
    private static final double TRIGGER_MAX_VALUE = 13.0 / 100.0;
    /**
     * Set requested before the camera starts. getRequiredPermissions uses REQUIRED_PERMISSION_33
     * instead on API 33 and later, where the storage read is replaced by the media image and video
     * reads.
     */
    private static final String[] REQUIRED_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private static final String[] REQUIRED_PERMISSION_33 = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private static final String[] REQUIRED_CAMERA_PERMISSION = {Manifest.permission.CAMERA};
    private static final String[] REQUIRED_GALLERY_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private static final String[] REQUIRED_GALLERY_PERMISSION_33 = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private static final String[] REQUIRED_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private TextureView mTextureView;
    private ImageCapture mImageCapture;
    private ImageAnalysis mImageAnalysis;
    private Preview mCameraPreview;
    private ExecutorService cameraExecutor;
    private ImageButton mOpenExistingVideoButton;
    private SeekBar mSensitivitySeekBar;
    private TextView mSensitivityText;
    private CountDownTimer mSensitivityTimer;
    private TextView mReportedText;

    private ImageView mCompass;
    private ImageView mCompassArrow;
    private ImageView mCompassSensorArrow;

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
    private TextView mDirectionText;

    /**
     * Direction last passed to updateCompassPointer; the storm arrow only moves when a new
     * direction differs from it.
     */
    private String mLastDirection;
    private CameraContract.NightMode.IPresenter mPresenter;


    private WeatherManager mWeatherManager;
    private LocationManager mLocationManager;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;
    /**
     * Reports kept by the latest load, at most one per event type, for prepUpdate's range checks
     * and the tap dialogs; null means none of that type.
     */
    private StormReport stormReportHail;
    private StormReport stormReportWind;
    private StormReport stormReportTornado;
    /**
     * cimms ends up as the last entry drawn from cimmsList, which is the nearest cell after
     * onWeatherLoaded sorts the list.
     */
    private Cimms cimms;
    private List<Cimms> cimmsList;
    private Warning warning;
    private Handler handler;
    /**
     * Kept in a field so removeCallbacks can cancel the exact instance that was posted.
     */
    private Runnable clearDataRunnable;
    private Disposable autoRefreshDisposable;

    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * Scratch arrays reused on every sensor event: rMatTmp holds the raw rotation matrix, rMat the
     * remapped one, and orientation the azimuth, pitch and roll in radians.
     */
    private float[] orientation = new float[3];
    private float[] rMatTmp = new float[9], rMat = new float[9];

    /**
     * isDataReceived turns true once any weather callback arrives and gates scheduling a clear;
     * isRunnableScheduled keeps clears from stacking; isGpsAsked limits the GPS resolution dialog
     * to one showing per fragment instance unless sending it fails.
     */
    private boolean isDataReceived = false, isRunnableScheduled = false, isGpsAsked = false;
    /**
     * Bright-sample count of the previous analyzed frame. -1 means no baseline yet, so the first
     * frame only seeds it and never triggers.
     */
    private int countBrightPixelsPrevCamera = -1;

    /**
     * Fraction of sampled bytes by which the bright count must rise between frames to fire a
     * capture.
     */
    private double trigger;
    /**
     * True only between onResume and onPause. While it is false the analyzer keeps updating its
     * baseline but never captures.
     */
    private boolean shouldTrigger = false;

    /**
     * Last value from the OrientationEventListener, 0 to 359 degrees or -1 when unknown; the
     * analyzer maps it to a snapshot rotation.
     */
    private int currentScreenOrientation;

    private OrientationEventListener orientationEventListener;
    private long lastUpdateAngle;
    /**
     * Angle the sensor arrow was last animated to, used as the start of the next rotation so each
     * animation continues from where the previous one ended.
     */
    private float lastDegree = 0;

    /**
     * Clears the stored sensitivity and the photo-attached flag first, so a new instance starts
     * from whatever getStoredSensitivity returns when nothing is stored, with capture not blocked
     * by an earlier snapshot.
     */
    public static NightModeCameraFragment newInstance(Context context) {
        CameraPreferences.removeStoredSensitivity(context);
        CameraPreferences.removeIsPhotoAttached();
        return new NightModeCameraFragment();
    }

    /**
     * Creates the collaborators once per fragment, not per view: the rotation-vector sensor, and a
     * WeatherManager fed by the fused location client that reports back through this fragment. The
     * settings request is built from the manager's own location request, so the GPS check covers
     * what the manager will ask for. The handler binds to the thread running onCreate, the main
     * thread.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        FusedLocationProviderClient fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(getContext());
        mLocationManager = (LocationManager) Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        mSettingsClient = LocationServices.getSettingsClient(Application.getAppContext());
        mWeatherManager = new WeatherManager(fusedLocationClient);
        mWeatherManager.addListener(this);

        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mWeatherManager.getLocationRequest()).build();

        handler = new Handler();
        clearDataRunnable = this::clearAllData;
    }

    /**
     * A new presenter and orientation listener are made each time the view is created, for example
     * after the detach and attach done by the gallery button. The listener only stores the angle
     * for the analyzer and is enabled in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mPresenter = new NightModeCameraPresenter(this);
        orientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int i) {
                Log.i("OrientationTest", "orientation = " + i);
                currentScreenOrientation = i;
            }
        };
        return inflater.inflate(R.layout.fragment_night_mode_camera, container, false);
    }

    /**
     * Reads the stored sensitivity once to set both the trigger and the seek bar, whose progress
     * is offset by 25: a stored 50 gives progress 25.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAllViews(view);

        // Single thread for analysis and capture callbacks; it is shut down in onDestroyView.
        cameraExecutor = Executors.newSingleThreadExecutor();
        setupSensitivityTimer();
        int sensitivity = CameraPreferences.getStoredSensitivity(getActivity());
        trigger = convertValue(sensitivity);

        // Posted to the texture view so that it runs after the view is attached, because
        // startCamera reads the view's display.
        mTextureView.post(this::startCamera);

        // Detaching and attaching the fragment recreates its view and camera setup before the
        // gallery flow. With gallery permissions missing, a tap only requests them and does not
        // open the picker.
        mOpenExistingVideoButton.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
            if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                ActivityCompat.requestPermissions(getActivity(), getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);
            } else {
                startActivityIfPossible(openExistingVideo(), GALLERY_REQUEST_CODE);
            }
        });

        mSensitivitySeekBar.setProgress(sensitivity - 25);
        mSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change stores progress plus 25 as the sensitivity, shows it as a percentage
                // label, restarts the 4-second hide timer and recomputes the trigger; progress 25
                // stores 50 and gives a trigger of about 0.0685.
                final int value = seekBar.getProgress() + 25;
                CameraPreferences.setStoredSensitivity(getActivity(), value);
                mSensitivityText.clearComposingText();
                mSensitivityText.setText(R.string.sensitivity_label);
                mSensitivityText.append(Integer.toString(value));
                mSensitivityText.append("%");
                mSensitivityText.setVisibility(View.VISIBLE);
                mSensitivityTimer.cancel();
                mSensitivityTimer.start();

                trigger = convertValue(value);
                Log.d("Value", trigger + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each tap shows the text of the entity last stored by the matching update method;
        // showTextDialog skips null or empty text.
        mCimmsLayout.setOnClickListener(view1 -> showTextDialog(cimms.description.toSpanned(), null));
        mWarningLayout.setOnClickListener(view1 -> showTextDialog(warning.description, null));
        mWindLayout.setOnClickListener(view1 -> showTextDialog(stormReportWind.remarks, null));
        mHailLayout.setOnClickListener(view1 -> showTextDialog(stormReportHail.remarks, null));
        mTornadoLayout.setOnClickListener(view1 -> showTextDialog(stormReportTornado.remarks, null));

    }

    /**
     * Arms triggering and starts the orientation listener, the sensor and the weather refresh;
     * startAutoRefresh loads once right away, then every 30 seconds.
     */
    @Override
    public void onResume() {
        super.onResume();
        shouldTrigger = true;
        orientationEventListener.enable();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        startAutoRefresh();
    }

    /**
     * Mirrors onResume, then cancels any pending delayed clear and clears at once. Both clear
     * flags are reset, so the next session schedules a clear only after it has loaded data again.
     */
    @Override
    public void onPause() {
        super.onPause();
        shouldTrigger = false;
        orientationEventListener.disable();
        mSensorManager.unregisterListener(this);
        stopAutoRefresh();
        handler.removeCallbacks(clearDataRunnable);
        clearAllData();
        isRunnableScheduled = false;
        isDataReceived = false;
    }

    /**
     * Only the executor is shut down here; the camera use cases are bound to this fragment's
     * lifecycle in startCamera.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraExecutor.shutdown();
    }

    @Override
    public FragmentManager getActivityFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    private void getAllViews(View view) {
        mTextureView = view.findViewById(R.id.view_finder);
        mCompass = view.findViewById(R.id.compass);
        mCompassArrow = view.findViewById(R.id.compass_arrow);
        mCompassSensorArrow = view.findViewById(R.id.compass_sensor_arrow);

        mOpenExistingVideoButton = view.findViewById(R.id.choose_image_button);
        mSensitivitySeekBar = view.findViewById(R.id.sensitivitySeekBar);
        mSensitivityText = view.findViewById(R.id.sensitivity_text);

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
     * Shows a toast instead of starting when there is no context or no activity can handle the
     * intent, which avoids the ActivityNotFoundException that startActivityForResult would throw.
     */
    private void startActivityIfPossible(Intent intent, int requestCode) {
        if (getContext() == null || intent.resolveActivity(getContext().getPackageManager()) == null) {
            Toast.makeText(getContext(), "Unable to complete this action",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * With no listener given, OK only dismisses the dialog; startCamera passes a listener that
     * retries itself.
     */
    private void showTextDialog(CharSequence text, DialogInterface.OnClickListener clickListener) {
        if (text != null && text.length() != 0) {
            new AlertDialog.Builder(getContext())
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, clickListener == null ? (dialog, which) -> dialog.dismiss() : clickListener)
                    .create()
                    .show();
        }
    }

    /**
     * Without every permission from getRequiredPermissions, it requests them and returns, and
     * onRequestPermissionsResult posts this method again once all are granted. Otherwise it stores
     * the back camera's active array size in a static field of DayModeCameraFragment. It sizes the
     * preview to the real display pixels, for example 1080 by 2340, and the capture to the full
     * sensor array. It then binds preview, capture and analysis to this fragment's lifecycle, and
     * any failure there shows a dialog whose OK calls startCamera again.
     */
    @SuppressLint({"MissingPermission", "UnsafeOptInUsageError"})
    @Override
    public void startCamera() {
        if (!isPermissionGranted(getRequiredPermissions())) {
            Log.e("PermissionError", "Need camera permission!");
            requestPermissions(getRequiredPermissions(), REQUEST_CODE_PERMISSION);
        } else {
            if (getActivity() == null){
                return;
            }
            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            if (manager != null){
                try {
                    // The first back camera's active array size, the camera bound below, is kept.
                    // That size becomes the capture resolution below.
                    for (String id: manager.getCameraIdList()){
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                        // Integer.valueOf(...).equals keeps a missing LENS_FACING value from being
                        // unboxed.
                        if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(characteristics.get(CameraCharacteristics.LENS_FACING))) {
                            DayModeCameraFragment.sensorInfoActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                            break;
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, so the preview target covers the full
            // physical screen.
            mTextureView.getDisplay().getRealMetrics(displayMetrics);

            Log.d("SIZE", displayMetrics.widthPixels +" -w; " + displayMetrics.heightPixels + " -h;");
            Size screenSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
            Rational previewRatio = new Rational(displayMetrics.widthPixels, displayMetrics.heightPixels);
            try {
                mCameraPreview = buildPreviewUseCase(previewRatio, mTextureView.getDisplay().getRotation(), screenSize);
                // When the static size is null, the call to width() throws, and the catch below
                // turns that into the retry dialog.
                mImageCapture = buildCapturingUseCase(new Rational(DayModeCameraFragment.sensorInfoActiveArraySize.width(), DayModeCameraFragment.sensorInfoActiveArraySize.height()), mTextureView.getDisplay().getRotation(), new Size(DayModeCameraFragment.sensorInfoActiveArraySize.width(), DayModeCameraFragment.sensorInfoActiveArraySize.height()));
                mImageAnalysis = buildAnalysisUseCase();

                CameraX.bindToLifecycle(this, mCameraPreview, mImageCapture, mImageAnalysis);
            } catch (Exception e) {
                showTextDialog("Unknown camera error.", (dialog, which) -> startCamera());
            }
            return;
        }
    }

    /**
     * Targets the given rotation and resolution on the back lens; AutoFitPreviewBuilder connects
     * the preview output to mTextureView.
     */
    private Preview buildPreviewUseCase(Rational aspectRatio, int targetRotation, Size targetResolution) {
        Log.d("PreviewUC", "" + aspectRatio + ' ' + targetRotation + ' ' + targetResolution);
        PreviewConfig pConfig = new PreviewConfig.Builder()
                .setTargetRotation(targetRotation)
                .setTargetResolution(targetResolution)
                .setLensFacing(CameraX.LensFacing.BACK)
                .build();
        return AutoFitPreviewBuilder.Companion.build(pConfig, mTextureView);
    }

    /**
     * Builds a maximum-quality capture at the given resolution and rotation, which
     * takePictureAsync uses.
     */
    private ImageCapture buildCapturingUseCase(Rational aspectRatio, int targetRotation, Size targetResolution) {
        ImageCaptureConfig iConfig = new ImageCaptureConfig.Builder()
                .setTargetResolution(targetResolution)
                .setTargetRotation(targetRotation)
                .setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
                .build();
        return  new ImageCapture(iConfig);
    }

    /**
     * ACQUIRE_LATEST_IMAGE gives the analyzer the newest frame and drops older ones when analysis
     * lags. The single-thread cameraExecutor analyzes frames one at a time, so two frames never
     * write countBrightPixelsPrevCamera at once.
     */
    private ImageAnalysis buildAnalysisUseCase() {
        ImageAnalysisConfig config = new ImageAnalysisConfig.Builder()
                .setLensFacing(CameraX.LensFacing.BACK)
                .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                .build();
        ImageAnalysis analysis = new ImageAnalysis(config);
        analysis.setAnalyzer(cameraExecutor, getAnalyzer());
        return analysis;
    }

    /**
     * Unbinds every use case from CameraX first, then clears each one that was built; the null
     * checks cover a call made before startCamera built them.
     */
    @Override
    public void stopCamera() {
        CameraX.unbindAll();
        if (mCameraPreview != null) {
            mCameraPreview.clear();
        }

        if (mImageCapture != null) {
            mImageCapture.clear();
        }

        if (mImageAnalysis != null) {
            mImageAnalysis.clear();
        }
    }

    @Override
    public ImageCapture getImageCapture() {
        return mImageCapture;
    }

    @Nullable
    @Override
    public ImageAnalysis getImageAnalysis() {
        return null;
    }

    /**
     * Runs 4000 ms, and its 1000 ms ticks do nothing. Because the seek bar cancels and restarts
     * the timer on every change, the label hides 4 seconds after the last change.
     */
    private void setupSensitivityTimer() {
        mSensitivityTimer = new CountDownTimer(4000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mSensitivityText.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Each case looks only at the first grant result. If that was granted but the whole set is
     * still incomplete, the same set is requested again. A full camera set posts startCamera on
     * the texture view, a gallery grant does not open the picker, and a location grant starts a
     * weather load directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isPermissionGranted(getRequiredPermissions())) {
                        requestPermissions(getRequiredPermissions(), REQUEST_CODE_PERMISSION);
                    } else {
                        mTextureView.post(this::startCamera);
                    }
                }
                break;
            case REQUEST_CODE_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isPermissionGranted(REQUIRED_CAMERA_PERMISSION)) {
                        requestPermissions(REQUIRED_CAMERA_PERMISSION, REQUEST_CODE_CAMERA_PERMISSION);
                    } else {
                        mTextureView.post(this::startCamera);
                    }
                }
                break;
            case REQUEST_CODE_GALLERY_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isPermissionGranted(getRequiredGalleryPermissions())) {
                        requestPermissions(getRequiredGalleryPermissions(), REQUEST_CODE_GALLERY_PERMISSION);
                    }
                }
                break;
            case REQUEST_CODE_LOCATION_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && isPermissionGranted(REQUIRED_LOCATION_PERMISSIONS)) {
                    loadWeatherIfGranted();
                }
                break;
        }
    }

    /**
     * A video picked with RESULT_OK replaces this fragment in fragment_container with the
     * night-mode video player for its Uri, after letting the orientation follow the sensor. Other
     * request codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                Uri resultUri = data.getData();
                Fragment videoNightFragment = new VideoPlayerNightModeFragment(resultUri);
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, videoNightFragment)
                        .commit();
            }
        }
    }

    private Intent openExistingVideo() {
        stopCamera();
        Intent videoIntent = new Intent(Intent.ACTION_PICK);
        videoIntent.setType("video/*");
        String[] mimeTypes = {"video/mp4", "video/mpeg"};
        videoIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return videoIntent;
    }

    /**
     * Wraps one capture in a Single. On success, the bytes of the first plane, for the buffer's
     * whole capacity, are decoded with BitmapFactory, and the image is closed before emitting. The
     * result is delivered on cameraExecutor unless the caller switches schedulers, and a capture
     * error forwards its cause.
     */
    @SuppressLint("CheckResult")
    private Single<Bitmap> takePictureAsync() {
        return Single.create(emitter -> {
                    mImageCapture.takePicture(cameraExecutor,
                            new ImageCapture.OnImageCapturedListener() {
                                @Override
                                public void onCaptureSuccess(ImageProxy image,
                                                             int rotationDegrees) {
                                    ByteBuffer byteBuffer = image.getImage().getPlanes()[0].getBuffer();
                                    int i = byteBuffer.capacity();
                                    byte[] bytes = new byte[i];
                                    byteBuffer.get(bytes);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, i, null);
                                    image.close();
                                    emitter.onSuccess(bitmap);
                                }

                                @Override
                                public void onError(
                                        ImageCapture.ImageCaptureError imageCaptureError,
                                        String message, Throwable cause) {
                                    emitter.onError(cause);
                                }
                            }
                    );
                }
        );
    }

    /**
     * ANDs the check for every permission; an empty array, or a call with no context, yields true
     * because the loop never clears the flag.
     */
    private boolean isPermissionGranted(@NonNull String[] permissions) {
        boolean permissionStatus = true;
        for (String permission : permissions) {
            if (getContext() != null) {
                permissionStatus &= ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return permissionStatus;
    }

    /**
     * On API 33 and later the single storage read is replaced by the separate image and video
     * media permissions; the gallery variant below follows the same rule.
     */
    private String[] getRequiredPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? REQUIRED_PERMISSION_33 : REQUIRED_PERMISSION;
    }

    private String[] getRequiredGalleryPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? REQUIRED_GALLERY_PERMISSION_33 : REQUIRED_GALLERY_PERMISSION;
    }

    /**
     * Counts the bytes above 100 among every tenth byte of plane 0 and compares the count with the
     * previous frame's. The threshold is limit / 10 in integer math times trigger: a 307200-byte
     * plane gives 30720 samples, and a trigger of 0.0685 makes 2104.32, so the count must rise by
     * at least 2105. Drops and small changes only move the baseline. A firing frame snapshots the
     * preview, rotates it, sets the photo-attached flag that blocks further captures, and passes
     * the bitmap to the presenter.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private ImageAnalysis.Analyzer getAnalyzer() {
        return (ImageProxy image, int rotationDegrees) -> {
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            double brightPixels = byteBuffer.limit() / 10 * trigger;
            int countBrightPixelsNew = 0;
            for (int i = 0; i < byteBuffer.limit(); i += 10) {
                if ((byteBuffer.get(i) & 0xFF) > 100) {
                    countBrightPixelsNew++;
                }
            }

            // While the fragment is not resumed, or while a photo is attached, frames still update
            // the baseline, so the next armed frame compares against a recent one.
            boolean isPhotoAttached = CameraPreferences.isPhotoAttached();
            if (!shouldTrigger || isPhotoAttached) {
                countBrightPixelsPrevCamera = countBrightPixelsNew;
                return;
            }
            if (countBrightPixelsNew - countBrightPixelsPrevCamera <= brightPixels
                    || countBrightPixelsPrevCamera == -1) {
                countBrightPixelsPrevCamera = countBrightPixelsNew;
                return;
            }
            Log.i("nightScreen", "countBrightPixelsNew = " + countBrightPixelsNew + " prev = " + countBrightPixelsPrevCamera + " threshold = " + brightPixels);
            // The snapshot is the on-screen preview taken from the TextureView, not the analysis
            // frame.
            Bitmap bitmap = mTextureView.getBitmap();
            Matrix matrix = new Matrix();
            // Only angles within 30 degrees of 90, 180 or 270 rotate the snapshot, by that amount.
            // Angles in the gaps (30 to 59, 120 to 149, 210 to 239, 300 to 329), angles near 0 and
            // the unknown -1 leave it unrotated; for example, 100 gives 90 and 135 gives none.
            if (currentScreenOrientation < 330 && currentScreenOrientation >= 30) {
                if (currentScreenOrientation >= 60 && currentScreenOrientation < 120) {
                    matrix.postRotate(90f);
                } else if (currentScreenOrientation >= 150 && currentScreenOrientation < 210) {
                    matrix.postRotate(180f);
                } else if (currentScreenOrientation >= 240 && currentScreenOrientation < 300) {
                    matrix.postRotate(270f);
                }
            } else {
                matrix.postRotate(0f);
            }
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            CameraPreferences.setIsPhotoAttached(true);
            mPresenter.showImage(rotated, null);
            countBrightPixelsPrevCamera = countBrightPixelsNew;
        };
    }

    /**
     * Disposes any earlier subscription first, so repeated resumes never stack timers. The
     * interval has no initial delay, so it loads at once and then every 30 seconds, and observeOn
     * delivers each tick on the main thread, where loadWeather may request permissions.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        autoRefreshDisposable = Observable.interval(0, 30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(value -> loadWeather());
    }

    /**
     * Nulls the field after disposing, so a second call does nothing.
     */
    private void stopAutoRefresh() {
        if (autoRefreshDisposable != null) {
            autoRefreshDisposable.dispose();
            autoRefreshDisposable = null;
        }
    }

    /**
     * With GPS on, it loads directly; otherwise the settings check runs, and success loads. A
     * failure that needs user resolution shows the system dialog to enable location once per
     * fragment instance. Later failures of that kind, once data has arrived and with no clear
     * pending, schedule clearAllData in 30 minutes, so old data does not stay on screen
     * indefinitely. Other failure codes do nothing.
     */
    private void loadWeatherIfGranted() {
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mWeatherManager.loadWeather();
        } else {
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(getActivity(), locationSettingsResponse -> mWeatherManager.loadWeather())
                    .addOnFailureListener(getActivity(), e -> {
                        int status = ((ApiException) e).getStatusCode();
                        if (status == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                if (!isGpsAsked) {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    isGpsAsked = true;
                                    rae.startResolutionForResult(getActivity(), GPS_REQUEST_CODE);
                                } else if (!isRunnableScheduled && isDataReceived) {
                                    handler.postDelayed(clearDataRunnable, TimeUnit.MINUTES.toMillis(30));
                                    isRunnableScheduled = true;
                                }
                            } catch (IntentSender.SendIntentException sendEx) {
                                // A failed send resets isGpsAsked, so the next refresh tries the
                                // dialog again.
                                isGpsAsked = false;
                                sendEx.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * The location permission request is made only once, tracked by
     * CameraPreferences.isLocationAsked; after that, a refresh tick without the permission does
     * nothing.
     */
    private void loadWeather() {
        if (isPermissionGranted(REQUIRED_LOCATION_PERMISSIONS)) {
            loadWeatherIfGranted();
        } else if (!CameraPreferences.isLocationAsked()){
            CameraPreferences.setIsLocationAsked(true);
            requestPermissions(REQUIRED_LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION_PERMISSIONS);
        }
    }

    /**
     * Request code passed with the location resolution dialog in loadWeatherIfGranted.
     */
    private static final int GPS_REQUEST_CODE = 3;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns the rotation vector into a rotation matrix and remaps its axes to minus Y and minus Z
     * before reading the orientation. The azimuth is left in radians in orientation[0] for
     * prepUpdate, which runs on every event at SENSOR_DELAY_NORMAL.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rMatTmp, event.values);
            SensorManager.remapCoordinateSystem(rMatTmp, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_Z, rMat);
            SensorManager.getOrientation(rMat, orientation);
            prepUpdate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Animates the sensor arrow about its center from lastDegree to the new degree over 400 ms.
     * setFillAfter keeps the final rotation after the animation ends, and the arrow copies the
     * compass's visibility, so it shows only along with the compass.
     */
    private void updateSensorPointer(float degree) {
        RotateAnimation rotate = new RotateAnimation(
                lastDegree, degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(400);
        rotate.setFillAfter(true);
        mCompassSensorArrow.setVisibility(mCompass.getVisibility());
        mCompassSensorArrow.startAnimation(rotate);
        lastDegree = degree;
    }

    /**
     * An empty direction hides the compass and the storm arrow; otherwise both are shown. Only
     * when the direction differs from the last one does it compute an x, y position inside the
     * compass layout with CompassAngle, load the storm drawable with Glide and move the arrow
     * there over 400 ms, so repeated calls with the same direction do no work. The layout size is
     * read on each call, so a layout that has not been measured yet gives 0 by 0.
     */
    private void updateCompassPointer(String direction) {
        if (direction.isEmpty()) {
            mCompass.setVisibility(View.GONE);
            mCompassArrow.setVisibility(View.GONE);
            return;
        }
        int compassHeight = mCompassLayout.getHeight();
        int compassWidth = mCompassLayout.getWidth();
        mCompass.setVisibility(View.VISIBLE);
        mCompassArrow.setVisibility(View.VISIBLE);
        if (!direction.equals(mLastDirection)) {
            CompassAngle compassAngle = CompassAngle.computeAngle(direction, compassWidth, compassHeight);
            Glide.with(getContext())
                    .load(R.drawable.storm)
                    .into(mCompassArrow);
            mCompassArrow.animate()
                    .y(compassAngle.getY())
                    .x(compassAngle.getX())
                    .setDuration(400);
        }
        mLastDirection = direction;
    }

    /**
     * Any callback counts as received data and cancels a pending clear, even with a null response,
     * which returns and leaves the last shown data. Otherwise the CIMMS cells, the first warning
     * and the storm reports are applied in that order. The storm report fields are reset first, so
     * reports missing from this response disappear.
     */
    @Override
    public void onWeatherLoaded(WeatherResponse weatherResponse) {
        isDataReceived = true;
        handler.removeCallbacks(clearDataRunnable);
        isRunnableScheduled = false;
        if (weatherResponse == null) {
            return;
        }

        if (weatherResponse.cimms != null && !weatherResponse.cimms.isEmpty()) {
            // Farthest first, so that prepCimmsUpdate and prepUpdate leave the nearest cell shown.
            Collections.sort(weatherResponse.cimms, Collections.reverseOrder());
            // The sorted list is kept because prepUpdate redraws it on every sensor event.
            cimmsList = weatherResponse.cimms;
            prepCimmsUpdate();
        } else {
            cimms = null;
            cimmsList = null;
            mCimmsLayout.setVisibility(View.GONE);
        }

        if (weatherResponse.warning != null && !weatherResponse.warning.isEmpty()) {
            mWarningLayout.setVisibility(View.VISIBLE);
            // Only the first warning in the list is shown.
            updateWarningData(weatherResponse.warning.get(0));
        } else {
            mWarningLayout.setVisibility(View.GONE);
        }

        stormReportWind = null;
        stormReportHail = null;
        stormReportTornado = null;
        if (weatherResponse.stormReports == null || weatherResponse.stormReports.isEmpty()) {
            mReportedText.setVisibility(View.GONE);
            mWindLayout.setVisibility(View.GONE);
            mHailLayout.setVisibility(View.GONE);
            mTornadoLayout.setVisibility(View.GONE);
            return;
        }
        updateStormReportsData(weatherResponse.stormReports);
    }

    /**
     * The heading is the azimuth in degrees plus 90, truncated to int and then wrapped to 0 to
     * 359: an azimuth of -90 gives 0, 45 gives 135 and -170 gives 280. It redraws the CIMMS cells
     * and the compass pointer, then shows each kept storm report only while the heading lies
     * inside that report's range. The reported label shows while any report does.
     */
    private void prepUpdate() {
        int degrees = (int) (Math.toDegrees(orientation[0]) + 360 + 90) % 360;
        updateSensorPointer(degrees);
        mDirectionText.setText(String.format(Locale.getDefault(), "%d\u00b0", degrees));

        if (cimmsList == null || cimmsList.isEmpty()) {
            mCimmsLayout.setVisibility(View.GONE);
        } else {
            // Every entry is written into the same views, so the last entry of the sorted list, the
            // nearest, is the one left on screen and in cimms.
            for(Cimms c: cimmsList){
                cimms = c;
                updateCimmsData(c);
            }
            updateCompassPointer(cimms.direction);
            mCimmsLayout.setVisibility(View.VISIBLE);
        }

        // A report kept by the last load shows while the camera faces into its range.
        if (stormReportWind != null && inRange(stormReportWind.range.split("-"), degrees)) {
            mWindLayout.setVisibility(View.VISIBLE);
        } else {
            mWindLayout.setVisibility(View.GONE);
        }

        if (stormReportHail != null && inRange(stormReportHail.range.split("-"), degrees)) {
            mHailLayout.setVisibility(View.VISIBLE);
        } else {
            mHailLayout.setVisibility(View.GONE);
        }

        if (stormReportTornado != null && inRange(stormReportTornado.range.split("-"), degrees)) {
            mTornadoLayout.setVisibility(View.VISIBLE);
        } else {
            mTornadoLayout.setVisibility(View.GONE);
        }

        if (mWindLayout.getVisibility() == View.VISIBLE
                || mHailLayout.getVisibility() == View.VISIBLE
                || mTornadoLayout.getVisibility() == View.VISIBLE) {
            mReportedText.setVisibility(View.VISIBLE);
        } else {
            mReportedText.setVisibility(View.GONE);
        }
    }

    /**
     * Only an UnknownHostException, after data has been shown and with no clear already pending,
     * schedules clearAllData after 1 minute; other errors leave the shown data in place. A
     * successful load in between cancels that clear in onWeatherLoaded.
     */
    @Override
    public void onLoadingError(Throwable throwable) {
        throwable.printStackTrace();
        if (!(throwable instanceof UnknownHostException) || isRunnableScheduled || !isDataReceived) {
            return;
        }
        handler.postDelayed(clearDataRunnable, TimeUnit.MINUTES.toMillis(1));
        isRunnableScheduled = true;
    }

    /**
     * Runs the same pass over cimmsList as prepUpdate, without the heading work: the nearest cell
     * ends up in cimms and on screen, and the compass points to its direction.
     */
    private void prepCimmsUpdate(){
        if (cimmsList == null || cimmsList.isEmpty()) {
            mCimmsLayout.setVisibility(View.GONE);
        } else {
            for(Cimms c: cimmsList){
                cimms = c;
                updateCimmsData(c);
            }
            mCimmsLayout.setVisibility(View.VISIBLE);
            updateCompassPointer(cimms.direction);
        }
    }

    /**
     * Writes one cell into the shared views and colors the three probability texts; the
     * probabilities are parsed by updateProbColor as integer percentages such as "45%".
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
     * Stores the warning for the tap dialog and puts its type into the warning_text template;
     * nothing changes for a null warning, and the text is not set when there is no application
     * context.
     */
    private void updateWarningData(Warning warning) {
        if (warning != null) {
            this.warning = warning;
            Context context = Application.getAppContext();
            if (context != null) {
                mWarningText.setText(context.getString(R.string.warning_text, warning.type));
            }
        }
    }

    /**
     * Keeps the first wind, hail and tornado report in list order and ignores later reports of the
     * same event. Sizes are stripped to digits, dots and minus signs, so "65 MPH" shows as
     * "65mph", and the size view hides when the size is null or empty. Every non-null report, kept
     * or not and of any event, moves the compass pointer. So the last report's direction replaces
     * the CIMMS direction set just before, until the next prepUpdate that has CIMMS cells.
     */
    private void updateStormReportsData(List<StormReport> stormReports) {
        boolean windSet = false;
        boolean hailSet = false;
        boolean tornadoSet = false;
        for (StormReport stormReport : stormReports) {
            if (stormReport == null){
                continue;
            }
            if ("wind".equals(stormReport.event) && !windSet) {
                stormReportWind = stormReport;
                mWindDistance.setText(String.format(Locale.getDefault(), "%dmi", stormReport.distance));
                mWindSpeed.setText(String.format("%smph", stormReport.size == null ? "" : stormReport.size.replaceAll("[^\\d.-]", "")));
                mWindSpeed.setVisibility(stormReport.size != null && !stormReport.size.isEmpty() ? View.VISIBLE : View.GONE);
                windSet = true;
            } else if ("hail".equals(stormReport.event) && !hailSet) {
                stormReportHail = stormReport;
                mHailDistance.setText(String.format(Locale.getDefault(), "%dmi", stormReport.distance));
                mHailSize.setText(String.format("%s in.", stormReport.size == null ? "" : stormReport.size.replaceAll("[^\\d.-]", "")));
                mHailSize.setVisibility(stormReport.size != null && !stormReport.size.isEmpty() ? View.VISIBLE : View.GONE);
                hailSet = true;
            } else if ("tornado".equals(stormReport.event) && !tornadoSet) {
                stormReportTornado = stormReport;
                mTornadoDistance.setText(String.format(Locale.getDefault(), "%dmi", stormReport.distance));
                tornadoSet = true;
            }
            updateCompassPointer(stormReport.direction);
        }
    }

    /**
     * Hides all weather views and drops the CIMMS and storm report data, so prepUpdate keeps those
     * views hidden until a new load. The warning and mLastDirection keep their values, so the same
     * direction after a clear shows the arrow where it was, without moving it.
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

    /**
     * Parses a percentage such as "45%" to 45. Values under 30 are white, 30 to 49 orange and 50
     * to 100 red, and a value above 100 keeps whatever color the view already had.
     */
    private void updateProbColor(TextView textView, String value){
        int val = Integer.parseInt(value.replace("%", ""));
        if (val < 30){
            textView.setTextColor(Color.WHITE);
        }else if (val < 50){
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.cimms_orange_color));
        }else if (val <= 100){
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.cimms_red_color));
        }
    }

    /**
     * Checks a heading against a "start-finish" range in degrees, inclusive at both ends. When
     * start exceeds finish, the range wraps through 0: "330-30" holds 350 and 10 but not 180.
     * Equal ends match only that degree, and a string without two parts matches nothing.
     */
    private boolean inRange(String[] ranges, int degree){
        if (ranges.length< 2){
            return false;
        }
        int start = Integer.parseInt(ranges[0]);
        int finish = Integer.parseInt(ranges[1]);

        if (start < finish){
            return degree >= start && degree <= finish;
        }
        if (start > finish){
            return (degree >= start && degree < 360) || (degree >= 0 && degree <= finish);
        }
        return degree == finish;
    }

    /**
     * Linear map from the stored sensitivity to the trigger: 25 gives 0.13, 50 gives 0.0685 and 75
     * gives 0.007, and each step of 1 lowers the trigger by 0.00246.
     */
    private double convertValue(int progress) {
        return (progress - 25) * (TRIGGER_MIN_VALUE - TRIGGER_MAX_VALUE) / 50 + TRIGGER_MAX_VALUE;
    }
}
