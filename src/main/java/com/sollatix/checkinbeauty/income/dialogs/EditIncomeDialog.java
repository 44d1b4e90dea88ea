/*
 * Lets the user edit or delete one stored additional-income row in a dialog. The row's id arrives
 * as a fragment result under "requestKeyID". loadIncome then fills the date label, amount,
 * category buttons and name field from that row and keeps its date in calendarFromDB. The date
 * picker, the category buttons and the text fields change that state; saveIncome writes it back to
 * the additionalincome table by id, and deleteIncome removes the row after a confirmation. Both
 * post a "requestKey" result to the parent fragment manager, and the stored colour choice picks
 * the layout and dialog styles.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditIncomeDialog extends DialogFragment {

    /**
     * Key in the colour preferences file. A value of "tiffany" picks the alternate layout and
     * dialog styles; "purple", a missing value or any other text picks the default ones.
     */
    public final static String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Name of the shared preferences file that holds the colour choice, opened in private mode.
     */
    public final static String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    private SharedPreferences sharedPreferences;
    /**
     * Used as the key, not the value, when the currency is read from the "settings" preferences;
     * the default there is also "RUB".
     */
    public final static String CURRENCY = "RUB";

    private ImageView imageViewMoney;
    private TextView textViewDateEdit;
    private EditText editTextEditIncome;
    private EditText editTextEditIncCatName;
    private RadioGroup radioGroupEditIncomeCategory;
    private RadioButton radioButtonIcon1;
    private RadioButton radioButtonIcon2;
    private RadioButton radioButtonIcon3;
    private RadioButton radioButtonIcon4;
    private RadioButton radioButtonIcon5;

    /**
     * Id of the row being edited. It stays 0 until the "requestKeyID" result arrives, and both
     * saving and deleting target whatever it holds at that moment.
     */
    private long idFromDB;
    private Context context;

    /**
     * Category code that gets saved. It starts at 0 and is set from the loaded row or from the
     * text of the checked category button.
     */
    private int category;

    private DBHelper dbHelper;
    /**
     * Starts at the current time. loadIncome replaces it with the row's date, and the picker
     * changes only year, month and day, so the row's time of day is kept on save.
     */
    private Calendar calendarFromDB = Calendar.getInstance();
    private long currentMillis;

    private SharedPreferences sharedPreferencesColor;


    View view;
    // Создаём фрагмент
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets only the inflated layout draw the dialog's visible
        // shape.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Same theme rule as deleteIncome and changeDate: only "tiffany" selects the alternate
        // resources.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_edit_income, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_edit_income_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_edit_income, container, false); }

        radioGroupEditIncomeCategory = (RadioGroup) view.findViewById(R.id.radioGroupEditIncomeCategory);
        radioButtonIcon1 = (RadioButton) view.findViewById(R.id.radioButtonIcon1);
        radioButtonIcon2 = (RadioButton) view.findViewById(R.id.radioButtonIcon2);
        radioButtonIcon3 = (RadioButton) view.findViewById(R.id.radioButtonIcon3);
        radioButtonIcon4 = (RadioButton) view.findViewById(R.id.radioButtonIcon4);
        radioButtonIcon5 = (RadioButton) view.findViewById(R.id.radioButtonIcon5);

        imageViewMoney = (ImageView) view.findViewById(R.id.imageViewMoney);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, "RUB");
        // A currency code that matches no case leaves the image view's background as the layout
        // defines it.
        switch (currency) {
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_inc);
                break;
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_inc);
                break;
        }

        textViewDateEdit = (TextView) view.findViewById(R.id.textViewDateEdit);
        editTextEditIncome = (EditText) view.findViewById(R.id.editTextEditIncome);
        editTextEditIncCatName = (EditText) view.findViewById(R.id.editTextEditIncCatName);

        TextView textViewIncomeDescription = (TextView) view.findViewById(R.id.textViewIncomeDescription);
        TextView textViewEditIncomeButtonOK = (TextView) view.findViewById(R.id.textViewEditIncomeButtonOK);
        ImageButton imageViewButtonCalendar = (ImageButton) view.findViewById(R.id.imageViewButtonCalendar);
        ImageView imageViewButtonDeleteEdit = (ImageView) view.findViewById(R.id.imageViewButtonDeleteEdit);
        Typeface materialFont2= Typeface.createFromAsset(context.getAssets(),"fonts/BrusDi.ttf");
        textViewEditIncomeButtonOK.setTypeface(materialFont2);

        // The listener is bound to this fragment's lifecycle. The sender's Bundle must carry a
        // long under "idFromDB"; Bundle.getLong returns 0 when that key is absent.
        getParentFragmentManager().setFragmentResultListener("requestKeyID", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                idFromDB = result.getLong("idFromDB");
                loadIncome();
            }
        });

        // Before any row is loaded, the name field shows the latest name stored for category 0,
        // which matches the field's starting value.
        editTextEditIncCatName.setText(getCatName(0));

        // A button's text, not its position, is the category number, so each button's text must
        // parse as an integer or parseInt throws. Checking a button also overwrites the name
        // field, including anything the user typed, with the last name stored for that category.
        radioGroupEditIncomeCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButtonIcon1 = (RadioButton) group.findViewById(R.id.radioButtonIcon1);
                RadioButton radioButtonIcon2 = (RadioButton) group.findViewById(R.id.radioButtonIcon2);
                RadioButton radioButtonIcon3 = (RadioButton) group.findViewById(R.id.radioButtonIcon3);
                RadioButton radioButtonIcon4 = (RadioButton) group.findViewById(R.id.radioButtonIcon4);
                RadioButton radioButtonIcon5 = (RadioButton) group.findViewById(R.id.radioButtonIcon5);
                switch (checkedId) {
                    case R.id.radioButtonIcon1:
                        category = Integer.parseInt(radioButtonIcon1.getText().toString());
                        editTextEditIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon2:
                        category = Integer.parseInt(radioButtonIcon2.getText().toString());
                        editTextEditIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon3:
                        category = Integer.parseInt(radioButtonIcon3.getText().toString());
                        editTextEditIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon4:
                        category = Integer.parseInt(radioButtonIcon4.getText().toString());
                        editTextEditIncCatName.setText(getCatName(category));
                        break;
                    case R.id.radioButtonIcon5:
                        category = Integer.parseInt(radioButtonIcon5.getText().toString());
                        editTextEditIncCatName.setText(getCatName(category));
                        break;
                }
            }
        });

        // The description is shown only while the amount field has focus, and the focus listener
        // below toggles it.
        textViewIncomeDescription.setVisibility(View.INVISIBLE);
        editTextEditIncome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                } else {
                    textViewIncomeDescription.setVisibility(View.INVISIBLE);
                }
            }
        });

        imageViewButtonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate(v);
            }
        });

        textViewEditIncomeButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs before dismiss, so the result and toast are posted while the
                // fragment is still attached.
                saveIncome();
                dismiss();
            }
        });

        imageViewButtonDeleteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteIncome();
            }
        });

        return view;
    }

    /**
     * Opens its own helper and closes it at the end. The cursor is read by index: column 1 holds
     * the date in seconds, column 3 the amount text, column 4 the category and column 5 the name.
     */
    private void loadIncome(){
        dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.readAdditionalIncome(idFromDB, database);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Stored seconds become milliseconds, so 86,400 seconds becomes 86,400,000 ms, one day
            // after the epoch.
            currentMillis = cursor.getLong(1) * 1000;
            calendarFromDB.setTimeInMillis(currentMillis);
            // getDate ignores its pattern argument and always applies its own fixed pattern.
            textViewDateEdit.setText(getDate(cursor.getLong(1) * 1000, "dd MMMM yyyy"));
            editTextEditIncome.setText(cursor.getString(3));
            category = cursor.getInt(4);
            // Stored categories 0 to 4 map to buttons 1 to 5; any other value leaves the checked
            // button unchanged. When setChecked changes the selection, the group's listener runs
            // and fills in getCatName for that category, so the row's own name is set after it.
            switch (category) {
                case 0:
                    radioButtonIcon1.setChecked(true);
                    break;
                case 1:
                    radioButtonIcon2.setChecked(true);
                    break;
                case 2:
                    radioButtonIcon3.setChecked(true);
                    break;
                case 3:
                    radioButtonIcon4.setChecked(true);
                    break;
                case 4:
                    radioButtonIcon5.setChecked(true);
                    break;
            }
            // A null name leaves the field empty rather than keeping the category name the radio
            // listener just filled in.
            if (cursor.getString(5) != null) {
                editTextEditIncCatName.setText(cursor.getString(5));
            } else {
                editTextEditIncCatName.setText("");
            }
        }
        // When no row matches, the fields keep their values from onCreateView; the cursor and
        // helper are closed either way.
        cursor.close();
        dbHelper.close();
    }

    private void saveIncome() {
        // Integer division drops the milliseconds. For example, 86,400,999 ms is stored as 86,400
        // seconds, matching the seconds that loadIncome multiplies back.
        long convertSelectedDateToAdditionalInGraph = calendarFromDB.getTimeInMillis() / 1000;

        // date2 stores the label text exactly as shown. It comes from getDate after loading or
        // from setInitialDate after picking, so its format depends on which one ran last.
        String inputDate = textViewDateEdit.getText().toString().trim();

        // An empty amount is written back as "0". A comma decimal is read as a point; text that
        // still is not a number is stored as 0.0, like an empty amount.
        if (TextUtils.isEmpty(editTextEditIncome.getText().toString().trim())) {
            // The field itself is set to "0", so the text read just below parses to 0.
            editTextEditIncome.setText("0");
        }
        String addIncomeCategory = editTextEditIncCatName.getText().toString().trim();
        String editTextEditIncomeString = editTextEditIncome.getText().toString().trim();
        float editTextEditIncome;
        try {
            // A comma decimal is read as a point, so "12,5" becomes 12.5. Text such as "abc" still
            // fails to parse and is stored as 0.
            editTextEditIncome = Float.parseFloat(editTextEditIncomeString.replace(',', '.'));
        } catch (NumberFormatException e) {
            editTextEditIncome = 0f;
        }

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase materialDatabase = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("dateinseconds2", convertSelectedDateToAdditionalInGraph);
        cv.put("date2", inputDate);
        cv.put("income2", editTextEditIncome);
        cv.put("category2", category);
        cv.put("catname2", addIncomeCategory);

        // Only the row whose _id equals idFromDB is changed, with the numeric id written straight
        // into the where clause. If no row matches, nothing is updated, but the result and toast
        // still follow.
        materialDatabase.update("additionalincome", cv, "_id = " + idFromDB, null);
        dbHelper.close();

        // This "requestKey" result, with "bundleKey" set to "result", is the same signal
        // deleteIncome sends, telling listeners on the parent fragment manager that the table
        // changed.
        Bundle bundle = new Bundle();
        bundle.putString("bundleKey", "result");
        getParentFragmentManager().setFragmentResult("requestKey", bundle);
        Toast.makeText(context, R.string.toast_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * The row is removed only on the positive button. The negative button closes the confirmation
     * and leaves this dialog open.
     */
    private void deleteIncome() {
        dbHelper = new DBHelper(context);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Удаление
                        dbHelper.deleteAdditionalIncome(idFromDB);
                        dbHelper.close();
                        Bundle bundle = new Bundle();
                        bundle.putString("bundleKey", "result");
                        getParentFragmentManager().setFragmentResult("requestKey", bundle);
                        dismiss();
                        Toast.makeText(context, R.string.toast_income_deleted, Toast.LENGTH_SHORT).show();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //Отмена
                        break;
                }
            }
        };

        AlertDialog.Builder builder;
        // The confirmation follows the same colour rule as the layout, so it matches the dialog's
        // theme.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
        } else {
            builder = new AlertDialog.Builder(context, R.style.AlertDialog); }
        builder.setMessage(getResources().getString(R.string.question_delete_income))
                .setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogClickListener).show();
        dbHelper.close();
    }

    /**
     * Turns epoch milliseconds into text showing the day, the full month name and the year, in the
     * device's default locale.
     */
    private static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for
        // displaying date in "dd MMMM yyyy" format.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        // Create a calendar object that will
        // convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * The picker reports a zero-based month, and Calendar.MONTH uses the same base, so the value
     * is stored unchanged. Only the date fields change, and the hour and minute stay as loaded.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            calendarFromDB.set(Calendar.YEAR, year);
            calendarFromDB.set(Calendar.MONTH, month);
            calendarFromDB.set(Calendar.DAY_OF_MONTH, day);
            setInitialDate();
        }
    };

    /**
     * Uses the system's locale-dependent date style with the year shown, which can read
     * differently from getDate's fixed pattern.
     */
    private void setInitialDate() {
        textViewDateEdit.setText(DateUtils.formatDateTime(context, calendarFromDB.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * Reads the colour preferences again on each call so the picker uses the current theme. It
     * opens on calendarFromDB's date, which is the loaded row's date or now.
     */
    private void changeDate(View v) {
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendarFromDB
                    .get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH),
                    calendarFromDB.get(Calendar.DAY_OF_MONTH)).show();
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            new DatePickerDialog(context, R.style.AlertDialog_Tiffany, date, calendarFromDB
                    .get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH),
                    calendarFromDB.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            new DatePickerDialog(context, R.style.AlertDialog, date, calendarFromDB
                    .get(Calendar.YEAR), calendarFromDB.get(Calendar.MONTH),
                    calendarFromDB.get(Calendar.DAY_OF_MONTH)).show(); }
    }

    /**
     * Returns the name in column 5, the same index loadIncome reads, from the last row the query
     * returns for that category, or "" when no row has it. Since the id comes from an int, the
     * quoted literal only holds digits and an optional minus sign. A new helper is opened and
     * closed on each call.
     */
    public String getCatName(int category) {
        String catId = String.valueOf(category);
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase materialDatabase = dbHelper.getReadableDatabase();
        String selectQuery = "select * from additionalincome where category2 = '" + catId + "'";
        Cursor cursor = materialDatabase.rawQuery(selectQuery, null);
        String getCatName;
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            getCatName = cursor.getString(5);
        } else {
            getCatName = "";
        }
        cursor.close();
        dbHelper.close();
        return getCatName;
    }

}
