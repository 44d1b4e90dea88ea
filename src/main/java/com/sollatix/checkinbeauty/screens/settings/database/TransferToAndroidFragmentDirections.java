package com.sollatix.checkinbeauty.screens.settings.database;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

/**
 * Navigation actions leaving the transfer to Android screen: the transfer through Storage and the
 * transfer through a file. Both carry no arguments.
 */
public class TransferToAndroidFragmentDirections {
  private TransferToAndroidFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionTransferToAndroidFragmentToTransferToAndroidViaStorageFragment() {
    return new ActionOnlyNavDirections(R.id.action_transferToAndroidFragment_to_transferToAndroidViaStorageFragment);
  }

  @NonNull
  public static NavDirections actionTransferToAndroidFragmentToTransferToAndroidViaFileFragment() {
    return new ActionOnlyNavDirections(R.id.action_transferToAndroidFragment_to_transferToAndroidViaFileFragment);
  }
}
