package com.sollatix.checkinbeauty.screens.settings.reminders;

import com.sollatix.checkinbeauty.R;

/**
 * Edits the WhatsApp reminder text (shared_preferences_whatsapp_reminders_template) as
 * SMSRemindersFragment edits the SMS one, and whether it is sent through WhatsApp Business
 * (sp_whatsapp_reminders_template_version).
 */
public class WhatsAppRemindersFragment extends SMSRemindersFragment {

    public WhatsAppRemindersFragment() {
        name = "whatsapp_reminders_template";
        defaultTemplate1 = R.string.whatsapp_reminders_template_1;
        defaultTemplate2 = R.string.whatsapp_reminders_template_2;
        whatsApp = true;
    }
}
