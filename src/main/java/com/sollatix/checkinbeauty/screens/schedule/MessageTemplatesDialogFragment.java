/*
 * Builds a dialog of three editable message templates whose stored text comes from the preferences
 * file that TextTemplatesDialog uses. Index i links a preference key, an edit field, a counter
 * view and a copy view through four parallel arrays. Each field's watcher keeps its counter
 * current, and each copy view reads its field only when tapped. The OK handler reads all three
 * fields together, writes them in one preferences edit and closes the dialog. Until OK is pressed,
 * edits live only in the views.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.settings.TextTemplatesDialog;

import java.util.Objects;

/**
 * The three message templates of the legacy TextTemplatesDialog in the newer dialog style, opened
 * from the schedule's menu. Each template shows the characters left of 1000 and can be copied to
 * the clipboard as it stands; OK saves all three to the preferences the legacy dialog reads.
 */
public class MessageTemplatesDialogFragment extends DialogFragment {
    /**
     * All four arrays hold three entries in the same order, matching the loop bound 3 below, so
     * adding a template means extending each of them.
     */
    private static final String[] TEMPLATE_KEYS = {TextTemplatesDialog.TEMPLATE_ONE,
            TextTemplatesDialog.TEMPLATE_TWO, TextTemplatesDialog.TEMPLATE_THREE};
    private static final int[] EDIT_TEXT_IDS = {R.id.appCompatEditTextTemplate1,
            R.id.appCompatEditTextTemplate2, R.id.appCompatEditTextTemplate3};
    private static final int[] COUNTER_IDS = {R.id.textViewSymbolCounterTemplate1,
            R.id.textViewSymbolCounterTemplate2, R.id.textViewSymbolCounterTemplate3};
    private static final int[] COPY_IDS = {R.id.textViewCopyTemplate1,
            R.id.textViewCopyTemplate2, R.id.textViewCopyTemplate3};

    /**
     * Kept from onCreateView for copy(), which runs later from the click listeners.
     */
    private Context context;
    /**
     * Uptime of the last accepted OK tap. It starts at 0, so the first tap is compared against
     * time since boot.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_fragment_message_templates, container, false);
        // A missing flag counts as true, so dialogs animate unless the user has turned it off.
        if (context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE).getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }
        SharedPreferences sharedPreferencesTemplates = context.getSharedPreferences(TextTemplatesDialog.TEMPLATES_PREFERENCES, Context.MODE_PRIVATE);

        // Held so the OK handler can read all three fields without looking them up again.
        AppCompatEditText[] editTexts = new AppCompatEditText[3];
        for (int i = 0; i < 3; i++) {
            AppCompatEditText editText = view.findViewById(EDIT_TEXT_IDS[i]);
            TextView counter = view.findViewById(COUNTER_IDS[i]);
            editTexts[i] = editText;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Characters left of 1000, e.g. 250 typed shows 750.
                    counter.setText(String.valueOf(1000 - s.length()));
                }
            });
            // This runs after the watcher is added, so loading a saved text also sets its counter:
            // a stored 40-character template shows 960.
            editText.setText(sharedPreferencesTemplates.getString(TEMPLATE_KEYS[i], ""));
            // Copies what the field holds now, edits not yet saved included.
            view.findViewById(COPY_IDS[i]).setOnClickListener(v -> copy(String.valueOf(editText.getText())));
        }

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        appCompatButtonOk.setOnClickListener(v -> {
            // A tap within Utils.TIME_BUTTON_CLICK_PREVENT milliseconds of the last accepted one
            // is ignored, so a double tap saves and dismisses only once.
            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Templates are stored as typed, without trimming.
            SharedPreferences.Editor editor = sharedPreferencesTemplates.edit();
            for (int i = 0; i < 3; i++) {
                editor.putString(TEMPLATE_KEYS[i], String.valueOf(editTexts[i].getText()));
            }
            // The edit is applied in one step, so all three keys change together. apply writes to
            // disk in the background and does not report failures.
            editor.apply();
            dismiss();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, after the dialog is showing, and makes its window full width
        // and as tall as its content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Puts the text on the clipboard as a plain-text clip with an empty label. */
    private void copy(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If no clipboard service is returned, the copy tap does nothing.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
