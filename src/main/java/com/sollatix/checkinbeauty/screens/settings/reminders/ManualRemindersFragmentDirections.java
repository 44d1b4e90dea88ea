package com.sollatix.checkinbeauty.screens.settings.reminders;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

/**
 * Navigation actions leaving the manual reminders screen: the SMS and the WhatsApp reminder templates.
 * Both carry no arguments.
 */
public class ManualRemindersFragmentDirections {
  private ManualRemindersFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionManualRemindersFragmentToSMSRemindersFragment() {
    return new ActionOnlyNavDirections(R.id.action_manualRemindersFragment_to_SMSRemindersFragment);
  }

  @NonNull
  public static NavDirections actionManualRemindersFragmentToWhatsAppRemindersFragment() {
    return new ActionOnlyNavDirections(R.id.action_manualRemindersFragment_to_whatsAppRemindersFragment);
  }
}
