/*
 * A themed dialog for editing a free-text block of customer details and handing the result back to
 * its parent. onCreateView picks the layout from the stored colour theme and binds the views, and
 * onResume wires the behaviour, so the views must already exist when it runs. Existing text
 * arrives as a fragment result under one request key and fills the edit field. A watcher shows how
 * many of 1000 characters remain, and OK sends the trimmed text back under a different key before
 * closing.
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

public class CustomerDetailsDialog extends DialogFragment {

    private EditText editTextCustomertDetails;
    private TextView textViewSymbolCounterCustomerDetails, textViewButtonOK;
    /**
     * Filled only by the incoming fragment result and then copied into the edit field; nothing
     * else in this class reads it.
     */
    private String customerDetails;
    private SharedPreferences sharedPreferencesColor;
    Context context;
    View view;

    /**
     * Preference file and key for the colour theme; the same names appear in the other themed
     * classes, so all of them read one stored value.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout visible; getDialog() is
        // non-null only while the fragment is shown as a dialog.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // "tiffany" selects the tiffany layout; "purple", an absent key (read as "purple") or any
        // other value falls back to the default layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_customer_details, container, false);
        } else {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                view = inflater.inflate(R.layout.dialog_customer_details_tiffany, container, false);
            } else {
                view = inflater.inflate(R.layout.dialog_customer_details, container, false);
            }
        }

        editTextCustomertDetails = view.findViewById(R.id.editTextCustomertDetails);
        textViewSymbolCounterCustomerDetails = view.findViewById(R.id.textViewSymbolCounterCustomerDetails);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        // The font is loaded from the app's assets each time the view is created and is applied
        // only to the OK label; createFromAsset throws if the asset is missing.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(font);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent posts the current text under this request key, with the value in
        // "customerDetails". Passing this fragment as the lifecycle owner holds a result until the
        // dialog is started and drops the listener when the dialog is destroyed. An absent value
        // reads as null, which setText shows as an empty field.
        getParentFragmentManager().setFragmentResultListener("requestKeyStringCustomerDetails",
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKeyStringCustomerDetails, @NonNull Bundle bundle) {
                        customerDetails = bundle.getString("customerDetails");
                        editTextCustomertDetails.setText(customerDetails);
                    }
                });

        // Focus starts in the edit field, so typing works without a tap.
        editTextCustomertDetails.requestFocus();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // For example, 12 characters in the field shows 988.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //calculate remaining count of symbol in EditText
                textViewSymbolCounterCustomerDetails.setText(String.valueOf(1000 - editTextCustomertDetails.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editTextCustomertDetails.addTextChangedListener(textWatcher);

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outgoing request key and bundle key differ from the incoming ones, so the
                // parent must listen on "requestKeyStringFromCustomerDialog" and read
                // "customerDetailsFromDialog". Surrounding whitespace is trimmed, and an empty
                // field sends an empty string rather than null.
                Bundle bundle = new Bundle();
                bundle.putString("customerDetailsFromDialog", editTextCustomertDetails.getText().toString().trim());
                getParentFragmentManager().setFragmentResult("requestKeyStringFromCustomerDialog", bundle);
                // The result is posted before dismiss, so it is already queued with the parent
                // fragment manager when the dialog closes.
                dismiss();
            }
        });
    }
}
