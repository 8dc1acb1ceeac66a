/*
 * A dialog that shows subscription prices and starts a purchase for the option the user taps. The
 * hosting activity must implement BillingProvider. In onViewCreated, its BillingManager is asked
 * for the details of the SUBS products listed by BillingManager.getSubs, and the answer arrives in
 * a listener that posts any non-empty list into a LiveData. Observing that LiveData through the
 * view lifecycle brings the list to the main thread, where handleProductDetailsList fills in the
 * price texts and wires the two buttons. While resumed, the dialog locks the activity to portrait
 * and restores the earlier orientation on pause, and it closes itself when the provider reports a
 * subscription.
 */
package com.bradatro.app.presentation.ui.screens.subscription;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingManager;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubscriptionDialogFragment extends DialogFragment {

    public static final String TAG_SUB_DIALOG = "subscriptionDialog";

    /**
     * Marks that no orientation was saved, because there was no activity in onResume, so onPause
     * leaves the orientation alone. It has to differ from every ActivityInfo orientation value.
     */
    private static final int SCREEN_ORIENTATION_DEFAULT = -5;

    /**
     * Written from the billing listener with postValue, which may be called from any thread.
     * Observers then receive the value on the main thread.
     */
    private final MutableLiveData<List<ProductDetails>> mProductDetailsList = new MutableLiveData<>();

    private Button mNegativeButton;

    private BillingManager mBillingManager;

    private BillingProvider mBillingProvider;

    private int mScreenOrientation;

    private LinearLayout mMonthlySubButton;

    private LinearLayout mYearlySubButton;

    private TextView mMonthlySubPriceText;

    private TextView mYearlySubPriceText;

    private TextView mPriceTextView;

    private TextView mFreeTrialText;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sub_selection_dialog,container, false);

        // getDialog() is already set by the time onCreateView runs for a fragment shown as a
        // dialog, and requireNonNull fails fast if it is not. The transparent window background
        // leaves only the inflated layout visible.
        Objects.requireNonNull(getDialog()).getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The cast throws ClassCastException if the host activity does not implement
        // BillingProvider, so this dialog can only be shown from such an activity.
        mBillingProvider = (BillingProvider) getActivity();
        mBillingManager = mBillingProvider.getBillingManager();

        mMonthlySubButton = view.findViewById(R.id.monthly_sub_button);
        mMonthlySubPriceText = view.findViewById(R.id.monthly_sub_price_text);
        mYearlySubButton = view.findViewById(R.id.yearly_sub_button);
        mYearlySubPriceText = view.findViewById(R.id.yearly_sub_price_text);
        mNegativeButton = view.findViewById(R.id.subscription_negative_button);
        mPriceTextView = view.findViewById(R.id.subscription_price_text);

        mNegativeButton.setOnClickListener(v -> dismiss());

        // Tying the observer to getViewLifecycleOwner stops delivery once the view is destroyed,
        // so no result reaches views that are gone.
        mProductDetailsList.observe(
                getViewLifecycleOwner(),
                this::handleProductDetailsList
        );

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The query starts only after onCreateView has assigned every view field, so a result can
        // never be handled before the buttons and texts exist.
        handleManagerAndUiReady();

    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The previously requested orientation is saved before portrait is forced, so onPause
            // can put it back.
            mScreenOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mScreenOrientation = SCREEN_ORIENTATION_DEFAULT;
        }

        // This check runs on every resume, not just the first one, so the dialog closes whenever
        // it returns to the foreground and the provider reports a subscription.
        if (mBillingProvider.isSubscribed()) {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            if (mScreenOrientation != SCREEN_ORIENTATION_DEFAULT) {
                getActivity().setRequestedOrientation(mScreenOrientation);
            }
        }
    }

    private void handleManagerAndUiReady() {
        ProductDetailsResponseListener listener =
                (result, productDetailsList) -> {
                    // A response code other than OK ends the callback with no effect. Only an OK
                    // response with a null or empty list reaches displayAnErrorIfNeeded.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        displayAnErrorIfNeeded();
                    } else {
                        // Post to list and handle to UI afterwards
                        mProductDetailsList.postValue(productDetailsList);
                    }
                };

        // Each id from getSubs becomes a SUBS product entry, so all the ids are queried in a
        // single request.
        List<String> skuList = BillingManager.getSubs();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String skuId : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }
        mBillingManager.querySkuDetailsAsync(productList, listener);
    }

    /**
     * Matches products by id and ignores any other id. The price shown is the formatted price of
     * the first pricing phase of the product's first offer. Texts are written only while the
     * fragment is attached, because getString needs a context, but the click listeners are set
     * either way.
     */
    private void handleProductDetailsList(List<ProductDetails> productDetailsList) {
        String monthlyPrice = null, yearlyPrice = null;
        for (ProductDetails productDetails : productDetailsList) {
            switch (productDetails.getProductId()) {
                case "monthly_subscription":
                    if (getActivity() != null && isAdded()) {
                        monthlyPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        mMonthlySubPriceText.setText(
                                getString(R.string.monthly_sub_price_text, monthlyPrice)
                        );
                    }
                    // The lambda captures this ProductDetails, so a tap starts the purchase flow
                    // for exactly the product whose price was shown.
                    mMonthlySubButton.setOnClickListener(v ->
                            mBillingManager.startPurchaseFlow(productDetails)
                    );
                    break;
                case "yearly_subscription":
                    if (getActivity() != null && isAdded()) {
                        yearlyPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        mYearlySubPriceText.setText(
                                getString(R.string.yearly_sub_price_text, yearlyPrice)
                        );
                    }
                    mYearlySubButton.setOnClickListener(v ->
                            mBillingManager.startPurchaseFlow(productDetails)
                    );
                    break;
            }
        }
        // The combined text is written only when both products came back with a price; otherwise
        // subscription_price_text keeps its layout text.
        if (monthlyPrice != null && yearlyPrice != null) {
            mPriceTextView.setText(getString(R.string.subscription_price_text, monthlyPrice, yearlyPrice));
        }
    }

    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG_SUB_DIALOG, "No need to show an error - activity is finishing already");
        }
    }


}
