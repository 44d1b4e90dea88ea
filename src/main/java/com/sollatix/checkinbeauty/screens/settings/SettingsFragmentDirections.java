/*
 * Builds the navigation actions that leave the settings screen. Each static factory wraps one
 * action id from the navigation graph in an ActionOnlyNavDirections, which carries no arguments.
 * Callers hand the result to a NavController to move to the matching destination.
 */
package com.sollatix.checkinbeauty.screens.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class SettingsFragmentDirections {
  /**
   * Has only static factories, so the private constructor blocks instantiation.
   */
  private SettingsFragmentDirections() {
  }

  /**
   * Every factory has the same shape: a new ActionOnlyNavDirections for a single R.id action, with
   * an empty argument bundle.
   */
  @NonNull
  public static NavDirections actionSettingsFragmentToAppPreferencesFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_appPreferencesFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToAuthDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_authDialogFragment);
  }

  /**
   * The action that opens the edit-photo dialog defined alongside this class.
   */
  @NonNull
  public static NavDirections actionSettingsFragmentToEditMasterPhotoDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_editMasterPhotoDialogFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToAccountFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_accountFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToReferralFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_referralFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToDatabaseFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_databaseFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_subscriptionsFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToSchedulePreferencesFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_schedulePreferencesFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToFinancePreferencesFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_financePreferencesFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToRemindersFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_remindersFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToServicesFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_servicesFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToStorageNotePhotoFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_storageNotePhotoFragment);
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToOnlineNotesFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_onlineNotesFragment);
  }

  /**
   * The last action; each destination needs its own entry here and in the graph for navigate to
   * resolve it.
   */
  @NonNull
  public static NavDirections actionSettingsFragmentToSaloonFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_saloonFragment);
  }
}
