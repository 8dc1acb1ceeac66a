/*
 * Shows a splash screen with a background image loaded by Glide and a spinning loader, then hands
 * over to MainActivity after a fixed delay. onCreate does all the setup and schedules the switch
 * on a Timer kept in a field, and onDestroy cancels that Timer.
 */
package com.bradatro.app.presentation.ui.screens.splash;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finish if this activity is not the root of its task
        if (!isTaskRoot()) {
            // Returning right after finish() skips the layout, the image load and the timer. This
            // keeps a splash opened over an existing task from scheduling another MainActivity
            // launch, and it is why timer can still be null in onDestroy.
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        ImageView spinnerView = findViewById(R.id.loading_spinner);
        ConstraintLayout containerView = findViewById(R.id.splash_container);

        // Glide loads the drawable off the UI thread and delivers it to this target. The
        // background is set only in onResourceReady, so if loading fails the container keeps
        // whatever background the layout gave it.
        Glide.with(this)
                .load(R.drawable.background_splash_screen)
                .into(new CustomViewTarget<ConstraintLayout, Drawable>(containerView) {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        Log.i("splashScreen", "Failed image loading");
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        containerView.setBackground(resource);
                    }

                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                        Log.i("splashScreen", "Cleared image resource");
                    }
                });

        // Pivots at half of the view's own width and height, so the spinner turns around its
        // centre. One full turn takes 4000 ms at constant speed. No repeat is set, so it runs
        // once, which outlasts the 3500 ms delay.
        RotateAnimation rotate = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(4000);
        rotate.setInterpolator(new LinearInterpolator());
        spinnerView.startAnimation(rotate);
        // The task runs on the Timer's own thread and starts MainActivity 3500 ms after onCreate,
        // unless the splash is destroyed first.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent splashToMain = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(splashToMain);
                // finish() removes the splash from the back stack, so pressing Back in
                // MainActivity does not return here.
                finish();
            }
        }, 3500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
}
