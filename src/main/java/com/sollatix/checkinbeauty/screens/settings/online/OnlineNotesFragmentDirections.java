package com.sollatix.checkinbeauty.screens.settings.online;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

/**
 * Navigation actions leaving the online booking screen. The only action opens subscriptions.
 */
public class OnlineNotesFragmentDirections {
  private OnlineNotesFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionOnlineNotesFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_onlineNotesFragment_to_subscriptionsFragment);
  }
}
