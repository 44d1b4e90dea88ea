/*
 * Shows monthly and all-time profit totals read from a local SQLite database, and lets four chips
 * choose which extra amounts adjust the base income. onCreateView inflates a themed layout and
 * binds the views. onResume copies the chips' state into booleanArrayList, rebuilds the month list
 * and the all-time summary, then attaches listeners that redo both on every chip change. Both
 * builders turn the chip flags into a numeric code through getCheckedState and pass their sums to
 * getTotalResult, so the list and the summary share one formula. Tapping a month posts its month
 * and year as a fragment result and opens MonthlyProfitDialog.
 */
package com.sollatix.checkinbeauty.income;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.income.dialogs.MonthlyProfitDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MonthlyProfitFragment extends Fragment {

    /**
     * Preference file and key holding the theme name that picks the layout in onCreateView.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Used as the preference key inside the "settings" file, not as a currency value; the value
     * stored under it selects the icon in changeCurrencyIcon.
     */
    public static final String CURRENCY = "RUB";

    /**
     * sharedPreferences is reassigned on every changeCurrencyIcon call; sharedPreferencesColor is
     * read once, in onCreateView.
     */
    private SharedPreferences sharedPreferences, sharedPreferencesColor;
    View view;

    private Context context;
    private TextView textViewDateMonthlyAllTime, textViewMonthlyAllTime;
    private ConstraintLayout constraintLayoutMonthlyAllTime;
    private ImageView imageViewCurrencyIconAllTime;
    private ListView listViewMonthlyProfit;
    /**
     * Backing list for monthlyProfitAdapter; both are replaced together on every createList call.
     */
    private ArrayList<Object> list;
    private MonthlyProfitAdapter monthlyProfitAdapter;
    private ChipGroup chipGroupIncludeByMonth;
    private Chip chipTips, chipDirectExpenses, chipAdditionalIncome, chipAdditionalExpenses;

    /**
     * Four flags indexed as described in onCreateView; the list must already hold four entries
     * when onResume runs, because set on a shorter list throws IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> booleanArrayList = new ArrayList<>();
    /**
     * Last code computed by getCheckedState; every flag combination overwrites it, so no value
     * carries over from an earlier call.
     */
    private int checkedState = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // This context serves every later database, resource and preference call in the fragment.
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        // Any theme value other than "tiffany" falls back to the default layout; both layouts must
        // define every id looked up below, since findViewById returns null for a missing id and
        // the later calls on that view would then fail.
        if (selectedColor.equals("purple")) {
            view = inflater.inflate(R.layout.monthly_profit_fragment, container, false);
        } else if (selectedColor.equals("tiffany")) {
            view = inflater.inflate(R.layout.monthly_profit_fragment_tiffany, container, false);
        } else view = inflater.inflate(R.layout.monthly_profit_fragment, container, false);

        textViewDateMonthlyAllTime = view.findViewById(R.id.textViewDateMonthlyAllTime);
        textViewMonthlyAllTime = view.findViewById(R.id.textViewMonthlyAllTime);
        constraintLayoutMonthlyAllTime = view.findViewById(R.id.constraintLayoutMonthlyAllTime);
        imageViewCurrencyIconAllTime = view.findViewById(R.id.imageViewCurrencyIconAllTime);
        listViewMonthlyProfit = view.findViewById(R.id.listViewMonthlyProfit);
        chipGroupIncludeByMonth = view.findViewById(R.id.chipGroupIncludeByMonth);
        chipTips = view.findViewById(R.id.chipTips);
        chipDirectExpenses = view.findViewById(R.id.chipDirectExpenses);
        chipAdditionalIncome = view.findViewById(R.id.chipAdditionalIncome);
        chipAdditionalExpenses = view.findViewById(R.id.chipAdditionalExpenses);


        // Fixed slot order used by the chip listeners and getCheckedState: 0 tips, 1 direct
        // expenses, 2 additional income, 3 additional expenses. All start unchecked, so the first
        // totals show income alone; onResume then matches them to the chips' restored state.
        booleanArrayList.clear();
        booleanArrayList.add(0, false);
        booleanArrayList.add(1, false);
        booleanArrayList.add(2, false);
        booleanArrayList.add(3, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Copies the current chip state into the flags before anything is computed, so the first
        // totals match what the chips show.
        booleanArrayList.set(0, chipTips.isChecked());
        booleanArrayList.set(1, chipDirectExpenses.isChecked());
        booleanArrayList.set(2, chipAdditionalIncome.isChecked());
        booleanArrayList.set(3, chipAdditionalExpenses.isChecked());

        // Listeners are attached only after this first build, and setting one replaces the
        // previous listener, so repeated resumes do not stack handlers.
        createList();
        createSummary();

        // Each chip listener writes only its own slot, then rebuilds both the list and the
        // summary, because both read the same flag code.
        chipTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                booleanArrayList.set(0, isChecked);
                createList();
                createSummary();
            }
        });
        chipDirectExpenses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                booleanArrayList.set(1, isChecked);
                createList();
                createSummary();
            }
        });
        chipAdditionalIncome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                booleanArrayList.set(2, isChecked);
                createList();
                createSummary();
            }
        });
        chipAdditionalExpenses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                booleanArrayList.set(3, isChecked);
                createList();
                createSummary();
            }
        });

        listViewMonthlyProfit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the adapter directly, since this fragment adds no
                // header rows to the list view.
                putMonthlyData(position);
            }
        });
    }

    /**
     * Rebuilds the month list from scratch: a new adapter is set, then for each month from
     * December of next year back to January 2020, newest first, one row is added if any of the
     * three tables has a record dated that month. Example: in 2024 the loop visits 2025-12 down to
     * 2020-01, 72 months, each costing three count queries plus five sum queries when the month
     * has data.
     */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void createList() {

        // Empties the old list and adapter before they are replaced, so the old adapter holds
        // nothing once the new one is attached.
        if (list != null) {
            list.clear();
            monthlyProfitAdapter.clear();
        }

        list = new ArrayList<>();
        // Rows are added through the adapter, which is built on list.
        monthlyProfitAdapter = new MonthlyProfitAdapter(context, R.layout.row_monthly_profit, list);
        listViewMonthlyProfit.setAdapter(monthlyProfitAdapter);

        String year, mounth, incomeResult;

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.getDefault());
        String selectedYear = format.format(calendar.getTime());
        int selectedYearInt = Integer.parseInt(selectedYear);

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The condition n > 2019 stops after 2020, so records dated before 2020 never get a row,
        // while createSummary still counts them in its unfiltered sums.
        for (int n = selectedYearInt + 1; n > 2019; n--) {
            year = String.valueOf(n);
            for (int m = 12; m > 0; m--) {
                // Locale.US symbols keep ASCII digits, so month 3 becomes "03", matching what
                // strftime('%m') returns whatever the device locale is.
                DecimalFormat decimalFormatMounth = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                mounth = decimalFormatMounth.format((long) m);
                // strftime converts the stored Unix seconds to device-local time before taking
                // month and year, so a record near midnight is grouped by its local date.
                Cursor checkin = db.rawQuery("select * from checkin where strftime('%m', dateinseconds" +
                                ", 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = '" + year + "'",
                        null);
                Cursor additionalIncomeBase = db.rawQuery("select * from additionalincome where strftime('%m', dateinseconds2" +
                                    ", 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds2, 'unixepoch', 'localtime') = '" + year + "'",
                            null);
                Cursor additionalExpensesBase = db.rawQuery("select * from additionalexpenses where strftime('%m', dateinseconds3" +
                                    ", 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds3, 'unixepoch', 'localtime') = '" + year + "'",
                            null);
                // Months with no rows in any of the three tables are skipped; the five sum queries
                // run only for the months kept.
                if (checkin.getCount() != 0 || additionalIncomeBase.getCount() != 0 || additionalExpensesBase.getCount() != 0) {

                    Cursor sumIncome = db.rawQuery("select sum(income) from checkin where strftime('%m', dateinseconds" +
                            ", 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = '" + year + "'", null);
                    // Each sum query yields a single row, so moveToFirst positions on it before
                    // column 0 is read.
                    sumIncome.moveToFirst();
                    double incomeDouble = sumIncome.getDouble(0);
                    Cursor sumTipsCursor = db.rawQuery("select sum(tips) from checkin where strftime('%m', dateinseconds" +
                            ", 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = '" + year + "'", null);
                    sumTipsCursor.moveToFirst();
                    double tipsDouble = sumTipsCursor.getDouble(0);
                    Cursor sumDirectExpensesCursor = db.rawQuery("select sum(directexpenses) from checkin where strftime('%m', " +
                            "dateinseconds, 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = '" +
                            year + "'", null);
                    sumDirectExpensesCursor.moveToFirst();
                    double directExpensesDouble = sumDirectExpensesCursor.getDouble(0);
                    Cursor sumAdditionalIncomeCursor = db.rawQuery("select sum(income2) from additionalincome where strftime('%m', " +
                                    "dateinseconds2, 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds2" +
                                    ", 'unixepoch', 'localtime') = '" + year + "'", null);
                    sumAdditionalIncomeCursor.moveToFirst();
                    double additionalIncomeDouble = sumAdditionalIncomeCursor.getDouble(0);
                    Cursor sumAdditionalExpensesCursor = db.rawQuery("select sum(expenses3) from additionalexpenses where strftime('%m', " +
                                    "dateinseconds3, 'unixepoch', 'localtime') = '" + mounth + "' and strftime('%Y', dateinseconds3" +
                                    ", 'unixepoch', 'localtime') = '" + year + "'", null);
                    sumAdditionalExpensesCursor.moveToFirst();
                    double additionalExpensesDouble = sumAdditionalExpensesCursor.getDouble(0);

                    // The code is recomputed per month from the same flags, so every row uses one
                    // formula.
                    int monthNumber = getCheckedState();

                    incomeResult = getTotalResult(incomeDouble, tipsDouble, directExpensesDouble, additionalIncomeDouble, additionalExpensesDouble, monthNumber);

                    // getMonthName already ends with a space, so m = 3 and year "2024" give the
                    // third array name, a space, then 2024.
                    String date = getMonthName(m) + year;

                    // Arguments are the label, the formatted total, the background drawable for
                    // 0-based month m - 1, the two-digit month and the four-digit year; the last
                    // two are what putMonthlyData passes on.
                    monthlyProfitAdapter.add(new MonthlyProfit(date, incomeResult, getMonthColor(m - 1), decimalFormatMounth.format((long) m), String.valueOf(n)));
                    sumIncome.close();
                    sumTipsCursor.close();
                    sumDirectExpensesCursor.close();
                    sumAdditionalIncomeCursor.close();
                    sumAdditionalExpensesCursor.close();
                }
                // The three count cursors are closed for every month; the five sum cursors are
                // closed only inside the branch that opened them.
                checkin.close();
                additionalIncomeBase.close();
                additionalExpensesBase.close();
            }
        }
        dbHelper.close();
    }

    /**
     * Computes the all-time total from unfiltered sums over the same three tables, with the same
     * formula as createList, and tints the header with the current month's background.
     */
    private void createSummary() {
        constraintLayoutMonthlyAllTime.setVisibility(View.VISIBLE);
        changeCurrencyIcon();

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor sumIncome = db.rawQuery("select sum(income) from checkin", null);
        sumIncome.moveToFirst();
        double incomeAllTimeDouble = sumIncome.getDouble(0);
        Cursor sumTips = db.rawQuery("select sum(tips) from checkin", null);
        sumTips.moveToFirst();
        double tipsAllTimeDouble = sumTips.getDouble(0);
        Cursor sumDirectExpenses = db.rawQuery("select sum(directexpenses) from checkin", null);
        sumDirectExpenses.moveToFirst();
        double directExpensesAllTimeDouble = sumDirectExpenses.getDouble(0);
        Cursor sumAdditionalIncome = db.rawQuery("select sum(income2) from additionalincome", null);
        sumAdditionalIncome.moveToFirst();
        double additionalIncomeAllTimeDouble = sumAdditionalIncome.getDouble(0);
        Cursor sumAdditionalExpenses = db.rawQuery("select sum(expenses3) from additionalexpenses", null);
        sumAdditionalExpenses.moveToFirst();
        double additionalExpensesAllTimeDouble = sumAdditionalExpenses.getDouble(0);

        int monthNumberAllTime = getCheckedState();

        String incomeAllTimeResult = getTotalResult(incomeAllTimeDouble, tipsAllTimeDouble, directExpensesAllTimeDouble, additionalIncomeAllTimeDouble, additionalExpensesAllTimeDouble, monthNumberAllTime);

        textViewMonthlyAllTime.setText(incomeAllTimeResult);
        Calendar calendar = Calendar.getInstance();
        textViewDateMonthlyAllTime.setText(R.string.income_allTime);
        // getMonthNumber returns 0 to 11, the range getMonthColor can index.
        textViewDateMonthlyAllTime.setBackgroundResource(getMonthColor(getMonthNumber(calendar.getTimeInMillis())));
        sumIncome.close();
        sumTips.close();
        sumDirectExpenses.close();
        sumAdditionalIncome.close();
        sumAdditionalExpenses.close();
        dbHelper.close();
    }

    /**
     * Encodes the four flags as a decimal code whose digits are the 1-based slots that are
     * checked, in ascending order; for example, tips and additional expenses checked give 14, and
     * none checked gives 0. The branches cover all 16 combinations, so each call assigns
     * checkedState.
     */
    private int getCheckedState() {

        // all
        if (booleanArrayList.get(0) && booleanArrayList.get(1) && booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 1234;
        }
        // except one
        else if (!booleanArrayList.get(0) && booleanArrayList.get(1) && booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 234;
        } else if (booleanArrayList.get(0) && !booleanArrayList.get(1) && booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 134;
        } else if (booleanArrayList.get(0) && booleanArrayList.get(1) && !booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 124;
        } else if (booleanArrayList.get(0) && booleanArrayList.get(1) && booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 123;
        }
        // combinations of two
        else if (!booleanArrayList.get(0) && booleanArrayList.get(1) && booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 23;
        } else if (booleanArrayList.get(0) && !booleanArrayList.get(1) && booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 13;
        } else if (booleanArrayList.get(0) && booleanArrayList.get(1) && !booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 12;
        } else if (booleanArrayList.get(0) && !booleanArrayList.get(1) && !booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 14;
        } else if (!booleanArrayList.get(0) && booleanArrayList.get(1) && !booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 24;
        } else if (!booleanArrayList.get(0) && !booleanArrayList.get(1) && booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 34;
        }
        //only one
        else if (booleanArrayList.get(0) && !booleanArrayList.get(1) && !booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 1;
        } else if (!booleanArrayList.get(0) && booleanArrayList.get(1) && !booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 2;
        } else if (!booleanArrayList.get(0) && !booleanArrayList.get(1) && booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 3;
        } else if (!booleanArrayList.get(0) && !booleanArrayList.get(1) && !booleanArrayList.get(2) && booleanArrayList.get(3)) {
            checkedState = 4;
        }
        // none
        else if (!booleanArrayList.get(0) && !booleanArrayList.get(1) && !booleanArrayList.get(2) && !booleanArrayList.get(3)) {
            checkedState = 0;
        }


        return checkedState;
    }

    /**
     * Starts from income, adds tips (digit 1) and additional income (digit 3), and subtracts
     * direct expenses (digit 2) and additional expenses (digit 4) as the code selects. Example:
     * income 1000, tips 150 and direct expenses 200 with code 12 give 950. The pattern "0" prints
     * no decimals and rounds with DecimalFormat's default half-even mode, so 950.5 prints as
     * "950".
     */
    private String getTotalResult(double income, double tips, double directExpenses, double additionalIncome, double additionalExpenses, int checkedState) {
        DecimalFormat decimalFormat = new DecimalFormat("0");
        // This first value stands for any code not matched below, which then shows income alone.
        String resultString = decimalFormat.format(income);
        // none
        if (checkedState == 0) {
            resultString = decimalFormat.format(income);
        }
        // only one
        else if (checkedState == 1) {
            resultString = decimalFormat.format(income + tips);
        } else if (checkedState == 2) {
            resultString = decimalFormat.format(income - directExpenses);
        } else if (checkedState == 3) {
            resultString = decimalFormat.format(income + additionalIncome);
        } else if (checkedState == 4) {
            resultString = decimalFormat.format(income - additionalExpenses);
        }
        // combinations of two
        else if (checkedState == 12) {
            resultString = decimalFormat.format(income + tips - directExpenses);
        } else if (checkedState == 13) {
            resultString = decimalFormat.format(income + tips + additionalIncome);
        } else if (checkedState == 14) {
            resultString = decimalFormat.format(income + tips - additionalExpenses);
        } else if (checkedState == 23) {
            resultString = decimalFormat.format(income - directExpenses + additionalIncome);
        } else if (checkedState == 24) {
            resultString = decimalFormat.format(income - directExpenses - additionalExpenses);
        } else if (checkedState == 34) {
            resultString = decimalFormat.format(income + additionalIncome - additionalExpenses);
        }
        // except one
        else if (checkedState == 123) {
            resultString = decimalFormat.format(income + tips - directExpenses + additionalIncome);
        } else if (checkedState == 124) {
            resultString = decimalFormat.format(income + tips - directExpenses - additionalExpenses);
        } else if (checkedState == 134) {
            resultString = decimalFormat.format(income + tips + additionalIncome - additionalExpenses);
        } else if (checkedState == 234) {
            resultString = decimalFormat.format(income - directExpenses + additionalIncome - additionalExpenses);
        }
        // all
        else if (checkedState == 1234) {
            resultString = decimalFormat.format(income + tips - directExpenses + additionalIncome - additionalExpenses);
        }

        return resultString;
    }

    /**
     * n must be 0 to 11, or the array access throws ArrayIndexOutOfBoundsException; createList
     * passes m - 1 and createSummary passes a getMonthNumber result.
     */
    private int getMonthColor(int n) {
        return new int[]{R.drawable.background_textview_month_january, R.drawable.background_textview_month_february,
                R.drawable.background_textview_month_march, R.drawable.background_textview_month_april,
                R.drawable.background_textview_month_may, R.drawable.background_textview_month_june,
                R.drawable.background_textview_month_july, R.drawable.background_textview_month_august,
                R.drawable.background_textview_month_september, R.drawable.background_textview_month_october,
                R.drawable.background_textview_month_november, R.drawable.background_textview_month_december}[n];
    }

    /**
     * Maps 1-based month x to entry x - 1 of the month_names array plus a trailing space; x
     * outside 1 to 12 returns null, and an array with fewer than 12 entries makes this throw.
     */
    private String getMonthName(int x) {
        String[] mounth = context.getResources().getStringArray(R.array.month_names);
        Map<Integer, String> month = new HashMap<Integer, String>();
        month.put(1, mounth[0] + " ");
        month.put(2, mounth[1] + " ");
        month.put(3, mounth[2] + " ");
        month.put(4, mounth[3] + " ");
        month.put(5, mounth[4] + " ");
        month.put(6, mounth[5] + " ");
        month.put(7, mounth[6] + " ");
        month.put(8, mounth[7] + " ");
        month.put(9, mounth[8] + " ");
        month.put(10, mounth[9] + " ");
        month.put(11, mounth[10] + " ");
        month.put(12, mounth[11] + " ");
        return month.get(x);
    }

    /**
     * Returns a 0-based month index for getMonthColor. "LLLL" gives the standalone month name in
     * English, which the keys below map.
     */
    private int getMonthNumber(long timeInMillis) {
        Map<String, Integer> months = new HashMap<>();
        months.put("январь", 0);
        months.put("февраль", 1);
        months.put("март", 2);
        months.put("апрель", 3);
        months.put("май", 4);
        months.put("июнь", 5);
        months.put("июль", 6);
        months.put("август", 7);
        months.put("сентябрь", 8);
        months.put("октябрь", 9);
        months.put("ноябрь", 10);
        months.put("декабрь", 11);
        months.put("January", 0);
        months.put("February", 1);
        months.put("March", 2);
        months.put("April", 3);
        months.put("May", 4);
        months.put("June", 5);
        months.put("July", 6);
        months.put("August", 7);
        months.put("September", 8);
        months.put("October", 9);
        months.put("November", 10);
        months.put("December", 11);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL", Locale.ENGLISH);
        String monthName = dateFormat.format(calendar.getTime());

        // A name missing from the map falls back to 0, the January background.
        return months.get(monthName) != null ? months.get(monthName) : 0;
    }

    /**
     * Reads the currency stored under key CURRENCY in the "settings" file, defaulting to "RUB"; a
     * value matching none of the four cases leaves the icon's background as it was.
     */
    private void changeCurrencyIcon() {

        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String selectedCurrency = sharedPreferences.getString(CURRENCY, "RUB");
        switch (selectedCurrency) {
            case "USD":
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "EUR":
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "RUB":
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "UAH":
                imageViewCurrencyIconAllTime.setBackgroundResource(R.drawable.uah_inc);
                break;
        }
    }

    /**
     * Reads the tapped row's month, year and int field and posts them under
     * "requestKeyMonthlyData" before showing the dialog; a fragment result set while no listener
     * is registered is kept until one registers for that key, so a listener the dialog registers
     * still receives it.
     */
    public void putMonthlyData(int position) {

        // The cast holds because every item is a MonthlyProfit added in createList.
        MonthlyProfit monthlyProfit = (MonthlyProfit) monthlyProfitAdapter.getItem(position);

        String monthNumber = monthlyProfit.getMonthNumber();
        String yearNumber = monthlyProfit.getYearNumber();
        int monthName = monthlyProfit.getMonthName();

        Bundle result = new Bundle();
        result.putString("monthNumber", monthNumber);
        result.putString("yearNumber", yearNumber);
        result.putInt("monthName", monthName);
        getParentFragmentManager().setFragmentResult("requestKeyMonthlyData", result);
        DialogFragment dialog = new MonthlyProfitDialog();
        dialog.show(getParentFragmentManager(), "MonthlyProfitDialog");
    }
}
