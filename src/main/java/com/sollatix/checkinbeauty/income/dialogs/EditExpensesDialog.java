/*
 * Shows a dialog for editing or deleting one row of the additionalexpenses table, with its layout
 * and dialog styles chosen by the saved color theme. The row id arrives later through the fragment
 * result "requestKeyIDExpenses", and only then does loadExpenses fill in the date, amount,
 * category button and category name from the database. The date lives in calendarFromDB, which
 * loading, the date picker and saving all share, while the category field is set by loading and by
 * the radio group listener. Saving updates the row by its id, and deleting removes it after a
 * confirmation. Both then post "requestKeyExpenses" so the parent can refresh its list.
 */
package com.sollatix.checkinbeauty.income.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Must be shown through a fragment manager that also sends the row id, because idFromDB stays 0
 * until that result arrives and both save and delete act on that id.
 */
public class EditExpensesDialog extends DialogFragment {

    private Context            context;
    /**
     * Holds the theme choice under SP_SELECTED_COLOR. "tiffany" selects the alternate layout and
     * styles, and any other value, including a missing one, falls back to the purple ones.
     */
    private SharedPreferences  sharedPreferencesColor;
    private SharedPreferences  sharedPreferences;

    private ImageView          imageViewMoney;
    private RadioGroup         radioGroupEditExpensesCategory;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    public static final String CURRENCY = "RUB";
    private RadioButton        radioButtonIcon1Expenses, radioButtonIcon2Expenses, radioButtonIcon3Expenses,
                               radioButtonIcon4Expenses, radioButtonIcon5Expenses;
    private EditText           editTextEditExpenses, editTextEditExpCatName;
    private TextView           textViewDateExpensesEdit;
    View view;
    /**
     * Category number taken from a radio button's text or from the loaded row, and written to
     * category3 on save. It starts at 0, which matches the name preloaded for category 0 before
     * any row loads.
     */
    private int category;

    /**
     * The _id of the edited row, copied from the fragment result and used by the update's where
     * clause and by the delete call.
     */
    private long               idFromDB;

    private long               currentMillis;
    /**
     * Starts at the current time and is replaced by the row's timestamp on load. The picker
     * changes only its year, month and day, so the stored time of day survives a date edit and
     * reaches dateinseconds3 unchanged.
     */
    private Calendar           calendarFromDB = Calendar.getInstance();
    private DBHelper           dbHelper;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the dialog.
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Both layouts must define the same view ids, because every findViewById below runs on
        // whichever one was inflated.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_edit_expenses, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_edit_expenses_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_edit_expenses, container, false);
        }

        imageViewMoney = view.findViewById(R.id.imageViewMoney);
        radioGroupEditExpensesCategory = view.findViewById(R.id.radioGroupEditExpensesCategory);
        radioButtonIcon1Expenses = view.findViewById(R.id.radioButtonIcon1Expenses);
        radioButtonIcon2Expenses = view.findViewById(R.id.radioButtonIcon2Expenses);
        radioButtonIcon3Expenses = view.findViewById(R.id.radioButtonIcon3Expenses);
        radioButtonIcon4Expenses = view.findViewById(R.id.radioButtonIcon4Expenses);
        radioButtonIcon5Expenses = view.findViewById(R.id.radioButtonIcon5Expenses);
        editTextEditExpCatName = view.findViewById(R.id.editTextEditExpCatName);
        textViewDateExpensesEdit = view.findViewById(R.id.textViewDateExpensesEdit);
        editTextEditExpenses = view.findViewById(R.id.editTextEditExpenses);
        TextView textViewExpensesDescription = view.findViewById(R.id.textViewExpensesDescription);
        TextView buttonOk = view.findViewById(R.id.textViewEditExpensesButtonOK);
        ImageButton buttonCalendar = view.findViewById(R.id.imageViewButtonCalendar);
        ImageView buttonDeleteEdit = view.findViewById(R.id.imageViewButtonDeleteEdit);

        Typeface cherryTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        buttonOk.setTypeface(cherryTypeface);

        // Registered with this fragment as lifecycle owner, so the id is delivered while the
        // dialog is started. Because loading happens only in this callback, the fields keep their
        // defaults until the sender calls setFragmentResult with this key.
        getParentFragmentManager().setFragmentResultListener("requestKeyIDExpenses", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                idFromDB = bundle.getLong("idFromDB");
                loadExpenses();
            }
        });

        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The code is read from the "settings" file under the key held in CURRENCY, defaulting to
        // RUB. A code outside the four cases leaves the icon with the background its layout gave
        // it.
        String CURRENCY = sharedPreferences.getString(EditExpensesDialog.CURRENCY, "RUB");
        switch (CURRENCY) {
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_exp);
                break;
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_exp);
                break;
        }

        // Before the row loads, the name field shows the name stored for category 0, matching
        // category's initial value.
        editTextEditExpCatName.setText(getCatName(0));
        radioGroupEditExpensesCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton1 = group.findViewById(R.id.radioButtonIcon1Expenses);
                RadioButton radioButton2 = group.findViewById(R.id.radioButtonIcon2Expenses);
                RadioButton radioButton3 = group.findViewById(R.id.radioButtonIcon3Expenses);
                RadioButton radioButton4 = group.findViewById(R.id.radioButtonIcon4Expenses);
                RadioButton radioButton5 = group.findViewById(R.id.radioButtonIcon5Expenses);

                // Each button's text must be its category number as an integer, since it is parsed
                // here. For example, text "3" sets category to 3 and shows the name last found for
                // category 3. A checkedId matching none of the five cases changes nothing.
                switch (checkedId) {
                    case R.id.radioButtonIcon1Expenses:
                        category = Integer.parseInt(radioButton1.getText().toString());
                        editTextEditExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon2Expenses:
                        category = Integer.parseInt(radioButton2.getText().toString());
                        editTextEditExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon3Expenses:
                        category = Integer.parseInt(radioButton3.getText().toString());
                        editTextEditExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon4Expenses:
                        category = Integer.parseInt(radioButton4.getText().toString());
                        editTextEditExpCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon5Expenses:
                        category = Integer.parseInt(radioButton5.getText().toString());
                        editTextEditExpCatName.setText(getCatName(category));
                        break;
                }
            }
        });

        // The description starts hidden and is shown only while the amount field has focus.
        textViewExpensesDescription.setVisibility(View.INVISIBLE);
        editTextEditExpenses.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    textViewExpensesDescription.setVisibility(View.VISIBLE);
                } else {
                    textViewExpensesDescription.setVisibility(View.INVISIBLE);
                }
            }
        });
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate(view);
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing follows the save whatever was typed, because saveExpenses turns a
                // missing or unparsable amount into 0 rather than stopping.
                saveExpenses();
                dismiss();
            }
        });
        buttonDeleteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is removed here. deleteExpenses only opens a confirmation, and the row
                // goes away only on its positive button.
                deleteExpenses();
            }
        });

        return view;
    }

    /**
     * Reads the row for idFromDB with its own helper. If no row matches, the fields keep what
     * onCreateView set, and calendarFromDB stays at the time the dialog was created.
     */
    private void loadExpenses() {
        dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = dbHelper.readAdditionalExpenses(idFromDB, database);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Column 1 holds seconds, so it is scaled to milliseconds. For example, 1700000000
            // becomes 1700000000000, and that value seeds calendarFromDB for the picker and the
            // later save.
            currentMillis = cursor.getLong(1) * 1000L;
            calendarFromDB.setTimeInMillis(currentMillis);

            textViewDateExpensesEdit.setText(getDate(cursor.getLong(1) * 1000L, "dd MMMM yyyy"));
            // Column 3 is the amount, put back as text so saveExpenses can parse it again on OK.
            editTextEditExpenses.setText(cursor.getString(3));

            category = cursor.getInt(4);
            // Stored categories 0 to 4 map to buttons 1 to 5. Checking a different button fires
            // the group listener, which fills in the newest name stored for that category, so the
            // row's own name is set after the switch. Any other category value leaves every button
            // as it was.
            switch (category) {
                case 0:
                    radioButtonIcon1Expenses.setChecked(true);
                    break;
                case 1:
                    radioButtonIcon2Expenses.setChecked(true);
                    break;
                case 2:
                    radioButtonIcon3Expenses.setChecked(true);
                    break;
                case 3:
                    radioButtonIcon4Expenses.setChecked(true);
                    break;
                case 4:
                    radioButtonIcon5Expenses.setChecked(true);
                    break;
            }

            // A null name in column 5 clears the field instead of keeping the name the button
            // listener just filled in.
            if (cursor.getString(5) != null) {
                editTextEditExpCatName.setText(cursor.getString(5));
            } else {
                editTextEditExpCatName.setText("");
            }
        }
        cursor.close();
        dbHelper.close();
    }

    private void saveExpenses() {
        // This converts back to seconds for the dateinseconds3 column, and integer division drops
        // the milliseconds: 1700000000999 ms is stored as 1700000000.
        long dateInSeconds = calendarFromDB.getTimeInMillis() / 1000L;
        // The label text is saved to date3 exactly as shown, so its format depends on whether it
        // was last set by loading or by the picker.
        String dateShort = textViewDateExpensesEdit.getText().toString().trim();
        String catName = editTextEditExpCatName.getText().toString().trim();
        // An empty amount is saved as 0. A comma decimal is read as a point; text that still is
        // not a number is stored as 0.0, like an empty amount.
        if (TextUtils.isEmpty(editTextEditExpenses.getText().toString().trim())) {
            // Writing "0" back into the field means the parse below and anything reading the field
            // afterwards both see 0.
            editTextEditExpenses.setText("0");
        }
        float expenses2;
        try {
            // Trimming before the comma swap lets input such as " 12,5 " be stored as 12.5.
            expenses2 = Float.parseFloat(editTextEditExpenses.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            expenses2 = 0f;
        }


        // A separate helper from the field dbHelper, opened and closed just for this update.
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dateinseconds3", dateInSeconds);
        values.put("date3", dateShort);
        values.put("expenses3", expenses2);
        values.put("category3", category);
        values.put("catname3", catName);

        // The where clause matches only the row whose _id equals idFromDB. If that row no longer
        // exists, nothing is updated, but the result and the toast still follow.
        database.update("additionalexpenses", values, "_id = " + idFromDB, null);

        helper.close();

        // Сообщаем слушателю "requestKeyExpenses", что список затрат нужно обновить
        Bundle result = new Bundle();
        result.putString("bundleKeyExpenses", "resultExpenses");
        getParentFragmentManager().setFragmentResult("requestKeyExpenses", result);

        Toast.makeText(context, R.string.toast_saved, Toast.LENGTH_SHORT).show();
    }

    private void deleteExpenses() {
        dbHelper = new DBHelper(context);
        // Runs when the user presses a button of the confirmation dialog. The negative button does
        // nothing, so the edit dialog stays open with its fields unchanged.
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        dbHelper.deleteAdditionalExpenses(idFromDB);
                        dbHelper.close();
                        // Сообщаем слушателю "requestKeyExpenses", что список затрат нужно обновить
                        Bundle result = new Bundle();
                        result.putString("bundleKeyExpenses", "resultExpenses");
                        getParentFragmentManager().setFragmentResult("requestKeyExpenses", result);
                        // The result is posted before dismiss, while the parent fragment manager
                        // is still reachable from this fragment.
                        dismiss();
                        Toast.makeText(context, R.string.toast_expenses_deleted, Toast.LENGTH_SHORT).show();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder;
        // Same theme rule as for the layout: "tiffany" gets its own style, and every other value
        // gets the purple one.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
        } else {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        }
        builder.setMessage(getResources().getString(R.string.question_delete_expenses))
                .setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogOnClickListener)
                .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogOnClickListener).show();
        dbHelper.close();
    }

    /**
     * Formats epoch milliseconds as a two-digit day, full month name and four-digit year in the
     * device's default locale. For example, day 5 of the third month prints as "05 March" followed
     * by the year in an English locale. A fresh formatter is built on each call.
     */
    private static String getDate(long time, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return formatter.format(calendar.getTime());
    }

    /**
     * After a pick, the label uses the platform's date style with the year, which can read
     * differently from the "dd MMMM yyyy" text set on load.
     */
    private void setInitialDate() {
        textViewDateExpensesEdit.setText(DateUtils.formatDateTime(context, calendarFromDB.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * The picker reports months zero-based, the same as Calendar.MONTH, so they are stored without
     * adjustment. For example, picking March passes 2.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datepicker, int year, int month, int day) {
            calendarFromDB.set(Calendar.YEAR, year);
            calendarFromDB.set(Calendar.MONTH, month);
            calendarFromDB.set(Calendar.DAY_OF_MONTH, day);
            setInitialDate();
        }
    };

    /**
     * The picker opens on the date currently held in calendarFromDB, so it shows the loaded row's
     * day or the last pick. Its style follows the same theme rule as the layout.
     */
    private void changeDate(View v) {
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendarFromDB.get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH), calendarFromDB.get(Calendar.DAY_OF_MONTH)).show();
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            new DatePickerDialog(context, R.style.AlertDialog_Tiffany, date, calendarFromDB.get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH), calendarFromDB.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendarFromDB.get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH), calendarFromDB.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Returns the catname3 value of the last row the query yields for that category, or an empty
     * string when no row has it. A null name in that row is returned as null. It opens and closes
     * its own helper on each call, so both the radio listener and onCreateView can call it
     * whenever context is set.
     */
    public String getCatName(int cat) {
        String category = String.valueOf(cat);
        String catName = "";
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor cursor = database.rawQuery("select * from additionalexpenses where category3 = '" + category + "'", null);
        if (cursor.getCount() != 0) {
            // Only the last row of the result is read, so when several rows share a category,
            // earlier names are ignored.
            cursor.moveToLast();
            catName = cursor.getString(5);
        }

        cursor.close();
        helper.close();
        return catName;
    }
}
