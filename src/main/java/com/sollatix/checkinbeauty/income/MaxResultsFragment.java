/*
 * Shows the single largest record of five kinds: income, tips and direct expenses from the checkin
 * table, and additional income and additional expenses from their own tables. Each record is shown
 * with its date, its amount, and either client and service names or a category icon. onCreateView
 * picks one of two layouts by the saved colour theme and binds every view once. On every resume,
 * onResume makes the blocks visible, sets currency icons from the "settings" preferences and
 * reruns the queries, so the figures follow changes made elsewhere. Dates are stored in seconds,
 * formatted in the device locale, and given a month-coloured background through getMonthNumber and
 * getMonthColor.
 */
package com.sollatix.checkinbeauty.income;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Фрагмент максимальных результатов.
 */
public class MaxResultsFragment extends Fragment {

    //Объявление переменных
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Key in the colour preferences file under which the theme name is stored; its value chooses
     * the layout in onCreateView.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Serves as both the key and the default value when the currency is read from the "settings"
     * preferences, so an absent entry reads as "RUB".
     */
    public static final String CURRENCY = "RUB"; //Значение по умолчанию
    /**
     * Set from the inflater in onCreateView and used later for preferences and the database, so
     * onResume relies on onCreateView having run first.
     */
    private Context context;
    /**
     * Captured once, when the fragment object is created; the empty-table branches of loadResults
     * show this moment's date, not the time of each refresh.
     */
    private Calendar calendar = Calendar.getInstance();
    private SharedPreferences sharedPreferences, sharedPreferencesColor;

    /**
     * Root of whichever layout onCreateView inflated; every findViewById below searches it, so
     * both theme layouts must contain the same ids.
     */
    View view;
    private TextView textViewMaxIncomeTitle, textViewMaxTipsTitle,
            textViewMaxDirExpTitle, textViewMaxAdditionalIncomeTitle,
            textViewMaxAdditionalExpensesTitle, textViewMaxIncomeDate,
            textViewMaxTipsDate, textViewMaxDirExpDate,
            textViewDateMaxAdditionalIncome, textViewDateMaxAdditionalExpenses,
            textViewMaxIncome, textViewMaxTips,
            textViewMaxDirExp, textViewMaxAdditionalIncome,
            textViewMaxAdditionalExpenses, textViewMaxIncomeClientName,
            textViewMaxIncomeServiceName, textViewMaxTipsClientName,
            textViewMaxTipsServiceName, textViewMaxDirExpClientName,
            textViewMaxDirExpServiceName;
    private ImageView imageViewCurrencyIconMaxIncome, imageViewCurrencyIconMaxTips,
            imageViewCurrencyIconMaxDirExp, imageViewCurrencyIconMaxAdditionalIncome,
            imageViewCurrencyIconMaxAdditionalExpenses, imageViewCategoryAddInc,
            imageViewCategoryAddExp;
    private ConstraintLayout constraintLayoutMaxIncome, constraintLayoutMaxTips,
            constraintLayoutMaxDirExp;
    private LinearLayout linearLayoutMaxAdditionalIncome, linearLayoutMaxAdditionalExpenses;

    //Создание макета фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Получение значения цветовой темы
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR,
                Context.MODE_PRIVATE);
        // A missing entry reads as "purple", and any stored value other than "tiffany" also falls
        // through to the purple layout.
        String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        if (selectedColor.equals("purple")) {
            view = inflater.inflate(R.layout.max_results_fragment, container, false);
        } else if (selectedColor.equals("tiffany")) {
            // Only the exact, case-sensitive string "tiffany" selects the alternative layout.
            view = inflater.inflate(R.layout.max_results_fragment_tiffany, container, false);
        } else {
            //Значение по умолчанию
            view = inflater.inflate(R.layout.max_results_fragment, container, false);
        }

        //Связывание кода с визуальным блоком
        textViewMaxIncomeTitle = view.findViewById(R.id.textViewMaxIncomeTitle);
        textViewMaxTipsTitle = view.findViewById(R.id.textViewMaxTipsTitle);
        textViewMaxDirExpTitle = view.findViewById(R.id.textViewMaxDirExpTitle);
        textViewMaxAdditionalIncomeTitle = view.findViewById(R.id.textViewMaxAdditionalIncomeTitle);
        textViewMaxAdditionalExpensesTitle = view.
                findViewById(R.id.textViewMaxAdditionalExpensesTitle);
        textViewMaxIncomeDate = view.findViewById(R.id.textViewMaxIncomeDate);
        textViewMaxTipsDate = view.findViewById(R.id.textViewMaxTipsDate);
        textViewMaxDirExpDate = view.findViewById(R.id.textViewMaxDirExpDate);
        textViewDateMaxAdditionalIncome =
                view.findViewById(R.id.textViewDateMaxAdditionalIncome);
        textViewDateMaxAdditionalExpenses =
                view.findViewById(R.id.textViewDateMaxAdditionalExpenses);
        textViewMaxIncome = view.findViewById(R.id.textViewMaxIncome);
        textViewMaxTips = view.findViewById(R.id.textViewMaxTips);
        textViewMaxDirExp = view.findViewById(R.id.textViewMaxDirExp);
        textViewMaxAdditionalIncome = view.findViewById(R.id.textViewMaxAdditionalIncome);
        textViewMaxAdditionalExpenses = view.findViewById(R.id.textViewMaxAdditionalExpenses);
        textViewMaxIncomeClientName = view.findViewById(R.id.textViewMaxIncomeClientName);
        textViewMaxIncomeServiceName = view.findViewById(R.id.textViewMaxIncomeServiceName);
        textViewMaxTipsClientName = view.findViewById(R.id.textViewMaxTipsClientName);
        textViewMaxTipsServiceName = view.findViewById(R.id.textViewMaxTipsServiceName);
        textViewMaxDirExpClientName = view.findViewById(R.id.textViewMaxDirExpClientName);
        textViewMaxDirExpServiceName = view.findViewById(R.id.textViewMaxDirExpServiceName);
        constraintLayoutMaxIncome = view.findViewById(R.id.constraintLayoutMaxIncome);
        constraintLayoutMaxTips = view.findViewById(R.id.constraintLayoutMaxTips);
        constraintLayoutMaxDirExp = view.findViewById(R.id.constraintLayoutMaxDirExp);
        linearLayoutMaxAdditionalIncome =
                view.findViewById(R.id.linearLayoutMaxAdditionalIncome);
        linearLayoutMaxAdditionalExpenses =
                view.findViewById(R.id.linearLayoutMaxAdditionalExpenses);
        imageViewCategoryAddInc = view.findViewById(R.id.imageViewCategoryAddInc);
        imageViewCategoryAddExp = view.findViewById(R.id.imageViewCategoryAddExp);
        imageViewCurrencyIconMaxIncome = view.findViewById(R.id.imageViewCurrencyIconMaxIncome);
        imageViewCurrencyIconMaxTips = view.findViewById(R.id.imageViewCurrencyIconMaxTips);
        imageViewCurrencyIconMaxDirExp = view.findViewById(R.id.imageViewCurrencyIconMaxDirExp);
        imageViewCurrencyIconMaxAdditionalIncome =
                view.findViewById(R.id.imageViewCurrencyIconMaxAdditionalIncome);
        imageViewCurrencyIconMaxAdditionalExpenses =
                view.findViewById(R.id.imageViewCurrencyIconMaxAdditionalExpenses);

        // The bound fields stay valid only for this inflated view; the methods called from
        // onResume all write into it.
        return view;
    }

    @Override
    public void onResume() {
        // The androidx Fragment requires this super call and throws SuperNotCalledException when
        // it is skipped.
        super.onResume();

        //Вызов методов
        showUI(); //Метод показа UI
        // The three steps run on every resume, so returning from other screens refreshes the icons
        // and figures; they write to separate views, so their order does not change the result.
        changeCurrencyIcon(); //Метод смены иконок валют;
        loadResults(); //Метод загрузки результатов
    }

    //Показать UI
    private void showUI() {
        // Each resume forces these titles, name fields and containers visible, whatever visibility
        // the layout gave them.
        textViewMaxIncomeTitle.setVisibility(View.VISIBLE);
        textViewMaxTipsTitle.setVisibility(View.VISIBLE);
        textViewMaxDirExpTitle.setVisibility(View.VISIBLE);
        textViewMaxAdditionalIncomeTitle.setVisibility(View.VISIBLE);
        textViewMaxAdditionalExpensesTitle.setVisibility(View.VISIBLE);
        textViewMaxIncomeClientName.setVisibility(View.VISIBLE);
        textViewMaxIncomeServiceName.setVisibility(View.VISIBLE);
        textViewMaxTipsClientName.setVisibility(View.VISIBLE);
        textViewMaxTipsServiceName.setVisibility(View.VISIBLE);
        textViewMaxDirExpClientName.setVisibility(View.VISIBLE);
        textViewMaxDirExpServiceName.setVisibility(View.VISIBLE);
        constraintLayoutMaxIncome.setVisibility(View.VISIBLE);
        constraintLayoutMaxTips.setVisibility(View.VISIBLE);
        constraintLayoutMaxDirExp.setVisibility(View.VISIBLE);
        linearLayoutMaxAdditionalIncome.setVisibility(View.VISIBLE);
        linearLayoutMaxAdditionalExpenses.setVisibility(View.VISIBLE);
    }

    //Метод смены иконок валют
    private void changeCurrencyIcon() {
        // Reads the same "settings" file and CURRENCY key as MonthlyProfitAdapter, so both screens
        // show the same currency.
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, CURRENCY);
        // Income-type values (income, tips, additional income) take the _inc drawable and
        // expense-type values take _exp; a code other than the four listed matches no case and
        // leaves the icons as they were.
        switch (currency) {
            case "RUB":
                imageViewCurrencyIconMaxIncome.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMaxTips.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMaxDirExp.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconMaxAdditionalIncome.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMaxAdditionalExpenses.setBackgroundResource(R.drawable.rub_exp);
                break;
            case "USD":
                imageViewCurrencyIconMaxIncome.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMaxTips.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMaxDirExp.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconMaxAdditionalIncome.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMaxAdditionalExpenses.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "EUR":
                imageViewCurrencyIconMaxIncome.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMaxTips.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMaxDirExp.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconMaxAdditionalIncome.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMaxAdditionalExpenses.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "UAH":
                imageViewCurrencyIconMaxIncome.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMaxTips.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMaxDirExp.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconMaxAdditionalIncome.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMaxAdditionalExpenses.setBackgroundResource(R.drawable.uah_exp);
                break;
        }
    }

    //Метод загрузки результатов
    private void loadResults() {
        DBHelper dbHelper;
        // A fresh helper and readable database are opened on each call and closed at the end of
        // this method, so nothing is held between resumes.
        dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Pattern "0" prints amounts as whole numbers with no grouping or decimals: 1499.6 is
        // shown as "1500".
        DecimalFormat format = new DecimalFormat("0");
        String query;
        Cursor cursor;

        //Максимальный доход за день
        query = "select * from checkin where income = (select max(income) from checkin)";
        // The subquery finds the largest income, and the outer query returns every row holding it;
        // when several rows tie, only the first row the cursor returns is shown. On an empty table
        // max() yields NULL, the comparison matches nothing, and the else branch runs.
        cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Column 9 holds the date in seconds, so it is multiplied by 1000 to get the
            // milliseconds Calendar expects, e.g. 1000000000 becomes 1000000000000.
            textViewMaxIncomeDate.setText(getDate(cursor.getLong(9) * 1000,
                    "dd MMMM yyyy"));
            // The same timestamp gives a month index 0–11, which picks that month's coloured
            // background for the date.
            textViewMaxIncomeDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(cursor.getLong(9) * 1000))
            );
            // Column 8 is shown as the amount, with columns 4 and 6 as client and service names;
            // the tips and direct-expense blocks read the same name columns.
            textViewMaxIncome.setText(format.format(cursor.getDouble(8)));
            textViewMaxIncomeClientName.setText(cursor.getString(4));
            textViewMaxIncomeServiceName.setText(cursor.getString(6));
        } else {
            // With no rows, the block shows the stored calendar time, a zero amount and blank
            // names, so text from an earlier load is overwritten.
            textViewMaxIncomeDate.setText(getDate(calendar.getTimeInMillis(),
                    "dd MMMM yyyy"));
            textViewMaxIncomeDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(calendar.getTimeInMillis()))
            );
            textViewMaxIncome.setText("0");
            textViewMaxIncomeClientName.setText("");
            textViewMaxIncomeServiceName.setText("");
        }
        // Each cursor is closed before the variable is reused for the next query.
        cursor.close();

        //Максимальные чаевые
        query = "select * from checkin where tips = (select max(tips) from checkin)";
        // Ties and the empty table behave as in the income query; only the amount column differs,
        // with tips read from column 11.
        cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            textViewMaxTipsDate.setText(getDate(cursor.getLong(9) * 1000,
                    "dd MMMM yyyy"));
            textViewMaxTipsDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(cursor.getLong(9) * 1000))
            );
            textViewMaxTips.setText(format.format(cursor.getDouble(11)));
            textViewMaxTipsClientName.setText(cursor.getString(4));
            textViewMaxTipsServiceName.setText(cursor.getString(6));
        } else {
            textViewMaxTipsDate.setText(getDate(calendar.getTimeInMillis(),
                    "dd MMMM yyyy"));
            textViewMaxTipsDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(calendar.getTimeInMillis()))
            );
            textViewMaxTips.setText("0");
            textViewMaxTipsClientName.setText("");
            textViewMaxTipsServiceName.setText("");
        }
        cursor.close();

        //Максимальные прямые расходы
        query = "select * from checkin where directexpenses =" +
                " (select max(directexpenses) from checkin)";
        // Direct expenses are read from column 10; ties and the empty table are handled as in the
        // income block.
        cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            textViewMaxDirExpDate.setText(getDate(cursor.getLong(9) * 1000,
                    "dd MMMM yyyy"));
            textViewMaxDirExpDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(cursor.getLong(9) * 1000))
            );
            textViewMaxDirExp.setText(format.format(cursor.getDouble(10)));
            textViewMaxDirExpClientName.setText(cursor.getString(4));
            textViewMaxDirExpServiceName.setText(cursor.getString(6));
        } else {
            textViewMaxDirExpDate.setText(getDate(calendar.getTimeInMillis(),
                    "dd MMMM yyyy"));
            textViewMaxDirExpDate.setBackgroundResource(
                    getMonthColor(getMonthNumber(calendar.getTimeInMillis()))
            );
            textViewMaxDirExp.setText("0");
            textViewMaxDirExpClientName.setText("");
            textViewMaxDirExpServiceName.setText("");
        }
        cursor.close();

        //Максимальное дополнительно доходы
        query = "select * from additionalincome where income2 =" +
                " (select max(income2) from additionalincome)";
        // This table keeps its date in seconds at column 1, the amount at column 3 and a category
        // index at column 4, which getIconCategoryAddInc maps to an icon.
        cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            textViewDateMaxAdditionalIncome.setText(getDate(cursor.getLong(1) * 1000,
                    "dd MMMM yyyy"));
            textViewDateMaxAdditionalIncome.setBackgroundResource(
                    getMonthColor(getMonthNumber(cursor.getLong(1) * 1000))
            );
            textViewMaxAdditionalIncome.setText(format.format(cursor.getDouble(3)));
            // The stored category must be 0 to 4, the length of the icon array; any other value
            // throws ArrayIndexOutOfBoundsException.
            imageViewCategoryAddInc.setBackgroundResource(getIconCategoryAddInc(cursor.getInt(4)));
        } else {
            textViewDateMaxAdditionalIncome.setText(getDate(calendar.getTimeInMillis(),
                    "dd MMMM yyyy"));
            textViewDateMaxAdditionalIncome.setBackgroundResource(
                    getMonthColor(getMonthNumber(calendar.getTimeInMillis()))
            );
            textViewMaxAdditionalIncome.setText("0");
            // With no rows, the category icon is replaced by a plain background, clearing an icon
            // set on an earlier resume.
            imageViewCategoryAddInc.setBackgroundResource(R.drawable.background_textview);
        }
        cursor.close();

        //Максимальное дополнительно расходы
        query = "select * from additionalexpenses where expenses3 =" +
                " (select max(expenses3) from additionalexpenses)";
        // Mirrors the additional-income block for the additional-expenses table, taking the
        // maximum of expenses3 and reading the same column positions.
        cursor = database.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            textViewDateMaxAdditionalExpenses.setText(getDate(cursor.getLong(1) * 1000,
                    "dd MMMM yyyy"));
            textViewDateMaxAdditionalExpenses.setBackgroundResource(
                    getMonthColor(getMonthNumber(cursor.getLong(1) * 1000))
            );
            textViewMaxAdditionalExpenses.setText(format.format(cursor.getDouble(3)));
            imageViewCategoryAddExp.setBackgroundResource(getIconCategoryAddExp(cursor.getInt(4)));
        } else {
            textViewDateMaxAdditionalExpenses.setText(getDate(calendar.getTimeInMillis(),
                    "dd MMMM yyyy"));
            textViewDateMaxAdditionalExpenses.setBackgroundResource(
                    getMonthColor(getMonthNumber(calendar.getTimeInMillis()))
            );
            textViewMaxAdditionalExpenses.setText("0");
            imageViewCategoryAddExp.setBackgroundResource(R.drawable.background_textview);
        }
        cursor.close();
        // Closed only after the last cursor, since all five queries share this one connection.
        database.close();
        dbHelper.close();
    }

    //Метод получения цвета месяца
    private int getMonthColor(int month) {
        // Index 0 is January through 11 for December, matching the numbers getMonthNumber returns.
        int[] backgroundResources = {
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
        // getMonthNumber only returns 0–11, so lookups fed from it stay in range; any other index
        // would throw.
        return backgroundResources[month];
    }

    //Метод выбора иконки категории дополнительно доходы
    private int getIconCategoryAddInc(int pos) {
        // Maps a stored category index 0–4 to its list icon; e.g. pos 2 gives the third icon.
        int[] backgroundResources = {
                R.drawable.icon1_additional_income_list,
                R.drawable.icon2_additional_income_list,
                R.drawable.icon3_additional_income_list,
                R.drawable.icon4_additional_income_list,
                R.drawable.icon5_additional_income_list
        };
        return backgroundResources[pos];
    }

    //Метод выбора иконки категории дополнительно расходы
    private int getIconCategoryAddExp(int pos) {
        // Same mapping as getIconCategoryAddInc, for the expense icons; pos must be 0–4.
        int[] backgroundResources = {
                R.drawable.icon1_additional_expenses_list,
                R.drawable.icon2_additional_expenses_list,
                R.drawable.icon3_additional_expenses_list,
                R.drawable.icon4_additional_expenses_list,
                R.drawable.icon5_additional_expenses_list
        };
        return backgroundResources[pos];
    }

    //Метод получения номера месяца
    private int getMonthNumber(long millis) {
        // The map is rebuilt on every call, with both Russian and English month names mapped to
        // 0-based month numbers.
        Map<String, Integer> monthMap = new HashMap<>();
        monthMap.put("январь", 0);
        monthMap.put("февраль", 1);
        monthMap.put("март", 2);
        monthMap.put("апрель", 3);
        monthMap.put("май", 4);
        monthMap.put("июнь", 5);
        monthMap.put("июль", 6);
        monthMap.put("август", 7);
        monthMap.put("сентябрь", 8);
        monthMap.put("октябрь", 9);
        monthMap.put("ноябрь", 10);
        monthMap.put("декабрь", 11);
        monthMap.put("January", 0);
        monthMap.put("February", 1);
        monthMap.put("March", 2);
        monthMap.put("April", 3);
        monthMap.put("May", 4);
        monthMap.put("June", 5);
        monthMap.put("July", 6);
        monthMap.put("August", 7);
        monthMap.put("September", 8);
        monthMap.put("October", 9);
        monthMap.put("November", 10);
        monthMap.put("December", 11);

        Calendar calendar = Calendar.getInstance();
        // The Calendar uses the device's default time zone, so a timestamp near midnight can land
        // in a different month than it would in UTC.
        calendar.setTimeInMillis(millis);
        // "LLLL" gives the standalone month name. In Russian that is the nominative form
        // ("январь"), which matches the map keys; "MMMM" would give the genitive ("января").
        // The name is taken in English, so every device language finds its month.
        SimpleDateFormat sdf = new SimpleDateFormat("LLLL", Locale.ENGLISH);
        // A timestamp in March formats as "March", which the map turns into 2.
        String monthLetter = sdf.format(calendar.getTime());
        // A name missing from the map gives 0, so the January background is used instead of
        // failing on a null unboxing.
        return monthMap.get(monthLetter) == null ? 0 : monthMap.get(monthLetter);
    }

    //Форматирование даты
    private static String getDate(long milliseconds, String dateFormat) {
        // Month names here follow the device locale, unlike getMonthNumber, which formats in
        // English; with "dd MMMM yyyy" the day has two digits, the month is spelled out and the
        // year has four digits.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        // Static, with a new formatter on each call, so no formatter state is shared between
        // calls.
        return formatter.format(calendar.getTime());
    }
}
