/*
 * Holds the navigation actions leaving the client reminders screen. The private constructor
 * prevents instances, and each static method wraps one action id in an argument-free
 * ActionOnlyNavDirections to pass to NavController.navigate.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class ClientRemindersFragmentDirections {
    private ClientRemindersFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionClientRemindersFragmentToManualRemindersFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientRemindersFragment_to_manualRemindersFragment);
    }

    @NonNull
    public static NavDirections actionClientRemindersFragmentToAutoRemindersFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientRemindersFragment_to_autoRemindersFragment);
    }
}
