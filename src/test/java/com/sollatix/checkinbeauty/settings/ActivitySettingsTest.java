/*
 * Robolectric tests that drive ActivitySettings through the SettingsScreen helpers. Each test
 * starts the screen as a free user or a subscriber, taps a settings row, works the dialog it
 * opens, and then checks one of three things: the SharedPreferences file and key that were
 * written, what the screen shows, or which activity was started. The look changes (columns,
 * colour, day/night) end on a restart prompt, and assertRestartOnYes checks it. It needs that
 * prompt to be the open dialog when it is called.
 */
package com.sollatix.checkinbeauty.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sollatix.checkinbeauty.settings.SettingsScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen: its small dialogs, the restart after a look change, sharing and the gates. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void currencyChoiceIsSavedAndShownAsTheIcon() {
        // The flag passed to start picks free user versus subscriber: false keeps the remove-ads
        // row visible, true hides it, as the gating test below shows.
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_currency);
        click(R.id.radioButtonUsd);
        click(R.id.textViewCurrencyButtonOK);

        // The chosen code is stored under the key "RUB" of the settings file; the null default
        // makes a missing write fail instead of matching.
        assertEquals("USD", prefs("settings").getString("RUB", null));
        View icon = activity.findViewById(R.id.imageViewCurrency);
        // Checking the resource the background drawable was created from proves the screen's icon
        // follows the saved currency, not only the dialog state.
        assertEquals(R.drawable.usd_inc, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void smsTextIsTrimmedSavedAndReadBack() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_sms_text);
        // The surrounding spaces are typed on purpose: the saved values below must come back
        // trimmed on both ends.
        type(R.id.editTextSMS, "  See you {date} ");
        type(R.id.editTextSMSAppend, "Bye ");
        // Picking the RU chip switches the preview to the date_example_sms string before OK; the
        // preview shows that example, not the typed text.
        click(R.id.chipRU);
        assertEquals(activity.getString(R.string.date_example_sms), text(R.id.textViewTextSMS));
        click(R.id.textViewSMSButtonOK);

        // EventDialog and AdapterDayEvents read these files and keys.
        assertEquals("See you {date}", prefs("settings").getString("", null));
        assertEquals("Bye", prefs("preferences_append").getString("", null));
        assertEquals("RU", prefs("sms_lang").getString("RU", null));
        // Reopening the dialog must load the saved, trimmed text back into the field.
        tapRow(activity, R.string.settings_sms_text);
        assertEquals("See you {date}", text(R.id.editTextSMS));
    }

    @Test
    public void templatesAreSavedAndCopied() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_text_templates);
        type(R.id.editTextTemplate1, "Hello");
        type(R.id.editTextTemplate3, "Thanks");
        // Copying works on the field's current text before OK, so it does not depend on saving
        // first.
        click(R.id.textViewCopyTemplate3);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Thanks", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.textViewTemplateButtonOK);

        assertEquals("Hello", prefs("templates_preferences").getString("template_one", null));
        // A template left untouched is still written as an empty value; with a null default, a key
        // that was never written would fail here.
        assertEquals("", prefs("templates_preferences").getString("template_two", null));
        tapRow(activity, R.string.settings_text_templates);
        assertEquals("Thanks", text(R.id.editTextTemplate3));
    }

    @Test
    public void copyModeIsOnByDefaultAndSavedWhenSwitched() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_copy_mode);
        // The switch starts on when no copy preference has been saved yet.
        assertTrue(((CompoundButton) inDialog(R.id.switchCompatCopy)).isChecked());
        click(R.id.switchCompatCopy);
        click(R.id.textViewButtonOK);

        // CheckInView reads this flag when it copies free times.
        assertFalse(prefs("copy").getBoolean("copy_state", true));
        tapRow(activity, R.string.settings_copy_mode);
        assertFalse(((CompoundButton) inDialog(R.id.switchCompatCopy)).isChecked());
    }

    @Test
    public void columnsAreSavedAndTheRestartScheduled() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_columns);
        ((SeekBar) inDialog(R.id.seekBarColumns)).setProgress(2);
        assertEquals("16", text(R.id.textViewColumns));
        click(R.id.textViewColumnsButtonOK);

        // The column count is kept as an int under the key "8" of the settings file; a default of
        // 0 makes a missing write fail.
        assertEquals(16, prefs("settings").getInt("8", 0));
        // OK on the columns dialog opens the restart prompt even before any other change.
        assertRestartOnYes(activity);
    }

    @Test
    public void colourIsSavedAndTheRestartScheduled() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_app_color);
        click(R.id.radioButtonTiffany);
        click(R.id.textViewButtonOK);

        // The colour goes to its own file under sp_selected_color, and the prompt follows.
        assertEquals("tiffany", prefs("shared_preferences_color").getString("sp_selected_color", null));
        assertRestartOnYes(activity);
    }

    @Test
    public void dayNightModeIsSavedAndTheRestartScheduled() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_day_night_mode);
        click(R.id.radioButtonNight);
        // Choosing night updates the dialog's label before OK is pressed.
        assertEquals(activity.getString(R.string.day_night_night_mode_selected), text(R.id.textViewDayNightModeSelected));
        click(R.id.textViewButtonOK);

        // MainActivity reads this key at start.
        assertEquals("night", prefs("shared_preferences_day_night_mode")
                .getString(MainActivity.SP_SELECTED_DAY_NIGHT_MODE, null));
        assertRestartOnYes(activity);
    }

    @Test
    public void unchangedLookAsksNothingAndNoKeepsTheAppRunning() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_app_color);
        click(R.id.textViewButtonOK);
        tapRow(activity, R.string.settings_day_night_mode);
        click(R.id.textViewButtonOK);
        // No prompt is open after the two OK presses, and neither key exists, so nothing was
        // written.
        assertNull(topDialog());
        assertFalse(prefs("shared_preferences_color").contains("sp_selected_color"));
        assertFalse(prefs("shared_preferences_day_night_mode").contains(MainActivity.SP_SELECTED_DAY_NIGHT_MODE));

        tapRow(activity, R.string.settings_columns);
        click(R.id.textViewColumnsButtonOK);
        // The columns dialog saves 8 when the bar is left where it opened, and still opens the
        // prompt.
        assertEquals(8, prefs("settings").getInt("8", 0));
        // No must give -1 from exitStatusOf, unlike 0 after Yes, and schedule no alarm, so the
        // process keeps running.
        assertEquals(-1, exitStatusOf(() -> answer(BUTTON_NEGATIVE)));
        assertNull(alarms(activity).peekNextScheduledAlarm());
    }

    @Test
    public void shareSendsTheMessageWithTheStoreLinkAndInstructionOpens() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_share_app);
        // Share starts a chooser whose EXTRA_INTENT carries the plain-text ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the share_message string, a blank line, the store page for this
        // package, then another blank line.
        assertEquals(activity.getString(R.string.share_message)
                        + "\n\nhttps://play.google.com/store/apps/details?id=com.sollatix.checkinbeauty\n\n",
                send.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(activity, R.string.settings_instruction);
        // Instruction is shown as a fragment tagged InstructionDialog, and its dialog is on top.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InstructionDialog"));
        assertNotNull(topDialog());
    }

    @Test
    public void freeUserIsSentToSubscribeAndSubscriberGetsTelegramWithoutTheAdsRow() {
        ActivitySettings free = start(false);
        assertEquals(View.VISIBLE, free.findViewById(R.id.textViewRemoveAds).getVisibility());
        // For a free user, each of these four rows leads to ActivitySubscribe instead of its own
        // feature.
        for (int row : new int[]{R.string.settings_remove_ads, R.string.settings_telegram,
                R.string.settings_services, R.string.settings_waiting_list}) {
            tapRow(free, row);
            assertEquals(ActivitySubscribe.class.getName(), startedClass(free));
        }

        ActivitySettings premium = start(true);
        // For a subscriber, both the remove-ads text and its image are hidden.
        assertEquals(View.GONE, premium.findViewById(R.id.textViewRemoveAds).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.imageViewRemoveAds).getVisibility());
        tapRow(premium, R.string.settings_telegram);
        // Telegram opens for subscribers as an ACTION_VIEW intent on the invite address.
        Intent link = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://chat-group.example/joinchat/invite", link.getDataString());
    }

    @Test
    public void bottomBarOpensTheOtherScreens() {
        ActivitySettings activity = start(false);
        BottomNavigationView bar = activity.findViewById(R.id.bottomNavigationView);
        // The bar opens with the settings item selected, and tapping it again must start no
        // activity.
        assertEquals(R.id.menu_settings, bar.getSelectedItemId());
        click(bar.findViewById(R.id.menu_check_in_table));
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        click(bar.findViewById(R.id.menu_customers));
        assertEquals(ActivityCustomers.class.getName(), startedClass(activity));
        click(bar.findViewById(R.id.menu_income));
        assertEquals(ActivityIncomeFragments.class.getName(), startedClass(activity));
        click(bar.findViewById(R.id.menu_settings));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Shadow of the system AlarmManager, which is where the restart is scheduled.
     */
    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The restart prompt is open: Yes schedules MainActivity and ends the process. */
    static void assertRestartOnYes(Context context) {
        // The three look changes all share the colour-change restart question as the prompt text.
        assertEquals(context.getString(R.string.question_restart_app_change_color), text(android.R.id.message));
        // Yes must end the process with status 0.
        assertEquals(0, exitStatusOf(() -> answer(BUTTON_POSITIVE)));
        // The restart is a pending alarm whose saved intent names MainActivity; without it the app
        // would exit and not come back.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(context).getNextScheduledAlarm();
        assertNotNull("restart not scheduled", alarm);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
