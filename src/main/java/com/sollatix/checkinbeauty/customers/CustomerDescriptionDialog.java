/*
 * Shows a themed dialog for editing a customer's free-text details and returns the text to the
 * parent fragment through the Fragment Result API. onCreateView inflates the default or "tiffany"
 * layout and binds the views. onResume then registers the listener that prefills the text, adds a
 * remaining-characters counter and wires up the OK button. On OK, the trimmed text is sent under
 * its own request key and the dialog closes.
 */
package com.sollatix.checkinbeauty.customers;

import android.app.Dialog;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class CustomerDescriptionDialog extends DialogFragment {

    SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    private EditText editTextCustomertDetails;

    private TextView textViewButtonOK, textViewSymbolCounterCustomerDetails;

    private String customerDetails;

    View view;

    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        Dialog dialog = Objects.requireNonNull(getDialog());
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, 0);
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_customer_details, container, false);
        } else if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_customer_details_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_customer_details, container, false);
        }

        editTextCustomertDetails = view.findViewById(R.id.editTextCustomertDetails);
        textViewSymbolCounterCustomerDetails = view.findViewById(R.id.textViewSymbolCounterCustomerDetails);

        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        // The button font is loaded from the app assets each time the view is created.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(myTypeface);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With this fragment as the lifecycle owner, the listener receives "customerDetails" sent
        // under this key, even when it was set before the dialog started, and fills the editor
        // with it. Registering again on each resume replaces the earlier listener for the key.
        getParentFragmentManager().setFragmentResultListener("requestKeyStringCustomerDetails", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                customerDetails = bundle.getString("customerDetails");
                editTextCustomertDetails.setText(customerDetails);
            }
        });

        editTextCustomertDetails.requestFocus();
        TextWatcher editTextCustomerDetailsTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Shows how many of 1000 characters remain; for example, 12 typed characters give
            // "988". It updates only when the text changes.
            public void onTextChanged(CharSequence s, int start, int before, int count) { String symbolsLeft = String.valueOf(1000 - editTextCustomertDetails.length());
                textViewSymbolCounterCustomerDetails.setText(symbolsLeft);
            }
            public void afterTextChanged(Editable s) {
            }
        };
        editTextCustomertDetails.addTextChangedListener(editTextCustomerDetailsTextWatcher);

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The text is trimmed before sending, so input of only whitespace arrives as an
                // empty string.
                bundle.putString("customerDetailsFromDialog", editTextCustomertDetails.getText().toString().trim());
                getParentFragmentManager().setFragmentResult("requestKeyStringFromCustomerDialog", bundle);
                // The result is set before dismissing, so it is held by the parent fragment
                // manager even as this dialog closes.
                dismiss();
            }
        });
    }
}
