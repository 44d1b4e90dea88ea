/*
 * Static factories for the four argument-free navigation actions that leave the database settings
 * screen: autosave, transfer to Android, transfer to iOS and subscriptions. Each one wraps a
 * single action id in ActionOnlyNavDirections, and the private constructor keeps the class from
 * being instantiated.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class DatabaseFragmentDirections {
  private DatabaseFragmentDirections() {
  }

  public static NavDirections actionDatabaseFragmentToAutosaveFragment() {
    return new ActionOnlyNavDirections(R.id.action_databaseFragment_to_autosaveFragment);
  }

  public static NavDirections actionDatabaseFragmentToTransferToAndroidFragment() {
    return new ActionOnlyNavDirections(R.id.action_databaseFragment_to_transferToAndroidFragment);
  }

  public static NavDirections actionDatabaseFragmentToTransferToiOSFragment() {
    return new ActionOnlyNavDirections(R.id.action_databaseFragment_to_transferToiOSFragment);
  }

  public static NavDirections actionDatabaseFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_databaseFragment_to_subscriptionsFragment);
  }
}
