/*
 * Checks the app's entry points. The splash starts MainActivity and finishes. The day/night switch
 * swaps DayModeCameraFragment and NightModeCameraFragment both ways. The tutorial dialog appears
 * on a first launch, holds back the camera Preview binding until it is closed, and stays away on a
 * second launch.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.camera.core.Preview;
import androidx.fragment.app.DialogFragment;

import com.bradatro.app.presentation.ui.screens.MainActivity;
import com.bradatro.app.presentation.ui.screens.camera.DayModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.camera.NightModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.splash.SplashActivity;
import com.bradatro.app.presentation.ui.screens.tutorial.TutorialDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** The splash, the main screen's day/night switch and the first-launch tutorial. */
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityAndFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polling until a start is recorded lets the splash launch MainActivity from posted work;
        // peek leaves the start in place for getNextStartedActivity to take.
        Phone.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void switchSwapsDayAndNightCamera() {
        start();
        assertNotNull(shown(DayModeCameraFragment.class));
        tap(R.id.day_night_switch);
        // The night fragment is looked up by the "nightFragment" tag, which NightCameraTest also
        // relies on after a save.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("nightFragment") instanceof NightModeCameraFragment);
        assertNull(shown(DayModeCameraFragment.class));
        tap(R.id.day_night_switch);
        assertNotNull(shown(DayModeCameraFragment.class));
        assertNull(shown(NightModeCameraFragment.class));
    }

    @Test
    public void tutorialShowsOnFirstLaunchOnlyAndItsDismissalStartsTheCamera() {
        // Built by hand rather than through start, the activity is expected to meet the tutorial
        // on this first launch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DialogFragment tutorial = shown(TutorialDialogFragment.class);
        assertNotNull(tutorial);
        // No camera preview is bound while the tutorial is open; closing it binds one.
        assertNull(bound(Preview.class));
        tutorial.getDialog().findViewById(R.id.tutorial_close_button).performClick();
        idle();
        assertNull(shown(TutorialDialogFragment.class));
        assertNotNull(bound(Preview.class));

        // A new MainActivity in the same test shows no tutorial, so the first dismissal outlives
        // the activity instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(shown(TutorialDialogFragment.class));
    }
}
