package com.bradatro.app.presentation.ui.screens.subscription.billing;

/**
 * Implemented by the activity that hosts the screens: it owns the BillingManager and knows whether
 * the user is subscribed.
 */
public interface BillingProvider {

    interface OnSubscribeListener {
        void onSubscribeChanged(boolean isSubscribed);
    }

    BillingManager getBillingManager();

    boolean isSubscribed();

    void setOnSubscribeListener(OnSubscribeListener listener);
}
