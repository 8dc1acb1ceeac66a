/*
 * Checks the subscription dialog that a gated filter opens. It offers the monthly and yearly plans
 * and closes on its negative button. After purchase(4) it stays open with the user unsubscribed.
 * purchase(0), followed by a pause and resume, subscribes the user, closes the dialog and lets the
 * filter apply.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;

import org.junit.Test;


/** The subscription dialog, and the purchase check behind it. */
public class SubscriptionTest extends AppTestBase {

    /**
     * Filter 3 is chosen from the menu that filter_btn4_layout opens; if no dialog came up, the
     * null from shown throws here.
     */
    private Dialog openFromGatedFilter() {
        openMenu(R.id.filter_btn4_layout);
        tap(R.id.filter_btn3_layout);
        return shown(SubscriptionDialogFragment.class).getDialog();
    }

    @Test
    public void dialogShowsThePlansAndClosesOnItsButton() {
        start();
        assertFalse(activity.isSubscribed());
        Dialog dialog = openFromGatedFilter();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.monthly_sub_button));
        assertNotNull(dialog.findViewById(R.id.yearly_sub_button));
        dialog.findViewById(R.id.subscription_negative_button).performClick();
        idle();
        assertNull(shown(SubscriptionDialogFragment.class));
    }

    @Test
    public void dialogClosesItselfOnceTheUserIsSubscribedButNotForAPendingPurchase() throws Exception {
        start();
        openFromGatedFilter();
        purchase(4);
        controller.pause().resume();
        idle();
        assertFalse(activity.isSubscribed());
        assertNotNull(shown(SubscriptionDialogFragment.class));

        purchase(0);
        controller.pause().resume();
        idle();
        assertTrue(activity.isSubscribed());
        assertNull(shown(SubscriptionDialogFragment.class));
        tap(R.id.filter_btn3_layout); // the menu is still open
        assertNull(shown(SubscriptionDialogFragment.class));
        // The menu's button now reads "Dynamic", the gated filter's name, with no dialog in the
        // way.
        assertEquals("Dynamic", text(R.id.filter_btn4_text));
    }
}
