/*
 * Gives one static factory method for each navigation action leaving the master screen, each
 * wrapping a fixed action id with no arguments.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class MasterFragmentDirections {
  /**
   * Private, so the class only holds static methods and is never instantiated.
   */
  private MasterFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMasterFragmentToDayDialogSMFragment() {
    // Each call returns a new object carrying only the action id, so navigating with it passes an
    // empty argument bundle.
    return new ActionOnlyNavDirections(R.id.action_masterFragment_to_dayDialogSMFragment);
  }

  @NonNull
  public static NavDirections actionMasterFragmentToAddNoteDialogSMFragment() {
    return new ActionOnlyNavDirections(R.id.action_masterFragment_to_addNoteDialogSMFragment);
  }

  @NonNull
  public static NavDirections actionMasterFragmentToNoteEmptySMDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_masterFragment_to_noteEmptySMDialogFragment);
  }

  @NonNull
  public static NavDirections actionMasterFragmentToNoteClientSMDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_masterFragment_to_noteClientSMDialogFragment);
  }
}
