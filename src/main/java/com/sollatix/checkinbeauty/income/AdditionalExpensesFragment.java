/*
 * Shows the user's additional expenses as a newest-first list read from the additionalexpenses
 * table, with three totals for the current month, the current year and all time. onCreateView
 * picks a layout by the saved color theme. It also wires buttons that open the info, add and edit
 * dialogs or ask to delete every row. onResume rebuilds the list, sets the currency icons and
 * recomputes the totals, then listens for a "requestKeyExpenses" result so that changes made in
 * the dialogs refresh the screen. Each method that opens a DBHelper closes it before it returns,
 * so no database handle is kept between calls.
 */
package com.sollatix.checkinbeauty.income;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.income.dialogs.AddExpensesDialog;
import com.sollatix.checkinbeauty.income.dialogs.AdditionalExpensesInfoDialog;
import com.sollatix.checkinbeauty.income.dialogs.EditExpensesDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdditionalExpensesFragment extends Fragment {

    /**
     * Used as the preference key in the "settings" file, not as a currency value; its string
     * equals "RUB", the same text used as the default when the key is absent.
     */
    public static final String CURRENCY = "RUB";
    /**
     * Name of the preferences file that stores the theme; SP_SELECTED_COLOR is the key inside it,
     * and its values "purple" and "tiffany" choose both the layout and the style of the delete
     * dialog.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    private ListView listViewAdditionalExpenses;
    private TextView textViewDateAdditionalExpensesThisMonth,
            textViewDateAdditionalExpensesThisYear,
            textViewDateAdditionalExpensesAllTime,
            textViewAdditionalExpensesThisMonth,
            textViewAdditionalExpensesThisYear,
            textViewAdditionalExpensesAllTime,
            textViewLine;

    private ConstraintLayout constraintLayoutAdditionalExpensesThisMonth,
            constraintLayoutAdditionalExpensesThisYear,
            constraintLayoutAdditionalExpensesAllTime;

    private ImageView imageViewCurrencyIconThisMonth,
            imageViewCurrencyIconThisYear,
            imageViewCurrencyIconAllTime;

    private Context context;
    /**
     * Rows shown in the list; createList replaces this with a new list and a new adapter on every
     * call, so any reference held elsewhere goes stale after a refresh.
     */
    private ArrayList<Object> list;
    private AdditionalExpensesAdapter additionalExpensesAdapter;
    private SharedPreferences sharedPreferences, sharedPreferencesColor;

    /**
     * Set in onCreateView and returned to the framework; the view fields below are all looked up
     * from it.
     */
    View rootView;

    public AdditionalExpensesFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // The default "purple" is returned when nothing is saved, so the standard layout is used
        // on first launch; any value other than "tiffany" also falls back to the standard layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.additional_expenses_fragment, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.additional_expenses_fragment_tiffany, container, false);
        } else {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.additional_expenses_fragment, container, false);
        }

        listViewAdditionalExpenses = rootView.findViewById(R.id.listViewAdditionalExpenses);
        ImageButton imageButtonAdditionalExpensesInfo = rootView.findViewById(R.id.imageButtonAdditionalExpensesInfo);
        Button buttonAddExpenses = rootView.findViewById(R.id.buttonAddExpenses);
        ImageButton imageButtonAdditionalExpensesDeleteAll = rootView.findViewById(R.id.imageButtonAdditionalExpensesDeleteAll);

        textViewDateAdditionalExpensesThisMonth = rootView.findViewById(R.id.textViewDateAdditionalExpensesThisMonth);
        textViewDateAdditionalExpensesThisYear = rootView.findViewById(R.id.textViewDateAdditionalExpensesThisYear);
        textViewDateAdditionalExpensesAllTime = rootView.findViewById(R.id.textViewDateAdditionalExpensesAllTime);
        textViewAdditionalExpensesThisMonth = rootView.findViewById(R.id.textViewAdditionalExpensesThisMonth);
        textViewAdditionalExpensesThisYear = rootView.findViewById(R.id.textViewAdditionalExpensesThisYear);
        textViewAdditionalExpensesAllTime = rootView.findViewById(R.id.textViewAdditionalExpensesAllTime);

        constraintLayoutAdditionalExpensesThisMonth = rootView.findViewById(R.id.constraintLayoutAdditionalExpensesThisMonth);
        constraintLayoutAdditionalExpensesThisYear = rootView.findViewById(R.id.constraintLayoutAdditionalExpensesThisYear);
        constraintLayoutAdditionalExpensesAllTime = rootView.findViewById(R.id.constraintLayoutAdditionalExpensesAllTime);

        textViewLine = rootView.findViewById(R.id.textViewLine);

        imageViewCurrencyIconThisMonth = rootView.findViewById(R.id.imageViewCurrencyIconThisMonth);
        imageViewCurrencyIconThisYear = rootView.findViewById(R.id.imageViewCurrencyIconThisYear);
        imageViewCurrencyIconAllTime = rootView.findViewById(R.id.imageViewCurrencyIconAllTime);

        imageButtonAdditionalExpensesInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdditionalExpensesInfoDialog dialogAdditionalExpensesInfo = new AdditionalExpensesInfoDialog();
                dialogAdditionalExpensesInfo.show(getParentFragmentManager(), "AdditionalExpensesInfoDialog");
            }
        });

        buttonAddExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getParentFragmentManager();
                AddExpensesDialog dialogAddExpenses = new AddExpensesDialog();
                dialogAddExpenses.show(fragmentManager,"AddExpensesDialog");
            }
        });

        // Opens the edit dialog for the tapped row, which is identified by the database id stored
        // in that row's hidden text view rather than by list position.
        listViewAdditionalExpenses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView textViewIDExpenses = view.findViewById(R.id.textViewIDExpenses);

                // Throws NumberFormatException if the row's id text is not a whole number;
                // createList fills it from column 0 of the table.
                long id = Long.parseLong(textViewIDExpenses.getText().toString());

                Bundle bundleID = new Bundle();
                bundleID.putLong("idFromDB", id);

                FragmentManager fragmentManager = getParentFragmentManager();
                // The result is posted before the dialog is shown; FragmentManager keeps it until
                // a listener for "requestKeyIDExpenses" is registered and started, so
                // EditExpensesDialog can still receive the id after it is created.
                fragmentManager.setFragmentResult("requestKeyIDExpenses", bundleID);
                EditExpensesDialog editExpensesDialog = new EditExpensesDialog();
                editExpensesDialog.show(fragmentManager, "EditExpensesDialog");
            }
        });

        imageButtonAdditionalExpensesDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllAdditionalExpenses();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is built before the summary, and both are rebuilt on every resume, so data
        // changed while the fragment was hidden is picked up.
        createList();
        changeCurrencyIcon();
        createSummary();

        // Bound to this fragment's lifecycle, so results arrive only while it is started;
        // registering again on each resume replaces the earlier listener for the same key.
        getParentFragmentManager().setFragmentResultListener("requestKeyExpenses", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKeyExpenses, @NonNull Bundle bundleExpenses) {
                String resultExpenses = bundleExpenses.getString("bundleKeyExpenses");

                // Expects the bundle to carry a "bundleKeyExpenses" string; only the value
                // "resultExpenses" triggers a reload of the list and totals.
                if (resultExpenses.equals("resultExpenses")) {
                    list.clear();
                    additionalExpensesAdapter.clear();
                    createList();
                    createSummary();
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the 0-based month by matching the stand-alone month name ("LLLL") in English. For
     * example, a March timestamp gives "March", which maps to 2.
     */
    private int getMonthNumber(long milliSeconds) {
        // Holds both Russian and English stand-alone month names mapped to the same 0-based
        // indexes used by Calendar.MONTH and the month drawable arrays.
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

        int rgbMonth = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        String monthName = new SimpleDateFormat("LLLL", Locale.ENGLISH).format(calendar.getTime());

        // If the name is not a key, the result stays 0, which is the January index.
        if (map.get(monthName) != null) {
            rgbMonth = map.get(monthName);
        }

        return rgbMonth;
    }

    // функция для замены валюты в фоне
    private void changeCurrencyIcon() {
        // Read again on each call, so a currency changed in settings shows up on the next resume.
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, "RUB");

        // A value other than the four handled codes leaves the icon backgrounds unchanged.
        switch (currency) {
            case "RUB":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.rub_exp);
                break;
            case "EUR":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "USD":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "UAH":
                imageViewCurrencyIconThisMonth.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconThisYear.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.uah_exp);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void createSummary() {

        // One background per month, in calendar order, so index 0 to 11 from Calendar.MONTH picks
        // the current month's color.
        int[] reportsRGBArray =
                {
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
                        R.drawable.background_textview_month_december
                };


        // All three panels and the divider are made visible each time the totals are computed.
        constraintLayoutAdditionalExpensesThisMonth.setVisibility(View.VISIBLE);
        constraintLayoutAdditionalExpensesThisYear.setVisibility(View.VISIBLE);
        constraintLayoutAdditionalExpensesAllTime.setVisibility(View.VISIBLE);
        textViewLine.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        // The year is formatted with Locale.US so it uses ASCII digits, which match the text that
        // strftime('%Y') produces in the queries.
        SimpleDateFormat formatterForYear = new SimpleDateFormat("yyyy", Locale.US);
        SimpleDateFormat formatterForMonth = new SimpleDateFormat("LLLL", Locale.getDefault());

        // Capitalizes only the first letter of the localized stand-alone month name; for example,
        // "март" becomes "Март" and "march" would become "March".
        @SuppressLint("DefaultLocale")
        String monthTextView =  formatterForMonth.format(calendar.getTime()).substring(0, 1).toUpperCase() + formatterForMonth.format(calendar.getTime()).substring(1);
        String year = formatterForYear.format(calendar.getTime());


        DBHelper dbHelper = new DBHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Gives the 1-based month as two digits to match strftime('%m'). For example, month index
        // 2 becomes "03". It reads the month from the calendar and writes ASCII digits, as
        // strftime does, so it does not depend on the locale.
        String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH)+1);

        // Pattern "0" prints the sum as a whole number with no separators; for example, 1234.6 is
        // shown as "1235".
        DecimalFormat decimalFormat = new DecimalFormat("0");

        // Доп. расходы за этот месяц
        Cursor cursorThisMonth = db.rawQuery("select sum(expenses3) "+
                "from additionalexpenses "+
                "where strftime('%Y', dateinseconds3, 'unixepoch', 'localtime') = '"+year+"' "+
                "and strftime('%m', dateinseconds3, 'unixepoch', 'localtime') = '"+month+"'",null);

        // The query builds the year and month strings in SQLite from dateinseconds3, which is read
        // as seconds since the epoch and shifted to local time, and compares them with the strings
        // built above. Column 0 of the first row holds the sum.
        if (cursorThisMonth.getCount() != 0) {
            cursorThisMonth.moveToFirst();
            String sumThisMonth = decimalFormat.format(cursorThisMonth.getDouble(0));
            textViewAdditionalExpensesThisMonth.setText(sumThisMonth);
        } else {
            textViewAdditionalExpensesThisMonth.setText("0");
        }
        cursorThisMonth.close();
        textViewDateAdditionalExpensesThisMonth.setText(monthTextView + " " + year);
        // The label uses the current month's background, taken from the same Calendar instance
        // that supplied the month text.
        textViewDateAdditionalExpensesThisMonth.setBackgroundResource(reportsRGBArray[calendar.get(Calendar.MONTH)]);

        // Доп. расходы за этот год
        Cursor cursorThisYear = db.rawQuery("select sum(expenses3) "+
                "from additionalexpenses "+
                "where strftime('%Y', dateinseconds3, 'unixepoch', 'localtime') = '"+year+"'",null);

        // Same steps as the monthly total, but filtered only by the year string.
        if (cursorThisYear.getCount() != 0) {
            cursorThisYear.moveToFirst();
            String sumThisYear = decimalFormat.format(cursorThisYear.getDouble(0));
            textViewAdditionalExpensesThisYear.setText(sumThisYear);
        } else {
            textViewAdditionalExpensesThisYear.setText("0");
        }

        cursorThisYear.close();
        textViewDateAdditionalExpensesThisYear.setText(year);
        // The year label also takes the current month's color, not a color of its own.
        textViewDateAdditionalExpensesThisYear.setBackgroundResource(reportsRGBArray[calendar.get(Calendar.MONTH)]);

        // Доп. расходы за все время
        Cursor cursorAllTime = db.rawQuery("select sum(expenses3) "+
                "from additionalexpenses ",null);

        if (cursorAllTime.getCount() != 0) {
            cursorAllTime.moveToFirst();
            String sumAllTime = decimalFormat.format(cursorAllTime.getDouble(0));
            textViewAdditionalExpensesAllTime.setText(sumAllTime);
        } else {
            textViewAdditionalExpensesAllTime.setText("0");
        }
        cursorAllTime.close();
        textViewDateAdditionalExpensesAllTime.setText(R.string.income_allTime);
        // The all-time label is colored by the current month as well, so all three labels share
        // one background.
        textViewDateAdditionalExpensesAllTime.setBackgroundResource(reportsRGBArray[calendar.get(Calendar.MONTH)]);

        // Closing the helper here means createSummary keeps no open database; the next call opens
        // a new one.
        dbHelper.close();
    }

    @SuppressLint("RestrictedApi")
    private void createList() {

        int[] reportsRGBArray =
                {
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
                        R.drawable.background_textview_month_december
                };

        // Category icons indexed by column 4 of the table; a stored value outside 0 to 4 makes the
        // lookup below throw ArrayIndexOutOfBoundsException.
        int[] categoryRGB =
                {
                        R.drawable.icon1_additional_expenses_list,
                        R.drawable.icon2_additional_expenses_list,
                        R.drawable.icon3_additional_expenses_list,
                        R.drawable.icon4_additional_expenses_list,
                        R.drawable.icon5_additional_expenses_list
                };

        // ArrayList
        list = new ArrayList<>();

        // создаем адаптер
        additionalExpensesAdapter = new AdditionalExpensesAdapter(context, R.layout.row_additional_expenses, list);

        // присваиваем адаптер ListView
        listViewAdditionalExpenses.setAdapter(additionalExpensesAdapter);

        // Подключение БД
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase(); //(бд только для чтения)

        // Cursor
        Cursor cursor = db.rawQuery("SELECT * FROM additionalexpenses ORDER BY dateinseconds3 ASC", null);

        // The query sorts oldest first, and the loop starts at the last row and steps back with
        // moveToPrevious, so the adapter receives the newest expense first. If the table is empty,
        // moveToLast is false and the list stays empty.
        if (cursor.moveToLast()) {
            do {
                String id = cursor.getString(0);
                // Column 1 holds seconds, so it is multiplied by 1000 to get the milliseconds that
                // Calendar expects; the date text follows the device locale.
                String date = getDate(cursor.getLong(1) * 1000L, "dd MMMM yyyy");
                // The amount is taken as stored text from column 3, with no number formatting,
                // unlike the totals.
                String additionalExpenses = cursor.getString(3);

                int iconPosition = cursor.getInt(4);

                int categoryIconRGB = categoryRGB[iconPosition];

                // The row's month (0 to 11) picks the same month background used by the summary
                // labels.
                int monthNameRGB = reportsRGBArray[getMonthNumber(cursor.getLong(1)*1000L)];

                AdditionalExpenses listAdditionalExpenses = new AdditionalExpenses(date, additionalExpenses, id, monthNameRGB, categoryIconRGB);

                // добавляем в ArrayList
                additionalExpensesAdapter.add(listAdditionalExpenses);

            } while (cursor.moveToPrevious());
        }

        cursor.close();
        dbHelper.close();
    }

    /**
     * Runs only after the user confirms in the dialog from deleteAllAdditionalExpenses. It removes
     * every expense through DBHelper, reports this with a toast, then rebuilds the list and totals
     * so the screen shows the empty state.
     */
    private void functionDeleteAllAdditionalExpenses() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase(); //(база данных доступна для записи и чтения)
        Cursor cursor = db.rawQuery("select * from additionalexpenses", null);
        // The delete itself is done by DBHelper on the writable database opened here.
        dbHelper.deleteAllAdditionalExpenses(db);
        cursor.close();
        dbHelper.close();
        Toast.makeText(context, R.string.toast_all_expenses_deleted, Toast.LENGTH_SHORT).show();

        // Clearing the old list and adapter before createList drops the deleted rows; createList
        // then builds a new list and adapter from the now empty table.
        list.clear();
        additionalExpensesAdapter.clear();
        createList();

        createSummary();
    }

    /**
     * Checks whether any expense exists before asking; an empty table gets a "nothing to delete"
     * toast instead of the confirmation dialog.
     */
    private void deleteAllAdditionalExpenses() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase(); //(база данных доступна для записи и чтения)
        Cursor cursor = db.rawQuery("select * from additionalexpenses", null);

        if (cursor.getCount() != 0) {
            // One listener serves both buttons; only the positive button deletes, and the negative
            // button just lets the dialog close.
            DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        // Кнопка ДА
                        case Dialog.BUTTON_POSITIVE:
                            functionDeleteAllAdditionalExpenses();
                            break;
                        // Кнопка НЕТ
                        case Dialog.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder;

            // The dialog style follows the same theme preference as the layout, with the default
            // style for "purple" or any unknown value.
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                builder = new AlertDialog.Builder(context, R.style.AlertDialog);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
            } else {
                builder = new AlertDialog.Builder(context, R.style.AlertDialog);
            }

            builder.setMessage(getResources().getString(R.string.question_delete_all_expenses))
                    .setPositiveButton(getResources().getString(R.string.delete_answer_yes), myClickListener)
                    .setNegativeButton(getResources().getString(R.string.delete_answer_no), myClickListener)
                    .show();
            // show() does not block, so the cursor and helper are closed right away; the delete
            // path opens its own helper when the user confirms.
            cursor.close();
            dbHelper.close();

        } else {
            cursor.close();
            dbHelper.close();
            Toast.makeText(context, R.string.toast_nothing_to_delete, Toast.LENGTH_SHORT).show();
        }
    }
}
