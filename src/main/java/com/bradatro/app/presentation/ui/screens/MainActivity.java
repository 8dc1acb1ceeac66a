/*
 * Shows the camera screens and tracks the subscription. On a fresh start it puts the day camera in
 * fragment_container, and the switch replaces it with a day or night camera. The BillingManager it
 * creates reports purchases to onPurchasesUpdated, which keeps mIsSubscribed and tells the one
 * registered listener when that flag changes.
 */
package com.bradatro.app.presentation.ui.screens;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.Purchase;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.camera.DayModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.camera.NightModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingManager;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingProvider;

import java.util.List;

/**
 * Hosts every screen in fragment_container, starting on the day camera; day_night_switch swaps the
 * day and night cameras. It owns billing and tells the screens whether the user is subscribed.
 */
public class MainActivity extends AppCompatActivity implements BillingProvider {

    private BillingManager mBillingManager;
    private boolean mIsSubscribed = false;
    private OnSubscribeListener mOnSubscribeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBillingManager = new BillingManager(this, this::onPurchasesUpdated);

        // On recreation the fragment manager restores the fragment that was shown, so adding one
        // again would stack a second camera.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new DayModeCameraFragment())
                    .commit();
        }

        SwitchCompat dayNightSwitch = findViewById(R.id.day_night_switch);
        // Neither branch adds to the back stack, so each flip destroys the previous camera
        // fragment and builds a new one.
        dayNightSwitch.setOnCheckedChangeListener((button, isNight) -> {
            if (isNight) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, NightModeCameraFragment.newInstance(this), "nightFragment")
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new DayModeCameraFragment())
                        .commit();
            }
        });
    }

    /**
     * The user counts as subscribed if any purchased entry holds only products from getSubs. A
     * PURCHASED yearly_subscription gives true, a pending one gives false, and a purchase bundling
     * another product with it also gives false.
     */
    private void onPurchasesUpdated(List<Purchase> purchases) {
        boolean isSubscribed = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && BillingManager.getSubs().containsAll(purchase.getProducts())) {
                isSubscribed = true;
            }
        }
        // The listener hears only changes; because the flag starts false, a first report with no
        // subscription stays silent.
        if (isSubscribed != mIsSubscribed) {
            mIsSubscribed = isSubscribed;
            if (mOnSubscribeListener != null) {
                mOnSubscribeListener.onSubscribeChanged(isSubscribed);
            }
        }
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isSubscribed() {
        return mIsSubscribed;
    }

    @Override
    public void setOnSubscribeListener(OnSubscribeListener listener) {
        mOnSubscribeListener = listener;
    }
}
