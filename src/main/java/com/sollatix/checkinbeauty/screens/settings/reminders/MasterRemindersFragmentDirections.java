/*
 * Exposes the single navigation action from the master reminders screen to the subscriptions
 * screen as an argument-free ActionOnlyNavDirections. The private constructor keeps the class
 * static-only.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

public class MasterRemindersFragmentDirections {
    private MasterRemindersFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionMasterRemindersFragmentToSubscriptionsFragment() {
        return new ActionOnlyNavDirections(R.id.action_masterRemindersFragment_to_subscriptionsFragment);
    }
}
