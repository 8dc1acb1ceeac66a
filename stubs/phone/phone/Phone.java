package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.TextureView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bradatro.app.presentation.BuildConfig;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.MainActivity;
import com.bradatro.app.presentation.ui.screens.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/**
 * Plays the phone that the app runs on here, in Robolectric: a back and a front camera, a GPS fix,
 * GPS on, a rotation-vector sensor and the permissions granted as a user tapping Allow would. Run as
 * the README's start command, it starts the weather replacement, launches the app from
 * SplashActivity and prints what the day and the night camera show. Tests use its device parts
 * too: a gallery app, a documents app, a media scanner, media that plays, and a screen whose
 * TextureViews show the frame the camera or video gives.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static final double LATITUDE = 35.22, LONGITUDE = -97.44;

    /** What the camera or the video shows now in a TextureView; null shows black. */
    public static Bitmap frame;

    /** The screen: a TextureView with a surface shows the current frame, scaled to its size. */
    @Implements(TextureView.class)
    public static class Screen extends ShadowView {
        @RealObject
        private TextureView mView;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (frame != null && mView.isAvailable()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = frame.getPixel(x * frame.getWidth() / width, y * frame.getHeight() / height);
                    }
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
            return bitmap;
        }
    }

    /** The gallery's media store: content://phone.gallery/<file path> has that file as its media data. */
    public static class Gallery extends ContentProvider {
        public static Uri uriOf(File file) {
            return Uri.parse("content://phone.gallery" + file.getPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A documents app: its Uris name a document with no file path behind it. */
    public static class Documents extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
    }

    /**
     * The media scanner: it adds a saved file to the gallery and answers on a binder thread, with
     * no Uri for a file that isn't there. A failure in the answer fails the call that asked.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                File file = new File(path);
                Throwable[] failure = new Throwable[1];
                Thread binder = new Thread(() -> callback.onScanCompleted(path, file.exists() ? Gallery.uriOf(file) : null));
                binder.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
                binder.start();
                try {
                    binder.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (failure[0] != null) {
                    throw new IllegalStateException(failure[0]);
                }
            }
        }
    }

    /** Sets up the device: camera, GPS fix at lat/lon with GPS on, rotation sensor, permissions. */
    public static void setUp(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Rect(0, 0, 4000, 3000), 4f);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Rect(0, 0, 2000, 1500), 1.5f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(latitude, longitude);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.PickActivity";
        for (String type : new String[]{"image/*", "video/*"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType(type), gallery);
        }
        Robolectric.setupContentProvider(Gallery.class, "phone.gallery");
        Robolectric.setupContentProvider(Documents.class, "phone.documents");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        frame = null;
    }

    private static void addCamera(String id, int facing, Rect activeArray, float maxZoom) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
        shadowCamera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        shadowCamera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadowCamera.set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, camera);
    }

    /** Gets a GPS fix at the position. */
    public static void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Starts the weather replacement where BuildConfig.API_ENDPOINT points. */
    public static WeatherServer startWeather(Path dataFile) throws Exception {
        WeatherServer server = new WeatherServer(URI.create(BuildConfig.API_ENDPOINT).getPort(), dataFile);
        server.start();
        return server;
    }

    /** Lies flat, the camera's top pointing at the heading in degrees. */
    public static void turnTo(int heading) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        double angle = -Math.toRadians(heading + 0.5);
        float[] rotationVector = {0f, 0f, (float) Math.sin(angle / 2), (float) Math.cos(angle / 2)};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(rotationVector).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** The view's surface is ready, as a hardware-drawn TextureView makes it, and its listener hears. */
    public static void makeAvailable(TextureView view) {
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    }

    /** The camera or video shows a new frame in the view and tells the view's listener. */
    public static void showFrame(TextureView view, Bitmap newFrame) {
        frame = newFrame;
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
    }

    /** Runs the main looper, on Robolectric's clock and real time, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting on the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        setUp(Double.parseDouble(System.getProperty("lat", "" + LATITUDE)),
                Double.parseDouble(System.getProperty("lon", "" + LONGITUDE)));
        WeatherServer server = startWeather(Paths.get("stubs/weather-data.json"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment")).dismiss();
        print("Day camera", main);
        main.findViewById(R.id.day_night_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("Night camera", main);
        server.stop();
    }

    private static void print(String title, FragmentActivity activity) throws InterruptedException {
        idleUntil(() -> !((TextView) activity.findViewById(R.id.warning_text)).getText().toString().isEmpty()
                || !((TextView) activity.findViewById(R.id.cimms_distance)).getText().toString().isEmpty());
        turnTo(Integer.parseInt(System.getProperty("heading", "45")));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + title);
        int[] ids = {R.id.cimms_distance, R.id.cimms_tornado_value, R.id.cimms_hail_value, R.id.cimms_wind_value,
                R.id.cimms_hail_size, R.id.warning_text, R.id.wind_distance, R.id.wind_speed_text,
                R.id.hail_distance, R.id.hail_size_text, R.id.tornado_distance, R.id.direction_value_text};
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            if (view.isShown()) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
        }
    }
}
