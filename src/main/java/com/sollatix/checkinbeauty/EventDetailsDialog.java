/*
 * A themed dialog for editing a free-text block of event details and returning it to the parent.
 * onCreateView chooses the layout by the saved colour theme and binds the views, and onResume,
 * which depends on those views, adds the behaviour. Current text comes in as a fragment result and
 * fills the field. A watcher counts down from 1000 characters, and OK posts the trimmed text under
 * a separate key and closes the dialog.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import java.util.Objects;

public class EventDetailsDialog extends DialogFragment {

    private EditText editTextEventDetails;
    private TextView textViewSymbolCounterEventDetails, textViewButtonOK;
    /**
     * Set only from the incoming fragment result and then written into the edit field; this class
     * reads it nowhere else.
     */
    private String eventDetails;
    private SharedPreferences sharedPreferencesColor;
    Context context;
    View view;

    /**
     * Theme preference names shared with the other themed classes, so they all follow one stored
     * choice.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the default dialog window background so only the inflated layout shows; this
        // requires the fragment to be displayed as a dialog.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only "tiffany" picks the tiffany layout; "purple", a missing key or any unknown value
        // uses the default one.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_event_details, container, false);
        } else {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                view = inflater.inflate(R.layout.dialog_event_details_tiffany, container, false);
            } else {
                view = inflater.inflate(R.layout.dialog_event_details, container, false);
            }
        }

        editTextEventDetails = view.findViewById(R.id.editTextEventDetails);
        textViewSymbolCounterEventDetails = view.findViewById(R.id.textViewSymbolCounterEventDetails);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        // The font comes from the app's assets on every view creation and styles only the OK
        // label; a missing asset makes createFromAsset throw.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(font);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Incoming text uses request key "requestKeyStringEventDetails" and bundle key
        // "eventDetails". With this fragment as lifecycle owner, a result is delivered once the
        // dialog is started and the listener is cleared when it is destroyed. A missing value
        // becomes null, shown as an empty field.
        getParentFragmentManager().setFragmentResultListener("requestKeyStringEventDetails",
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKeyStringEventDetails, @NonNull Bundle bundle) {
                        eventDetails = bundle.getString("eventDetails");
                        editTextEventDetails.setText(eventDetails);
                    }
                });

        editTextEventDetails.requestFocus();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // For example, 250 characters leaves 750 shown.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //calculate remaining count of symbol in EditText
                textViewSymbolCounterEventDetails.setText(String.valueOf(1000 - editTextEventDetails.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editTextEventDetails.addTextChangedListener(textWatcher);

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent must listen on "requestKeyStringFromDialog" and read
                // "eventDetailsFromDialog", not the incoming keys. The text is trimmed, so a field
                // of only spaces sends an empty string.
                Bundle bundle = new Bundle();
                bundle.putString("eventDetailsFromDialog", editTextEventDetails.getText().toString().trim());
                getParentFragmentManager().setFragmentResult("requestKeyStringFromDialog", bundle);
                // The result is set before dismissing, so it is already queued when the dialog
                // goes away.
                dismiss();
            }
        });
    }
}
