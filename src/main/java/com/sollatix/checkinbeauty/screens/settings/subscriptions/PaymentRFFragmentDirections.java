/*
 * Builds NavDirections for the two actions that leave the payment route screen; each call returns
 * a new ActionOnlyNavDirections that holds just the action id and an empty argument bundle.
 */
package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

/**
 * Navigation actions leaving the payment route screen: QIWI and the exchangers. Neither carries
 * arguments.
 */
public class PaymentRFFragmentDirections {
  /**
   * Private so the class is used only through its static factories.
   */
  private PaymentRFFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPaymentRFFragmentToQiwiFragment() {
    return new ActionOnlyNavDirections(R.id.action_paymentRFFragment_to_qiwiFragment);
  }

  @NonNull
  public static NavDirections actionPaymentRFFragmentToExchangerFragment() {
    return new ActionOnlyNavDirections(R.id.action_paymentRFFragment_to_exchangerFragment);
  }
}
