package com.bradatro.app.presentation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraX;
import androidx.camera.core.UseCase;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bradatro.app.presentation.ui.screens.MainActivity;
import com.bradatro.app.presentation.ui.screens.camera.CameraPreferences;
import com.bradatro.app.presentation.ui.screens.camera.filters.FilterLab;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import phone.Phone;
import weatherserver.WeatherServer;

/**
 * Runs the app on the phone in stubs/phone: each test starts MainActivity, as the splash does, and
 * drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Screen.class, Phone.Scanner.class})
public abstract class AppTestBase {

    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    private WeatherServer weather;

    @Before
    public void setUpPhone() throws Exception {
        Phone.setUp(Phone.LATITUDE, Phone.LONGITUDE);
        weather = Phone.startWeather(Paths.get("stubs/weather-data.json"));
        FilterLab.getInstance(RuntimeEnvironment.getApplication()).resetFiltersOrder();
        CameraX.unbindAll();
    }

    @After
    public void stopWeather() {
        weather.stop();
    }

    /** Starts the app after its first launch, so no tutorial shows. */
    protected MainActivity start() {
        CameraPreferences.setIsFirstLaunch(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger taps the middle of the view where the window draws it, as the user sees it. */
    protected void tap(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * view.getScaleX() / 2;
        float y = at[1] + view.getHeight() * view.getScaleY() / 2;
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected void touch(MotionEvent event) {
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /** Opens a filter menu with a tap on button 4 and lets its fan finish. */
    protected void openMenu(int button4) {
        tap(button4);
        idleFor(300);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    protected static <T extends UseCase> T bound(Class<T> type) {
        T found = null;
        for (UseCase useCase : CameraX.getBoundUseCases()) {
            if (type.isInstance(useCase)) {
                found = type.cast(useCase);
            }
        }
        return found;
    }

    /** The app's saved photos or videos, named by the time they were taken. */
    protected static File[] saved(String extension) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BradaTro")
                .listFiles((dir, name) -> name.matches("\\d+\\." + extension));
    }

    /** The player a video screen plays its video with. */
    protected static MediaPlayer player(Fragment screen) throws ReflectiveOperationException {
        Field player = screen.getClass().getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(screen);
    }

    /** Play billing reports the user's subscription purchase, in the given purchase state. */
    protected void purchase(int purchaseState) throws JSONException {
        activity.getBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"yearly_subscription\",\"purchaseState\":"
                        + purchaseState + ",\"purchaseToken\":\"t\"}", "s")));
    }

    /** The system picker answers the pending request with the picked Uri. */
    protected void pick(Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
