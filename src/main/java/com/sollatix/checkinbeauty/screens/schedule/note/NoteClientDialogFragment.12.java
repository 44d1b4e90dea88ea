package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {
    private Context context;
    private TextView textViewIncome, textViewTips, textViewExpenses;
    private AppCompatButton appCompatButtonOk;
    private AlertDialog alertDialogAddFinance;

    private MasterModel mMasterModel;
    private SharedPreferences sharedPreferencesFinance;

    private long timeButtonClick = 0;
    /**
     * These values persist between openings of the dialog, so reopening it shows the last
     * confirmed figures.
     */
    private int income = 0, tips = 0, expenses = 0;
    private List<Service> selectedServices = new ArrayList<>();
    private String currency = "USD";

    // Shows the dialog for entering the day's income, tips and expenses.
    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton button = view.findViewById(R.id.appCompatButtonOk);

        // With an active subscription the income can be prefilled from the selected services' prices
        if (mMasterModel != null && mMasterModel.isSubsActive()) {
            // If the preference was never saved, summing income from services is on.
            if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
                int servicesPrice = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getPrice() > 0) {
                        servicesPrice = servicesPrice + selectedServices.get(i).getPrice();
                        // The note about income coming from services appears only when at least
                        // one selected service has a positive price.
                        textViewIncomeDescription.setVisibility(View.VISIBLE);
                    }
                }
                // Income is overwritten only when the priced services sum above zero. With prices
                // 0, 500 and 300 it becomes 800; if all prices are 0, the previously entered
                // income stays.
                if (servicesPrice > 0) {
                    income = servicesPrice;
                }
            }
        }

        // A zero value leaves the field empty rather than showing "0".
        String strIncome = (income > 0) ? String.valueOf(income) : "";
        appCompatEditTextIncome.setText(strIncome);
        String strTips = (tips > 0) ? String.valueOf(tips) : "";
        appCompatEditTextTips.setText(strTips);
        String strExpenses = (expenses > 0) ? String.valueOf(expenses) : "";
        appCompatEditTextExpenses.setText(strExpenses);

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        // The transparent window background lets the layout's own background show.
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        // The button belongs to the inflated layout, not to the builder, so the dialog does not
        // close by itself. It closes only through the dismiss call at the end.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within 200 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                String strResult;
                if (appCompatEditTextIncome.getText() != null) {
                    // A blank or whitespace-only field counts as 0.
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                    // Each confirmed value is written back to its field and shown with the
                    // currency prefix.
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
                    textViewIncome.setText(strResult);
                }

                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
                    textViewTips.setText(strResult);
                }

                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
                    textViewExpenses.setText(strResult);
                }

                alertDialogAddFinance.dismiss();
            }
        });
    }
}
