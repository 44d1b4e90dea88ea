/*
 * Lets the user pick a display currency and toggle the "sum income from services" option. Both
 * values live in the "shared_preferences_finance" preferences: the currency under
 * "sp_finance_currency" with default "USD", and the toggle under
 * "sp_finance_sum_income_from_services" with default true. Currencies appear as wrapped, centered
 * items from CurrencyAdapter. A click stores the chosen code, updates the preview text and
 * re-marks the selection. When a master with a non-empty id is known from the activity-scoped
 * SharedUser, the chosen code is also written to that master's Firestore document.
 */
package com.sollatix.checkinbeauty.screens.settings.financePreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.List;

public class FinancePreferencesFragment extends Fragment {

    private View view;
    private Context context;
    private RecyclerView recyclerViewCurrency;
    private CurrencyAdapter currencyAdapter;
    private SharedPreferences sharedPreferencesFinance;
    private TextView textViewIncomeExample;
    private RelativeLayout relativeLayoutSumIncomeNote;
    private SwitchCompat switchCompatSumIncomeNote;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private SharedUser sharedUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_finance_preferences, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        recyclerViewCurrency = view.findViewById(R.id.recyclerViewCurrency);
        textViewIncomeExample = view.findViewById(R.id.textViewIncomeExample);
        relativeLayoutSumIncomeNote = view.findViewById(R.id.relativeLayoutSumIncomeNote);
        switchCompatSumIncomeNote = view.findViewById(R.id.switchCompatSumIncomeNote);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null user model keeps the previous master, which may remain null; the currency
                // click checks for that.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });

        recyclerViewCurrency.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        // Items are laid out in rows that wrap onto new lines and are centered horizontally.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewCurrency.setLayoutManager(layoutManager);
        // Scrolling is left to the enclosing container rather than the list itself.
        recyclerViewCurrency.setNestedScrollingEnabled(false);

        List<String> currencyList = Utils.getCurrencyList();
        currencyAdapter = new CurrencyAdapter(currencyList);
        // Uses the same key and default as the rest of the screen, so the highlighted item matches
        // the preview text.
        currencyAdapter.setSelectedCurrency(sharedPreferencesFinance.getString("sp_finance_currency", "USD"));
        recyclerViewCurrency.setAdapter(currencyAdapter);

        // The preview is Utils.getCurrency's string for the stored code followed by the fixed text
        // " 20 000". With nothing stored yet, it is built from "USD".
        String exampleText = Utils.getCurrency(sharedPreferencesFinance.getString("sp_finance_currency", "USD"), context) + " 20 000";
        textViewIncomeExample.setText(exampleText);

        setSaveSumIncomeNote();

        currencyAdapter.setOnCurrencyClickListener(new CurrencyAdapter.OnCurrencyClickListener() {
            @Override
            public void onCurrencyClick(String currency) {
                String exampleText = Utils.getCurrency(currency, context) + " 20 000";
                textViewIncomeExample.setText(exampleText);

                sharedPreferencesFinance.edit().putString("sp_finance_currency", currency).apply();
                // apply() updates the in-memory preferences immediately, so this read already
                // returns the currency that was just clicked.
                currencyAdapter.setSelectedCurrency(sharedPreferencesFinance.getString("sp_finance_currency", "USD"));

                // Firestore is updated only when a master is known and its id is non-empty.
                // update() writes just the "currency" field and fails if the document does not
                // exist. The outcome of the call is not acted on.
                if (mMasterModel != null) {
                    if (mMasterModel.getId().length() > 0) {
                        firebaseFirestore.collection("masters")
                                .document(mMasterModel.getId())
                                .update("currency", currency)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {

                                    }
                                });
                    }
                }

            }
        });

        relativeLayoutSumIncomeNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and moves the switch to match. With no stored value, the
                // default true means the first tap turns the option off.
                if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
                    switchCompatSumIncomeNote.setChecked(false);
                    sharedPreferencesFinance.edit().putBoolean("sp_finance_sum_income_from_services", false).apply();
                } else {
                    switchCompatSumIncomeNote.setChecked(true);
                    sharedPreferencesFinance.edit().putBoolean("sp_finance_sum_income_from_services", true).apply();
                }
            }
        });


        return view;
    }

    /**
     * Sets the switch from the stored flag when the view is created, showing it as checked when
     * nothing has been stored yet.
     */
    private void setSaveSumIncomeNote() {
        if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
            switchCompatSumIncomeNote.setChecked(true);
        } else {
            switchCompatSumIncomeNote.setChecked(false);
        }
    }

}
