/*
 * Builds the argument-free navigation action from the autosave screen to the auth-required dialog;
 * the private constructor means the class is never instantiated.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class AutosaveFragmentDirections {
  private AutosaveFragmentDirections() {
  }

  public static NavDirections actionAutosaveFragmentToAuthRequiredDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_autosaveFragment_to_authRequiredDialogFragment);
  }
}
