package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

/**
 * Navigation actions leaving the subscriptions screen. The only action opens the payment route screen
 * (QIWI or an exchanger).
 */
public class SubscriptionsFragmentDirections {
  private SubscriptionsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSubscriptionsFragmentToPaymentRFFragment() {
    return new ActionOnlyNavDirections(R.id.action_subscriptionsFragment_to_paymentRFFragment);
  }
}
