/*
 * Shows a themed dialog that records one expense entry and writes it to the database through
 * DBHelper. onCreateView picks a layout from the saved color theme, sets the currency icon, fills
 * the date label from the shared calendar field and prefills the category name for category 0.
 * Checking a category radio button updates both the category field and the name field. The
 * calendar button opens a date picker whose listener edits the same calendar and relabels the
 * date. OK calls addExpenses, which inserts the row, posts a fragment result to the parent, and
 * then the dialog is dismissed.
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

public class AddExpensesDialog extends DialogFragment {

    private TextView textViewDateExpenses;
    private EditText editTextAddExpenses, editTextAddExpCatName;
    private ImageView imageViewMoney;

    /**
     * Holds the chosen date, starting at the moment the dialog object is created. The picker
     * listener changes only year, month and day, so the time of day inside the stored timestamp
     * stays the creation time.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Category number saved with the entry. It stays 0 until a radio button is checked, which
     * matches the category-0 name prefilled in onCreateView.
     */
    private int category;
    private SharedPreferences sharedPreferences, sharedPreferencesColor;
    private Context context;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Used as the preference key for the currency code, while "RUB" is also the default value read
     * under that key.
     */
    public static final String CURRENCY = "RUB";

    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the window background so only the layout's own drawing shows; requireNonNull
        // throws NullPointerException if the dialog has no window.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // Only the stored value "tiffany" selects the alternate layout. "purple", a missing value
        // (read as "purple") and any other text all inflate the default layout.
        if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_add_expenses, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_add_expenses_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_add_expenses, container, false);
        }

        imageViewMoney = (ImageView) view.findViewById(R.id.imageViewMoney);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Picks the expense icon for the stored currency code; a code other than the four listed
        // leaves the image without a background.
        switch (Objects.requireNonNull(sharedPreferences.getString(CURRENCY, "RUB"))) {
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_exp);
                break;
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_exp);
                break;
        }

        textViewDateExpenses = view.findViewById(R.id.textViewDateExpenses);
        // Must come after textViewDateExpenses is looked up, because setInitialDate writes into
        // that view.
        setInitialDate();

        editTextAddExpCatName = view.findViewById(R.id.editTextAddExpCatName);

        editTextAddExpenses = view.findViewById(R.id.editTextAddExpenses);
        TextView textViewExpensesDescription = view.findViewById(R.id.textViewExpensesDescription);

        TextView buttonOk = view.findViewById(R.id.textViewAddExpensesButtonOK);

        ImageButton buttonCalendar = view.findViewById(R.id.imageViewButtonCalendar);
        RadioGroup radioGroupCategory = view.findViewById(R.id.radioGroupAddExpensesCategory);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        buttonOk.setTypeface(font);

        // The description starts hidden, and the focus listener below shows it only while the
        // amount field has focus.
        textViewExpensesDescription.setVisibility(View.INVISIBLE);

        editTextAddExpenses.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    textViewExpensesDescription.setVisibility(View.VISIBLE);
                } else {
                    textViewExpensesDescription.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Prefills the name stored for category 0, the value category holds before any radio
        // button is checked, or an empty string if none is stored.
        editTextAddExpCatName.setText(getCatName(0));

        radioGroupCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButtonIcon1Expenses = (RadioButton) group.findViewById(R.id.radioButtonIcon1Expenses);
                RadioButton radioButtonIcon2Expenses = (RadioButton) group.findViewById(R.id.radioButtonIcon2Expenses);
                RadioButton radioButtonIcon3Expenses = (RadioButton) group.findViewById(R.id.radioButtonIcon3Expenses);
                RadioButton radioButtonIcon4Expenses = (RadioButton) group.findViewById(R.id.radioButtonIcon4Expenses);
                RadioButton radioButtonIcon5Expenses = (RadioButton) group.findViewById(R.id.radioButtonIcon5Expenses);

                // Each button's text is parsed as its category number, so the label must be a
                // plain integer or parseInt throws NumberFormatException. For example, checking a
                // button whose text is "3" sets category to 3 and fills the name field from the
                // last additionalexpenses row with category3 = '3'.
                switch (checkedId) {
                    case R.id.radioButtonIcon1Expenses :
                        category = Integer.parseInt(radioButtonIcon1Expenses.getText().toString());
                        editTextAddExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon2Expenses :
                        category = Integer.parseInt(radioButtonIcon2Expenses.getText().toString());
                        editTextAddExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon3Expenses :
                        category = Integer.parseInt(radioButtonIcon3Expenses.getText().toString());
                        editTextAddExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon4Expenses :
                        category = Integer.parseInt(radioButtonIcon4Expenses.getText().toString());
                        editTextAddExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon5Expenses :
                        category = Integer.parseInt(radioButtonIcon5Expenses.getText().toString());
                        editTextAddExpCatName.setText(getCatName(category));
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

        // Saving runs before dismiss, so the parent fragment manager is reached while the dialog
        // is still attached.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addExpenses();
                dismiss();
            }
        });

        return view;
    }

    private void addExpenses() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Stored in whole seconds: a calendar at 90,061,500 ms gives 90,061 after integer
        // division.
        long datetime = calendar.getTimeInMillis()/1000L;
        // The date is stored as the formatted label text, so its form follows the locale
        // formatting used by setInitialDate.
        String date = textViewDateExpenses.getText().toString().trim();
        String editTextCatName = editTextAddExpCatName.getText().toString().trim();

        // An empty or blank amount is written back as "0", so the parse below yields 0.0 instead
        // of failing.
        if (TextUtils.isEmpty(editTextAddExpenses.getText().toString().trim())) {
            editTextAddExpenses.setText("0");
        }

        // A comma decimal is read as a point. Text that still is not a number is stored as 0.0,
        // like an empty amount.
        float editTextExpenses;
        try {
            editTextExpenses = Float.parseFloat(editTextAddExpenses.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            editTextExpenses = 0f;
        }

        // The database was opened writable above and is passed in; dbHelper.close() afterwards
        // releases it.
        dbHelper.addExpenses(datetime, date, editTextExpenses, category,
                editTextCatName, database);
        dbHelper.close();

        Bundle result = new Bundle();
        //Notify the parent fragment manager that expenses were added
        result.putString("bundleKeyExpenses", "resultExpenses");
        // A parent listening on "requestKeyExpenses" receives a bundle whose "bundleKeyExpenses"
        // value is "resultExpenses". The income dialog posts under different keys, so the two
        // results stay apart.
        getParentFragmentManager().setFragmentResult("requestKeyExpenses", result);

        Toast.makeText(context, R.string.toast_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives year, zero-based month (as Calendar.MONTH uses) and day of month from the picker,
     * writes them into calendar and relabels the date. For example, picking the third month
     * arrives as i1 = 2.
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
     * Formats calendar's time with date and year shown, in the form DateUtils chooses for the
     * context's locale. It runs at creation and after each date pick.
     */
    private void setInitialDate() {

        textViewDateExpenses.setText(DateUtils.formatDateTime(getContext(),
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * Follows the same theme rule as the layout choice: only "tiffany" selects the
     * AlertDialog_Tiffany style. The picker opens on the date currently held in calendar.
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
     * Looks up the name last stored for a category. It selects additionalexpenses rows whose
     * category3 text equals the number, moves to the last row the cursor returns and reads its
     * sixth column (index 5). It returns an empty string when no row matches. Each call opens and
     * closes its own DBHelper, since it runs again on every radio change.
     */
    public String getCatName(int category) {
        String textCat = String.valueOf(category);
        String txt1 = "";
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String query = "select * from additionalexpenses where category3 = '" + textCat + "'";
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
