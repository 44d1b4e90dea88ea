/*
 * Shows the additional-income screen: a newest-first list of income rows read from the
 * additionalincome table, plus totals for the current month, the current year and all time, each
 * with a currency icon. onCreateView picks a purple or tiffany layout from a saved colour choice
 * and wires buttons that open add, info and edit dialogs or delete every row. onResume rebuilds
 * the list, icons and totals, then listens on the parent FragmentManager for a "requestKey" result
 * so they are rebuilt again after a dialog changes the table. Each database read or write opens
 * its own DBHelper and closes it before returning.
 */
package com.sollatix.checkinbeauty.income;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.income.dialogs.AddIncomeDialog;
import com.sollatix.checkinbeauty.income.dialogs.AdditionalIncomeInfoDialog;
import com.sollatix.checkinbeauty.income.dialogs.EditIncomeDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the views looked up once in onCreateView; createList, createSummary and changeCurrencyIcon
 * write into them, so none of those may run before onCreateView has assigned the fields.
 */
public class AdditionalIncomeFragment extends Fragment {

    /**
     * Taken from the inflater in onCreateView and reused for preferences, database helpers,
     * dialogs and toasts.
     */
    private Context context;

    /**
     * Read both for the layout choice and for the delete-confirmation dialog style, so the dialog
     * matches the layout.
     */
    private SharedPreferences sharedPreferencesColor;
    /**
     * Name of the preferences file that holds the colour choice.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Key whose value is "purple" or "tiffany"; any other value, or no value, falls back to the
     * purple resources.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    // Declaring variables for the currency sign icons
    private ImageView imageViewCurrencyIconThisMonth;
    /**
     * Each of the three summary rows has its own icon, and all three always get the same drawable.
     */
    private ImageView imageViewCurrencyIconThisYear;
    private ImageView imageViewCurrencyIconAllTime;

    /**
     * Points at the "settings" preferences file once changeCurrencyIcon has run.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Used as the key inside the "settings" file, not as a currency value; the stored value is the
     * currency code, with "RUB" as the default.
     */
    public static final String CURRENCY = "RUB";

    // Description of variables for adding items to the list
    private ListView listViewAdditionalIncome;
    /**
     * Backing list handed to the adapter; createList replaces both the list and the adapter on
     * every rebuild.
     */
    private ArrayList<Object> list;
    private AdditionalIncomeAdapter additionalIncomeAdapter;

    // Description of variables for creating the summary
    private TextView textViewLine;

    /**
     * Header labels above the three totals; each gets its text and a month-coloured background in
     * createSummary.
     */
    private TextView textViewDateAdditionalIncomeThisMonth;
    private TextView textViewDateAdditionalIncomeThisYear;
    private TextView textViewDateAdditionalIncomeAllTime;

    /**
     * Total labels, filled with the whole-number sum of income2 for each period.
     */
    private TextView textViewAdditionalIncomeThisMonth;
    private TextView textViewAdditionalIncomeThisYear;
    private TextView textViewAdditionalIncomeAllTime;

    /**
     * Containers for the three summary blocks; createSummary sets all of them visible each time it
     * runs.
     */
    private ConstraintLayout constraintLayoutAdditionalIncomeThisMonth;
    private ConstraintLayout constraintLayoutAdditionalIncomeThisYear;
    private ConstraintLayout constraintLayoutAdditionalIncomeAllTime;

    /**
     * Kept as a field so the inflated layout stays reachable after onCreateView returns it.
     */
    View view;

    //Method for receiving the fragment view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // Chooses the layout variant from the saved colour; the first and last branches give the
        // same layout, so only "tiffany" changes it.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.additional_income_fragment, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.additional_income_fragment_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.additional_income_fragment, container, false);
        }

        // Initialization of variables for adding items to the list
        listViewAdditionalIncome = view.findViewById(R.id.listViewAdditionalIncome);
        // Initializing button variables
        ImageButton buttonAdditionalIncomeInfo = view.findViewById(R.id.imageButtonAdditionalIncomeInfo);
        // Looked up as a plain Button, unlike the other two controls, which are ImageButtons.
        Button buttonAddIncome = view.findViewById(R.id.imageButtonAddIncome);
        ImageButton buttonAdditionalIncomeDeleteAll = view.findViewById(R.id.imageButtonAdditionalIncomeDeleteAll);
        // Initialization of variables for creating a summary
        textViewDateAdditionalIncomeThisMonth = view.findViewById(R.id.textViewDateAdditionalIncomeThisMonth);
        textViewDateAdditionalIncomeThisYear = view.findViewById(R.id.textViewDateAdditionalIncomeThisYear);
        textViewDateAdditionalIncomeAllTime = view.findViewById(R.id.textViewDateAdditionalIncomeAllTime);
        textViewAdditionalIncomeThisMonth = view.findViewById(R.id.textViewAdditionalIncomeThisMonth);
        textViewAdditionalIncomeThisYear = view.findViewById(R.id.textViewAdditionalIncomeThisYear);
        textViewAdditionalIncomeAllTime = view.findViewById(R.id.textViewAdditionalIncomeAllTime);
        constraintLayoutAdditionalIncomeThisMonth = view.findViewById(R.id.constraintLayoutAdditionalIncomeThisMonth);
        constraintLayoutAdditionalIncomeThisYear = view.findViewById(R.id.constraintLayoutAdditionalIncomeThisYear);
        constraintLayoutAdditionalIncomeAllTime = view.findViewById(R.id.constraintLayoutAdditionalIncomeAllTime);
        textViewLine = view.findViewById(R.id.textViewLine);
        // Initialization of the currency sign icons
        imageViewCurrencyIconThisMonth = view.findViewById(R.id.imageViewCurrencyIconThisMonth);
        imageViewCurrencyIconThisYear = view.findViewById(R.id.imageViewCurrencyIconThisYear);
        imageViewCurrencyIconAllTime = view.findViewById(R.id.imageViewCurrencyIconAllTime);

        //Function click on imageButtonAdditionalIncomeInfo and view additional information about the Additional Income screen
        buttonAdditionalIncomeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown on the parent FragmentManager under a fixed tag; the dialog only displays
                // information and sends no result back.
                new AdditionalIncomeInfoDialog().show(getParentFragmentManager(), "AdditionalIncomeInfoDialog");
            }
        });

        //Function click on imageButtonAddIncome and adds a new income
        buttonAddIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add dialog goes on the parent FragmentManager, the same manager onResume
                // listens on, so a "requestKey" result from it reaches this fragment.
                FragmentManager fragmentManager = getParentFragmentManager();
                AddIncomeDialog dialog = new AddIncomeDialog();
                dialog.show(fragmentManager, "AddIncomeDialog");
            }
        });

        // Function click on listViewAdditionalIncome and edit the clicked entry
        listViewAdditionalIncome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row id comes from the hidden textViewID in the row view, not from the
                // position or the adapter's id argument; it must hold digits or Long.parseLong
                // throws NumberFormatException.
                TextView textViewID = (TextView) view.findViewById(R.id.textViewID);
                long id = Long.parseLong(textViewID.getText().toString());

                // The id travels as a fragment result under "idFromDB", keyed by "requestKeyID".
                Bundle result = new Bundle();
                result.putLong("idFromDB", id);

                FragmentManager fragmentManager = getParentFragmentManager();
                // Set before show() so the id is waiting when the dialog starts; FragmentManager
                // keeps a result until a listener for that key is registered, and a newer result
                // for the same key replaces it.
                fragmentManager.setFragmentResult("requestKeyID", result);

                EditIncomeDialog dialog = new EditIncomeDialog();
                dialog.show(fragmentManager, "EditIncomeDialog");
            }
        });

        // Function click on imageButtonAdditionalIncomeDeleteAll and delete all incomes
        buttonAdditionalIncomeDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the confirmation step; the actual deletion happens only in
                // functionDeleteAllAdditionalIncome.
                deleteAllAdditionalIncome();
            }
        });

        return view;
    }

    // Method to call upon returning to the fragment AdditionalIncomeFragment
    @Override
    public void onResume() {
        // Runs every time the fragment returns to the foreground, so the list and totals reflect
        // rows changed while it was paused.
        super.onResume();

        // createList runs before createSummary; the two read the table separately, and the icons
        // only depend on preferences, so changeCurrencyIcon can sit between them.
        createList();
        changeCurrencyIcon();
        createSummary();

        // Response for the list of income of various types when changing the fragment
        // during adding, editing and deleting an entry from the database
        getParentFragmentManager().setFragmentResultListener("requestKey", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String resultKey, Bundle bundleReq) {
                // Only the exact string "result" under "bundleKey" triggers a rebuild; any other
                // value is ignored.
                String result = bundleReq.getString("bundleKey");
                if (result.equals("result")) {
                    // Empties the current list and adapter before createList builds new ones and
                    // attaches them to the ListView.
                    list.clear();
                    additionalIncomeAdapter.clear();
                    createList();
                    createSummary();
                }
            }
        });
    }

    // Method that returns a date from a calendar in the specified format
    private static String getDate(long milliSeconds, String dateFormat) {
        // Uses the device locale, so month names in the list follow the phone's language; the
        // conversion uses the device time zone through Calendar.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    // Method that returns month number
    private int getMonthNumber(long milliSeconds) {
        // Defaults to 0, so a month name missing from the map falls back to January.
        int monthNumber = 0;

        // The map is rebuilt on every call, and createList calls this once per row.
        Map<String, Integer> map = new HashMap<>();
        map.put("январь", 0);
        map.put("февраль", 1);
        map.put("март", 2);
        map.put("апрель", 3);
        map.put("май", 4);
        map.put("июнь", 5);
        map.put("июль", 6);
        map.put("август", 7);
        map.put("сентябрь", 8);
        map.put("октябрь", 9);
        map.put("ноябрь", 10);
        map.put("декабрь", 11);

        map.put("January", 0);
        map.put("February", 1);
        map.put("March", 2);
        map.put("April", 3);
        map.put("May", 4);
        map.put("June", 5);
        map.put("July", 6);
        map.put("August", 7);
        map.put("September", 8);
        map.put("October", 9);
        map.put("November", 10);
        map.put("December", 11);

        // The month name is always formatted in English, so only the English keys can match; for
        // example, a timestamp in September formats as "September" and maps to 8.
        SimpleDateFormat monthfomatter = new SimpleDateFormat("LLLL", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        String monthString = monthfomatter.format(calendar.getTime());

        // Guards the unboxing of the Integer; assigning a null map value to an int would throw
        // NullPointerException.
        if (map.get(monthString) != null) {
            monthNumber = map.get(monthString);
        }

        return monthNumber;
    }

    //Method to change the currency icon throughout the fragment
    private void changeCurrencyIcon (){
        // The currency code is stored under the key "RUB" in the "settings" preferences file, with
        // "RUB" as the default value.
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, "RUB");

        // Function change the currency icon throughout the fragment
        switch (currency) {
            case "RUB":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.rub_inc);
                break;

            case "EUR":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.eur_inc);
                break;

            case "USD":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.usd_inc);
                break;

            case "UAH":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.uah_inc);
                break;
        }
    }

    // Methods for creating and filling tables with values
    private void createSummary() {
        // Indexed by month number 0 to 11 from getMonthNumber, so the order must stay January to
        // December.
        int[] monthBackground = new int[]{
                R.drawable.background_textview_month_january,
                R.drawable.background_textview_month_february,
                R.drawable.background_textview_month_march,
                R.drawable.background_textview_month_april,
                R.drawable.background_textview_month_may,
                R.drawable.background_textview_month_june,
                R.drawable.background_textview_month_july,
                R.drawable.background_textview_month_august,
                R.drawable.background_textview_month_september,
                R.drawable.background_textview_month_october,
                R.drawable.background_textview_month_november,
                R.drawable.background_textview_month_december,
        };

        // Sets all three summary blocks and the divider visible on every call.
        constraintLayoutAdditionalIncomeThisMonth.setVisibility(View.VISIBLE);
        constraintLayoutAdditionalIncomeThisYear.setVisibility(View.VISIBLE);
        constraintLayoutAdditionalIncomeAllTime.setVisibility(View.VISIBLE);
        textViewLine.setVisibility(View.VISIBLE);

        // Creating date variables
        Calendar calendar = Calendar.getInstance();
        // The year uses Locale.US so its digits are ASCII and can be compared as text with
        // strftime('%Y').
        SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat("yyyy", Locale.US);
        // The month header uses the device locale so the label matches the phone's language,
        // unlike the English name used for the lookup.
        SimpleDateFormat simpleDateFormatMonth = new SimpleDateFormat("LLLL", Locale.getDefault());

        // Variable initialization
        DBHelper dbHelper = new DBHelper(context);
        // Opened per call and closed at the end by dbHelper.close().
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String year = simpleDateFormatYear.format(calendar.getTime());
        // Month number plus one, padded to two digits, so it matches strftime('%m'). For example,
        // index 2 (March) becomes "03". ASCII digits, as strftime writes them.
        String month = String.format(Locale.US, "%02d", getMonthNumber(calendar.getTimeInMillis())+1);

        // Pattern "0" prints whole numbers only, rounding half to even: 1234.6 becomes "1235" and
        // 2.5 becomes "2".
        DecimalFormat decimalFormat = new DecimalFormat("0");

        // Filling the table of the monthly summary of additional income
        Cursor cursorMonth = database.rawQuery("select sum(income2) from additionalincome where strftime('%Y', dateinseconds2, 'unixepoch', 'localtime') = '" + year + "'" + " and strftime('%m', dateinseconds2, 'unixepoch', 'localtime') = '" + month +"'", null);
        // sum() over no matching rows still returns one row with a NULL value, so this check does
        // not separate an empty table from a non-empty one.
        if (cursorMonth.getCount() != 0) {
            cursorMonth.moveToFirst();
            String incomesMonth = decimalFormat.format(cursorMonth.getDouble(0));
            textViewAdditionalIncomeThisMonth.setText(incomesMonth);
        } else {
            String incomesMonth = "0";
            textViewAdditionalIncomeThisMonth.setText(incomesMonth);
        }
        cursorMonth.close();
        // Capitalizes the first letter of the localized month name, for example "march" becomes
        // "March", then adds a space and the four-digit year.
        String month_and_year = simpleDateFormatMonth.format(calendar.getTime()).substring(0, 1).toUpperCase() + simpleDateFormatMonth.format(calendar.getTime()).substring(1) + " " + year;
        textViewDateAdditionalIncomeThisMonth.setText(month_and_year);
        // Colours the header with the current month's drawable.
        textViewDateAdditionalIncomeThisMonth.setBackgroundResource(monthBackground[getMonthNumber(calendar.getTimeInMillis())]);

        // Filling the table of the yearly summary of additional income
        Cursor cursorYear = database.rawQuery("select sum(income2) from additionalincome where strftime('%Y', dateinseconds2, 'unixepoch', 'localtime') = '" + year + "'", null);
        if (cursorYear.getCount() != 0) {
            cursorYear.moveToFirst();
            String incomesYear = decimalFormat.format(cursorYear.getDouble(0));
            textViewAdditionalIncomeThisYear.setText(incomesYear);
        } else {
            String incomesYear = "0";
            textViewAdditionalIncomeThisYear.setText(incomesYear);
        }
        cursorYear.close();
        textViewDateAdditionalIncomeThisYear.setText(year);
        // The yearly header also uses the current month's colour, not a colour of its own.
        textViewDateAdditionalIncomeThisYear.setBackgroundResource(monthBackground[getMonthNumber(calendar.getTimeInMillis())]);

        // Filling the table of the total summary of additional income for all time
        Cursor cursorAllTime = database.rawQuery("select sum(income2) from additionalincome", null);
        if (cursorAllTime.getCount() != 0) {
            cursorAllTime.moveToFirst();
            String incomesAllTime = decimalFormat.format(cursorAllTime.getDouble(0));
            textViewAdditionalIncomeAllTime.setText(incomesAllTime);
        } else {
            String incomesAllTime = "0";
            textViewAdditionalIncomeAllTime.setText(incomesAllTime);
        }
        cursorAllTime.close();
        textViewDateAdditionalIncomeAllTime.setText(R.string.income_allTime);
        // The all-time header also takes the current month's background, so all three headers
        // share one colour.
        textViewDateAdditionalIncomeAllTime.setBackgroundResource(monthBackground[getMonthNumber(calendar.getTimeInMillis())]);

        // Closing the helper closes the database it opened; the three cursors are already closed
        // by this point.
        dbHelper.close();
    }

    // Method for creating and filling the list with data
    private void createList() {
        // Month background drawables for the list rows
        int[] monthBackground = new int[]{
                R.drawable.background_textview_month_january,
                R.drawable.background_textview_month_february,
                R.drawable.background_textview_month_march,
                R.drawable.background_textview_month_april,
                R.drawable.background_textview_month_may,
                R.drawable.background_textview_month_june,
                R.drawable.background_textview_month_july,
                R.drawable.background_textview_month_august,
                R.drawable.background_textview_month_september,
                R.drawable.background_textview_month_october,
                R.drawable.background_textview_month_november,
                R.drawable.background_textview_month_december,
        };

        // Icons for the additional income list rows
        int [] imageView = new int[] {
                R.drawable.icon1_additional_income_list,
                R.drawable.icon2_additional_income_list,
                R.drawable.icon3_additional_income_list,
                R.drawable.icon4_additional_income_list,
                R.drawable.icon5_additional_income_list
        };

        // Creating new list for displaying income items on the screen
        list = new ArrayList<>();

        // Creating object adapter
        additionalIncomeAdapter = new AdditionalIncomeAdapter(context, R.layout.row_additional_income, list);

        // Connecting the list to the adapter
        listViewAdditionalIncome.setAdapter(additionalIncomeAdapter);

        // Reused for each row, with a new object built on every pass of the loop.
        AdditionalIncome additionalIncome;

        // Variable initialization
        DBHelper dbHelper = new DBHelper(getActivity());

        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // Assigning a variable to query and extracting data from a database
        Cursor cursorAll = database.rawQuery("SELECT * FROM additionalincome ORDER BY dateinseconds2 ASC", null);
        // moveToLast returns false on an empty table, so the loop is skipped and the list stays
        // empty.
        if (cursorAll.moveToLast()) {
            do {
                // Column positions (0 id, 1 date in seconds, 3 amount, 4 icon index) depend on the
                // table's column order, because the query uses SELECT *.
                String id = cursorAll.getString(0);
                // Dates are stored in seconds; multiplying by 1000 gives the milliseconds Calendar
                // needs, for example 1,000,000 becomes 1,000,000,000.
                String date = getDate(cursorAll.getLong(1)*1000, "dd MMMM yyyy");
                String amount = cursorAll.getString(3);
                int imageListInt = cursorAll.getInt(4);
                int imageList = imageView[imageListInt];

                // The row colour comes from the month of the row's own date, unlike the summary
                // headers, which use the current month.
                int monthNumber = getMonthNumber(cursorAll.getLong(1) * 1000);
                int backgroundList = monthBackground[monthNumber];

                additionalIncome = new AdditionalIncome(date, amount, id, backgroundList, imageList);
                // Adding through the adapter also appends to the list it wraps and updates the
                // ListView.
                additionalIncomeAdapter.add(additionalIncome);
            } while (cursorAll.moveToPrevious());
        }

        // Closing the Cursor for searching and downloading data from the database
        cursorAll.close();

        // Closing the connection to the database
        dbHelper.close();
    }

    // Method for deleting all incomes
    private void functionDeleteAllAdditionalIncome() {
        // Runs only from the confirmation dialog's positive button, after
        // deleteAllAdditionalIncome has found at least one row.
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from additionalincome",null);

        // The DELETE itself is in DBHelper; this method only passes it the open writable database.
        dbHelper.deleteAllAdditionalIncome(database);

        cursor.close();
        dbHelper.close();

        Toast.makeText(context, R.string.toast_all_incomes_deleted,
                Toast.LENGTH_SHORT).show();

        // Removing items from the list and array for correct display on screen
        list.clear();
        // Clears the old list and adapter; createList then builds new ones from the now-empty
        // table, and createSummary recomputes the totals.
        additionalIncomeAdapter.clear();

        // Calling the function to display income on the screen
        createList();

        createSummary();
    }

    // Method asking for confirmation before deleting all incomes
    private void deleteAllAdditionalIncome() {
        // Opens a helper only to count rows, so the confirmation appears only when there is
        // something to delete.
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from additionalincome", null);

        if (cursor.getCount() != 0) {
            // One listener serves both buttons; only BUTTON_POSITIVE deletes, and the negative
            // button just dismisses the dialog.
            DialogInterface.OnClickListener oclBtnOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            functionDeleteAllAdditionalIncome();
                            break;
                    }
                }
            };

            AlertDialog.Builder ad;
            // Picks the dialog style with the same colour rules as the layout choice in
            // onCreateView.
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                ad = new AlertDialog.Builder(context, R.style.AlertDialog);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                ad = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
            } else {
                ad = new AlertDialog.Builder(context, R.style.AlertDialog);
            }

            ad.setMessage(getResources().getString(R.string.question_delete_all_incomes));
            ad.setPositiveButton(getResources().getString(R.string.delete_answer_yes), oclBtnOk);
            ad.setNegativeButton(getResources().getString(R.string.delete_answer_no), oclBtnOk);
            // show() returns without waiting for the user, so the cursor and helper below are
            // closed while the dialog is still open; the deletion opens its own helper later.
            ad.show();

            cursor.close();
            dbHelper.close();
        } else {
            // With an empty table no dialog is shown; the resources are released and a toast
            // explains there is nothing to delete.
            cursor.close();
            dbHelper.close();
            Toast.makeText(context, R.string.toast_nothing_to_delete,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
