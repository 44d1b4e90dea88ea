/*
 * Shows a dialog with three editable text templates, each with a remaining-character counter and a
 * button that copies its current text to the system clipboard. onCreateView chooses the themed
 * layout from the stored colour and binds the views. onResume opens the templates preference file,
 * loads the three saved texts, and attaches the counters and click handlers, so it must follow
 * onCreateView. Templates are written back together, untrimmed, only when OK is pressed, while
 * copying uses whatever is in the field, saved or not.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class TextTemplatesDialog extends DialogFragment {

    Context context;
    View view;
    SharedPreferences sharedPreferencesColor;
    SharedPreferences sharedPreferencesTemplates;

    private TextView textViewCopyTemplate1;
    private TextView textViewCopyTemplate2;
    private TextView textViewCopyTemplate3;

    private TextView textViewSymbolCounterTemplate1;
    private TextView textViewSymbolCounterTemplate2;
    private TextView textViewSymbolCounterTemplate3;

    private EditText editTextTemplate1;
    private EditText editTextTemplate2;
    private EditText editTextTemplate3;

    private TextView textViewTemplateButtonOK;


    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Preference file holding the three templates under TEMPLATE_ONE, TEMPLATE_TWO and
     * TEMPLATE_THREE.
     */
    public static final String TEMPLATES_PREFERENCES = "templates_preferences";
    public static final String TEMPLATE_ONE = "template_one";
    public static final String TEMPLATE_TWO = "template_two";
    public static final String TEMPLATE_THREE = "template_three";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull fails fast if the fragment is not shown as a dialog; the transparent
        // window background leaves only the inflated layout visible.
        Dialog dialog = Objects.requireNonNull(getDialog());
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only "tiffany" selects the alternate layout; a missing key defaults to "purple", and any
        // other value also uses the standard layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_text_templates, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_text_templates_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_text_templates, container, false);
        }

        textViewCopyTemplate1 = view.findViewById(R.id.textViewCopyTemplate1);
        textViewCopyTemplate2 = view.findViewById(R.id.textViewCopyTemplate2);
        textViewCopyTemplate3 = view.findViewById(R.id.textViewCopyTemplate3);
        textViewSymbolCounterTemplate1 = view.findViewById(R.id.textViewSymbolCounterTemplate1);
        textViewSymbolCounterTemplate2 = view.findViewById(R.id.textViewSymbolCounterTemplate2);
        textViewSymbolCounterTemplate3 = view.findViewById(R.id.textViewSymbolCounterTemplate3);
        editTextTemplate1 = view.findViewById(R.id.editTextTemplate1);
        editTextTemplate2 = view.findViewById(R.id.editTextTemplate2);
        editTextTemplate3 = view.findViewById(R.id.editTextTemplate3);
        textViewTemplateButtonOK = view.findViewById(R.id.textViewTemplateButtonOK);

        // The font comes from app assets and is applied only to the OK label.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewTemplateButtonOK.setTypeface(typeface);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the context captured in onCreateView; a template that was never saved loads as an
        // empty field.
        sharedPreferencesTemplates = context.getSharedPreferences(TEMPLATES_PREFERENCES, Context.MODE_PRIVATE);
        editTextTemplate1.setText(sharedPreferencesTemplates.getString(TEMPLATE_ONE, ""));
        editTextTemplate2.setText(sharedPreferencesTemplates.getString(TEMPLATE_TWO, ""));
        editTextTemplate3.setText(sharedPreferencesTemplates.getString(TEMPLATE_THREE, ""));

        // Each field has its own watcher that shows 1000 minus that field's current length; for
        // example, a 250-character template shows 750. The figure is computed from the length
        // alone.
        TextWatcher textWatcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textViewSymbolCounterTemplate1.setText(String.valueOf((1000 - editTextTemplate1.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextTemplate1.addTextChangedListener(textWatcher1);

        TextWatcher textWatcher2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textViewSymbolCounterTemplate2.setText(String.valueOf((1000 - editTextTemplate2.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextTemplate2.addTextChangedListener(textWatcher2);

        TextWatcher textWatcher3 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textViewSymbolCounterTemplate3.setText(String.valueOf((1000 - editTextTemplate3.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextTemplate3.addTextChangedListener(textWatcher3);
        // The fields were filled before the watchers were added, so the starting counts are set
        // here directly.
        textViewSymbolCounterTemplate1.setText(String.valueOf((1000 - editTextTemplate1.length())));
        textViewSymbolCounterTemplate2.setText(String.valueOf((1000 - editTextTemplate2.length())));
        textViewSymbolCounterTemplate3.setText(String.valueOf((1000 - editTextTemplate3.length())));

        // Copies the text currently in the field, including unsaved edits, rather than the stored
        // template.
        textViewCopyTemplate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(editTextTemplate1.getText().toString());
            }
        });

        textViewCopyTemplate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(editTextTemplate2.getText().toString());
            }
        });

        textViewCopyTemplate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(editTextTemplate3.getText().toString());
            }
        });

        // A single editor is shared by the OK handler: each putString is applied in turn and a
        // final apply() follows, so all three templates are saved exactly as typed, without
        // trimming, before the dialog closes.
        SharedPreferences.Editor editor = sharedPreferencesTemplates.edit();
        textViewTemplateButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(TEMPLATE_ONE
                        , editTextTemplate1.getText().toString()).apply();
                editor.putString(TEMPLATE_TWO
                        , editTextTemplate2.getText().toString()).apply();
                editor.putString(TEMPLATE_THREE
                        , editTextTemplate3.getText().toString()).apply();
                editor.apply();
                dismiss();
            }
        });
    }

    // Метод копирования текста в буфер обмена
    private void copy(String key) {
        // The key parameter carries the template text itself. getSystemService may return null, so
        // the clip is set only when a clipboard manager exists, and the text is stored as plain
        // text.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", key);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
    }
}
