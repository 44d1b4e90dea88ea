/*
 * Shows a themed dialog that records one income entry through DBHelper. onCreateView chooses the
 * layout from the stored color theme, sets a currency icon, labels the date from the shared
 * calendar field and prefills the category-0 name. Radio buttons set the category number and
 * reload its last saved name. The calendar button opens a date picker that updates the same
 * calendar. OK runs addIncome, which inserts a row built from the calendar, date label, name and
 * amount, notifies the parent through a fragment result, and then the dialog is dismissed.
 */
package com.sollatix.checkinbeauty.income.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Calendar;
import java.util.Objects;

public class AddIncomeDialog extends DialogFragment {

    private Context context;
    private SharedPreferences sharedPreferences, sharedPreferencesColor;

    private TextView textViewDate;
    private EditText editTextAddIncCatName, editTextAddIncome;
    private ImageView imageViewMoney;

    /**
     * Starts at the instant the dialog object is built. Picks change only year, month and day, so
     * the stored timestamp keeps that creation time of day.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Stays 0 until a radio button is checked, in step with the category-0 name filled in during
     * onCreateView.
     */
    private int category;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Serves as the preference key for the currency code; "RUB" is also the default value read
     * under it.
     */
    public static final String CURRENCY = "RUB";

    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Makes the window background transparent so the layout's own shape is what shows;
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // Any stored value other than "tiffany", including a missing one, inflates the default
        // income layout.
        if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_add_income, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_add_income_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_add_income, container, false);
        }

        imageViewMoney = (ImageView) view.findViewById(R.id.imageViewMoney);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Sets the income icon for the stored currency code; an unlisted code leaves the image
        // with no background.
        switch (Objects.requireNonNull(sharedPreferences.getString(CURRENCY, "RUB"))) {
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_inc);
                break;
        }

        textViewDate = view.findViewById(R.id.textViewDate);
        // Depends on textViewDate having been looked up on the previous line.
        setInitialDate();

        editTextAddIncCatName = view.findViewById(R.id.editTextAddIncCatName);

        editTextAddIncome = view.findViewById(R.id.editTextAddIncome);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);

        TextView buttonOk = view.findViewById(R.id.textViewAddIncomeButtonOK);

        ImageButton buttonCalendar = view.findViewById(R.id.imageViewButtonCalendar);
        RadioGroup radioGroupCategory = view.findViewById(R.id.radioGroupAddIncomeCategory);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        buttonOk.setTypeface(font);

        // Hidden at start; the focus listener below shows it only while the amount field is
        // focused.
        textViewIncomeDescription.setVisibility(View.INVISIBLE);

        editTextAddIncome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                } else {
                    textViewIncomeDescription.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Fills in the last saved name for category 0, or an empty string if there is none,
        // matching category's starting value.
        editTextAddIncCatName.setText(getCatName(0));

        radioGroupCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButtonIcon1 = (RadioButton) group.findViewById(R.id.radioButtonIcon1);
                RadioButton radioButtonIcon2 = (RadioButton) group.findViewById(R.id.radioButtonIcon2);
                RadioButton radioButtonIcon3 = (RadioButton) group.findViewById(R.id.radioButtonIcon3);
                RadioButton radioButtonIcon4 = (RadioButton) group.findViewById(R.id.radioButtonIcon4);
                RadioButton radioButtonIcon5 = (RadioButton) group.findViewById(R.id.radioButtonIcon5);

                // The checked button's text becomes the category, so labels must be plain integers
                // for parseInt to succeed. For example, a button labelled "2" sets category to 2
                // and loads the last additionalincome name stored under category2 = '2'.
                switch (checkedId) {
                    case R.id.radioButtonIcon1 :
                        category = Integer.parseInt(radioButtonIcon1.getText().toString());
                        editTextAddIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon2 :
                        category = Integer.parseInt(radioButtonIcon2.getText().toString());
                        editTextAddIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon3 :
                        category = Integer.parseInt(radioButtonIcon3.getText().toString());
                        editTextAddIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon4 :
                        category = Integer.parseInt(radioButtonIcon4.getText().toString());
                        editTextAddIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon5 :
                        category = Integer.parseInt(radioButtonIcon5.getText().toString());
                        editTextAddIncCatName.setText(getCatName(category));
                        break;
                }
            }
        });

        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate(view);
            }
        });

        // addIncome runs first so it can reach the parent fragment manager before dismiss detaches
        // the dialog.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIncome();
                dismiss();
            }
        });

        return view;
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void addIncome() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Seconds since the epoch; for example 5,000,999 ms becomes 5,000 after integer division.
        long datetime = calendar.getTimeInMillis()/1000L;
        // Saves the locale-formatted label, not a separate date value.
        String date = textViewDate.getText().toString().trim();
        String editTextCatName = editTextAddIncCatName.getText().toString().trim();

        // A blank amount is replaced by "0" so it parses to 0.0.
        if (TextUtils.isEmpty(editTextAddIncome.getText().toString().trim())) {
            editTextAddIncome.setText("0");
        }

        // A comma decimal is read as a point. Text that still is not a number is stored as 0.0,
        // like an empty amount.
        String amount = editTextAddIncome.getText().toString().trim().replace(',', '.');
        float editTextIncome;
        try {
            editTextIncome = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            editTextIncome = 0f;
        }

        // Uses the writable database opened above; close() afterwards releases the helper.
        dbHelper.addIncome(datetime, date, editTextIncome,
                category, editTextCatName, database);
        dbHelper.close();

        //Add result object
        Bundle result = new Bundle();
        //Notify the parent fragment manager that income was added
        result.putString("bundleKey", "result");
        // Parents listening on "requestKey" get "bundleKey" = "result"; these keys differ from the
        // expense dialog's, so each result reaches its own listener.
        getParentFragmentManager().setFragmentResult("requestKey", result);

        Toast.makeText(context, R.string.toast_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * i is the year, i1 the zero-based month and i2 the day of month. They go into calendar and
     * the label is redrawn, so both the shown and stored dates follow the pick.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
            calendar.set(Calendar.YEAR, i);
            calendar.set(Calendar.MONTH, i1);
            calendar.set(Calendar.DAY_OF_MONTH, i2);
            setInitialDate();
        }
    };

    /**
     * Writes calendar's date with the year in the context's locale format; used at creation and
     * after every pick.
     */
    private void setInitialDate() {

        textViewDate.setText(DateUtils.formatDateTime(getContext(),
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * Uses the same theme rule as the layout: "tiffany" gets the AlertDialog_Tiffany style, and
     * everything else gets AlertDialog. The picker starts on calendar's current date.
     */
    private void changeDate(View view) {
        if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendar
                    .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        }else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            new DatePickerDialog(context, R.style.AlertDialog_Tiffany, date, calendar
                    .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        } else {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendar
                    .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        }

    }

    /**
     * Returns the name from the last row the cursor gives for additionalincome rows whose
     * category2 text equals the number, reading column index 5. It returns an empty string when
     * nothing matches. A fresh DBHelper is opened and closed on each call.
     */
    public String getCatName(int category) {
        String textCat = String.valueOf(category);
        String txt1 = "";
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String query = "select * from additionalincome where category2 = '" + textCat + "'";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            txt1 = cursor.getString(5);
        } else {
            txt1 = "";
        }

        cursor.close();
        dbHelper.close();

        return txt1;
    }

}
