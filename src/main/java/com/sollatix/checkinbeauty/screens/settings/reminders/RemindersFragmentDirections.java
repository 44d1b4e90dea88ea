/*
 * Builds the navigation actions from the reminders screen to the master and client reminders
 * screens; each call returns an argument-free direction wrapping the action id, for
 * NavController.navigate.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class RemindersFragmentDirections {
  private RemindersFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionRemindersFragmentToMasterRemindersFragment() {
    return new ActionOnlyNavDirections(R.id.action_remindersFragment_to_masterRemindersFragment);
  }

  @NonNull
  public static NavDirections actionRemindersFragmentToClientRemindersFragment() {
    return new ActionOnlyNavDirections(R.id.action_remindersFragment_to_clientRemindersFragment);
  }
}
