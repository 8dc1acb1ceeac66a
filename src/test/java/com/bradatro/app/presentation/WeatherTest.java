/*
 * Tests the weather overlay against the fix that Phone reports. Before each test the RxJava
 * computation scheduler is replaced by refreshClock, and it is reset after, so the overlay's
 * periodic refresh fires only when a test triggers or advances that clock. refresh fires the first
 * tick, waits until the distance texts change and then turns the phone. facing turns the phone and
 * checks which storm report rows and the "Reported:" label show.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bradatro.app.presentation.ui.entities.CompassAngle;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import phone.Phone;

/** The weather overlay, its details and the compass, on both cameras. */
public class WeatherTest extends AppTestBase {

    /** The overlay's 30 s refresh runs on this clock. */
    private final TestScheduler refreshClock = new TestScheduler();

    @Before
    public void useRefreshClock() {
        // Every computation scheduler that RxJava hands out is now this test clock, so periodic
        // work moves only when a test triggers it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> refreshClock);
    }

    @After
    public void resetRxJava() {
        // Resetting removes the handler, so later tests get RxJava's own schedulers.
        RxJavaPlugins.reset();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The screen's first refresh tick comes, the app waits for the weather's answer, and the phone turns. */
    private void refresh(int heading) throws InterruptedException {
        // The two distance texts from before the tick are kept, and the wait ends as soon as
        // either changes, which marks the answer as shown.
        String before = text(R.id.cimms_distance) + text(R.id.wind_distance);
        refreshClock.triggerActions();
        Phone.idleUntil(() -> !before.equals(text(R.id.cimms_distance) + text(R.id.wind_distance)));
        // The phone turns only after the answer is shown, then half a second passes on the looper.
        Phone.turnTo(heading);
        idleFor(500);
    }

    /** Facing the heading, only the given storm reports show, and "Reported:" with them. */
    private void facing(int heading, int... reports) {
        Phone.turnTo(heading);
        idle();
        for (int id : new int[]{R.id.wind_layout, R.id.hail_layout, R.id.tornado_layout}) {
            // A row must be visible exactly when its id is among reports; the heading in the
            // message names the failing direction.
            boolean shown = Arrays.stream(reports).anyMatch(report -> report == id);
            assertEquals(heading + "°", shown ? View.VISIBLE : View.GONE, visibility(id));
        }
        assertEquals(reports.length > 0 ? View.VISIBLE : View.GONE, visibility(R.id.reported_label));
    }

    @Test
    public void overlayShowsTheEventsNearTheFixOnBothCameras() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler log = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // A handler on the root logger collects the messages of every logger that passes records
        // up.
        Logger.getLogger("").addHandler(log);
        // The day pass starts the activity, and the night pass reuses it through the switch, so
        // each camera runs its own refresh against the same values.
        for (boolean night : new boolean[]{false, true}) {
            if (night) {
                tap(R.id.day_night_switch);
            } else {
                start();
            }
            refresh(40);
            assertEquals("12 mi", text(R.id.cimms_distance));
            assertEquals("12%", text(R.id.cimms_tornado_value));
            assertEquals("45%", text(R.id.cimms_hail_value));
            assertEquals("60%", text(R.id.cimms_wind_value));
            assertEquals("1.25 in", text(R.id.cimms_hail_size));
            assertEquals("Tornado Warning", text(R.id.warning_text));
            assertEquals("18mi", text(R.id.wind_distance));
            assertEquals("65mph", text(R.id.wind_speed_text));
            assertEquals("15mi", text(R.id.hail_distance));
            assertEquals("1.75 in.", text(R.id.hail_size_text));
            assertEquals("6mi", text(R.id.tornado_distance));
            for (int id : new int[]{R.id.cimms_layout, R.id.warning_layout, R.id.compass, R.id.compass_arrow}) {
                assertEquals(View.VISIBLE, visibility(id));
            }
            View compass = activity.findViewById(R.id.compass_layout);
            // The arrow's expected position comes from CompassAngle for "NE" over the compass
            // layout's size, within half a pixel.
            CompassAngle northEast = CompassAngle.computeAngle("NE", compass.getWidth(), compass.getHeight());
            View storm = activity.findViewById(R.id.compass_arrow);
            assertEquals(northEast.getX(), storm.getX(), 0.5);
            assertEquals(northEast.getY(), storm.getY(), 0.5);

            // Wind lies at 25-69°, hail at 196-240°, the tornado at 338-22°, through north.
            facing(40, R.id.wind_layout);
            facing(220, R.id.hail_layout);
            // 130 lies in none of the three ranges, so no row and no "Reported:" label show; 10
            // falls in the tornado range that wraps past 360.
            facing(130);
            facing(10, R.id.tornado_layout);
        }
        Logger.getLogger("").removeHandler(log);
        // The release build keeps the requests, which carry the fix, out of the log.
        assertEquals(0, logged.stream().filter(message -> message.contains("35.22")).count());
    }

    @Test
    public void probabilitiesAreColouredAndTheOverlayHidesWithNothingNear() throws Exception {
        // The fix is moved before start, so the first refresh already asks about this place.
        Phone.moveTo(35.9, -97.6);
        start();
        refresh(150);
        assertEquals("12%", text(R.id.cimms_tornado_value));
        // Here 12% stays white, while hail and wind take the orange and red colours from
        // resources.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.cimms_tornado_value)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.cimms_orange_color),
                ((TextView) activity.findViewById(R.id.cimms_hail_value)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.cimms_red_color),
                ((TextView) activity.findViewById(R.id.cimms_wind_value)).getCurrentTextColor());
        // At this fix and heading 150, only the wind row shows among those checked.
        assertEquals(View.GONE, visibility(R.id.warning_layout));
        assertEquals(View.GONE, visibility(R.id.hail_layout));
        assertEquals(View.VISIBLE, visibility(R.id.wind_layout));

        Phone.moveTo(0, 0);
        // Moving to 0, 0 and advancing the clock by the 30-second period fires the next refresh;
        // the wait ends once it hides the probability panel.
        refreshClock.advanceTimeBy(30, TimeUnit.SECONDS);
        Phone.idleUntil(() -> visibility(R.id.cimms_layout) == View.GONE);
        Phone.turnTo(90);
        idle();
        for (int id : new int[]{R.id.cimms_layout, R.id.warning_layout, R.id.reported_label, R.id.wind_layout,
                R.id.hail_layout, R.id.tornado_layout}) {
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void gpsOffAsksToTurnOnLocation() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        refreshClock.triggerActions();
        idle();
        // With GPS off, the first tick leads the activity to launch an IntentSender request, the
        // prompt to turn location on.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void detailsShowForSubscribersOnTheDayCameraAndForEveryoneAtNight() throws Exception {
        start();
        refresh(40);
        tap(R.id.cimms_layout);
        assertNotNull(shown(SubscriptionDialogFragment.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shown(SubscriptionDialogFragment.class).dismiss();

        // After purchase(0), the same tap opens an alert with the storm's name and text on two
        // lines, with no pause and resume in between.
        purchase(0);
        tap(R.id.cimms_layout);
        assertEquals("ProbSevere storm c1\nRotating storm with strong updraft and growing hail core.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // At night a wind report row opens its own details after a fresh refresh.
        tap(R.id.day_night_switch);
        refresh(40);
        tap(R.id.wind_layout);
        assertEquals("Trees down across the highway.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void compassShowsTheHeading() {
        start();
        // Turning to 123 reads "123°", the heading with a degree sign.
        Phone.turnTo(123);
        idle();
        assertEquals("123°", text(R.id.direction_value_text));
    }
}
