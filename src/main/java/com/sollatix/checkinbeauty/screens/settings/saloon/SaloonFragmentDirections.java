/*
 * Provides the one navigation action from the saloon screen to the subscriptions screen as an
 * argument-free direction; the private constructor leaves only the static method.
 */
package com.sollatix.checkinbeauty.screens.settings.saloon;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class SaloonFragmentDirections {
  private SaloonFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSaloonFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_saloonFragment_to_subscriptionsFragment);
  }
}
