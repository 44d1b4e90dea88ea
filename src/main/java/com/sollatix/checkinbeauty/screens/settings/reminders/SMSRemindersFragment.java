/*
 * Lets the user edit a three-part reminder text, a date-format choice and, for WhatsApp only, an
 * app choice. The fields load from a preferences file and keys built from name, and they fall back
 * to the default strings. A preview is rebuilt on every text change and on every toggle from the
 * date-format row. Save writes everything back. Subclasses change name, defaultTemplate1,
 * defaultTemplate2 and whatsApp in their constructor, so they already hold the subclass values
 * when onCreateView reads them.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

/**
 * Edits the SMS reminder text that the day and note dialogs send: template 1, the date, template 2,
 * the time and template 3, joined by spaces, with the date in words or as digits. Saved in
 * shared_preferences_sms_reminders_template with the readers' defaults; an example of the message
 * follows the fields. WhatsAppRemindersFragment edits the WhatsApp text the same way.
 */
public class SMSRemindersFragment extends Fragment {

    /** The preferences file and key prefix ("sp_" + name), the default texts and whether the app choice shows. */
    protected String name = "sms_reminders_template";
    /**
     * String resource ids used when fields 1 and 2 have never been saved; field 3 has no default
     * and starts empty.
     */
    protected int defaultTemplate1 = R.string.sms_reminders_template_1, defaultTemplate2 = R.string.sms_reminders_template_2;
    /**
     * When true, shows the title and the business-app row for WhatsApp and saves the _version key;
     * when false, the row is hidden and the key is never written.
     */
    protected boolean whatsApp = false;

    /**
     * Opened in onCreateView from name, so it points at the file of whichever subclass is shown.
     */
    private SharedPreferences sharedPreferencesTemplate;
    private AppCompatEditText appCompatEditTextTemplate1, appCompatEditTextTemplate2, appCompatEditTextTemplate3;
    private SwitchCompat switchCompatDateFormat, switchCompatWhatsAppBusiness;
    private TextView textViewExample;
    /** The example's date and time: now. */
    private final long exampleTimestamp = System.currentTimeMillis() / 1000;
    /**
     * Elapsed-realtime moment of the last accepted Save click; it debounces repeated taps.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminders_template, container, false);
        Context context = inflater.getContext();
        // For the SMS screen the file is "shared_preferences_sms_reminders_template";
        // WhatsAppRemindersFragment's name gives "shared_preferences_whatsapp_reminders_template".
        sharedPreferencesTemplate = context.getSharedPreferences("shared_preferences_" + name, Context.MODE_PRIVATE);

        appCompatEditTextTemplate1 = view.findViewById(R.id.appCompatEditTextTemplate1);
        appCompatEditTextTemplate2 = view.findViewById(R.id.appCompatEditTextTemplate2);
        appCompatEditTextTemplate3 = view.findViewById(R.id.appCompatEditTextTemplate3);
        RelativeLayout relativeLayoutDateFormat = view.findViewById(R.id.relativeLayoutDateFormat);
        switchCompatDateFormat = view.findViewById(R.id.switchCompatDateFormat);
        RelativeLayout relativeLayoutWhatsAppBusiness = view.findViewById(R.id.relativeLayoutWhatsAppBusiness);
        switchCompatWhatsAppBusiness = view.findViewById(R.id.switchCompatWhatsAppBusiness);
        textViewExample = view.findViewById(R.id.textViewExample);
        AppCompatButton appCompatButtonSave = view.findViewById(R.id.appCompatButtonSave);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(whatsApp ? R.string.reminders_whatsapp : R.string.reminders_sms);
        relativeLayoutWhatsAppBusiness.setVisibility(whatsApp ? View.VISIBLE : View.GONE);

        // Keys follow "sp_" + name + suffix, for example "sp_sms_reminders_template_1"; a key that
        // was never saved yields the default string resource.
        appCompatEditTextTemplate1.setText(sharedPreferencesTemplate.getString("sp_" + name + "_1", context.getString(defaultTemplate1)));
        appCompatEditTextTemplate2.setText(sharedPreferencesTemplate.getString("sp_" + name + "_2", context.getString(defaultTemplate2)));
        appCompatEditTextTemplate3.setText(sharedPreferencesTemplate.getString("sp_" + name + "_3", ""));
        // true: the date in words (Utils' long example date); false: as digits.
        switchCompatDateFormat.setChecked(sharedPreferencesTemplate.getBoolean("sp_" + name + "_date_format", true));
        // true: WhatsApp Business; false: WhatsApp.
        switchCompatWhatsAppBusiness.setChecked(sharedPreferencesTemplate.getBoolean("sp_" + name + "_version", false));
        // Called once by hand because the watchers are attached only below, so the setText calls
        // above do not refresh the preview.
        showExample();

        // One watcher serves all three fields; only afterTextChanged does work, rebuilding the
        // whole preview on each edit.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showExample();
            }
        };
        appCompatEditTextTemplate1.addTextChangedListener(textWatcher);
        appCompatEditTextTemplate2.addTextChangedListener(textWatcher);
        appCompatEditTextTemplate3.addTextChangedListener(textWatcher);

        // The whole row toggles the date switch, and the preview is refreshed because the date's
        // form is part of the example.
        relativeLayoutDateFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompatDateFormat.toggle();
                showExample();
            }
        });
        // The app choice has no effect on the preview text, so nothing is rebuilt here.
        relativeLayoutWhatsAppBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompatWhatsAppBusiness.toggle();
            }
        });

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within Utils.TIME_BUTTON_CLICK_PREVENT ms of the last accepted one are
                // dropped, so a double tap saves and toasts once.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.hideKeyboard(context, v);
                // The texts are stored trimmed, just as the preview shows them, so "Hello " is
                // saved as "Hello".
                SharedPreferences.Editor editor = sharedPreferencesTemplate.edit()
                        .putString("sp_" + name + "_1", text(appCompatEditTextTemplate1))
                        .putString("sp_" + name + "_2", text(appCompatEditTextTemplate2))
                        .putString("sp_" + name + "_3", text(appCompatEditTextTemplate3))
                        .putBoolean("sp_" + name + "_date_format", switchCompatDateFormat.isChecked());
                if (whatsApp) {
                    editor.putBoolean("sp_" + name + "_version", switchCompatWhatsAppBusiness.isChecked());
                }
                // apply() commits asynchronously, so the toast can appear before the write reaches
                // disk.
                editor.apply();
                Toast.makeText(context, context.getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /** The message as the dialogs build it, for the example date and time. */
    private void showExample() {
        // The same fixed timestamp is used for every rebuild, so only the user's edits change the
        // preview.
        String date = switchCompatDateFormat.isChecked() ? Utils.getExampleDateLongFromTimestamp(exampleTimestamp)
                : Utils.getExampleDateShortFromTimestamp(exampleTimestamp);
        // With field 1 "See you on", field 2 "at" and field 3 empty, this gives "See you on <date>
        // at <time> " with a trailing space, because the separators are added even when a part is
        // empty.
        String example = text(appCompatEditTextTemplate1) + " " + date + " " + text(appCompatEditTextTemplate2) + " "
                + Utils.getExampleTimeFromTimestamp(exampleTimestamp) + " " + text(appCompatEditTextTemplate3);
        textViewExample.setText(example);
    }

    /**
     * A null Editable counts as empty; otherwise leading and trailing whitespace is dropped.
     */
    private static String text(AppCompatEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
