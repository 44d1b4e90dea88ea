/*
 * Shows today's takings on one screen. Creating the view picks a colour-themed layout, looks up
 * the text, row and icon views, and may load one ad banner. On every resume it makes the rows
 * visible, sets the currency icons from the settings file, then sums today's records from three
 * SQLite tables into the views along with a net total. Today is matched by formatting the device
 * clock as yyyy-MM-dd and comparing it with each record's Unix-seconds timestamp converted to
 * local time inside SQL. The resume steps rely on the views and context found in onCreateView, so
 * that method must have run first.
 */
package com.sollatix.checkinbeauty.income;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentToday extends Fragment {

    /**
     * One text view per amount. Each pairs with a row layout and a currency icon that share its
     * suffix (Income, Tips, DirExp, AddInc, AddExp, Total).
     */
    private TextView textViewTodayIncomeDate, textViewTodayIncome, textViewTodayTips,
            textViewTodayDirExp, textViewTodayAddInc, textViewTodayAddExp, textViewTodayTotal;
    private LinearLayout linearLayoutTodayIncome, linearLayoutTodayTips, linearLayoutTodayDirExp, linearLayoutTodayAddInc, linearLayoutTodayAddExp, linearLayoutTodayTotal;
    private ImageView imageViewCurrencyIconTodayIncome, imageViewCurrencyIconTodayTips, imageViewCurrencyIconTodayDirExp,
            imageViewCurrencyIconTodayAddInc, imageViewCurrencyIconTodayAddExp, imageViewCurrencyIconTodayTotal;
    /**
     * Holds the layout inflated by the latest onCreateView. Every view field is looked up inside
     * it.
     */
    View view;

    /**
     * Taken from the inflater in onCreateView and used later by changeCurrencyIcon and
     * loadResults, so both need onCreateView to have run.
     */
    private Context context;

    /**
     * Serves as the key name in the settings file under which the chosen currency code is stored.
     * It is not a currency value itself.
     */
    public static final String CURRENCY = "RUB";

    private SharedPreferences sharedPreferencesColor, sharedPreferences;

    /**
     * File and key holding the theme name that decides which layout is inflated.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    AdView adViewLargeBanner, adViewRectangle;
    private SharedPreferences sharedPreferencesClient;
    private SharedPreferences sharedPreferencesFirstStart;
    /**
     * SHOW_ADS is read from the file named by FIRST_START, and CLIENT_SECOND_ID from the
     * client_preferences file.
     */
    public static final String SHOW_ADS = "show_ads";
    public static final String CLIENT_SECOND_ID = "client_second_id";
    public static final String FIRST_START = "first_start";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // When no theme has been saved, purple is assumed.
        String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");

        // Only the exact value "tiffany" selects the alternate layout. Purple and any other stored
        // value both use the default layout.
        if (selectedColor.equals("purple")) {
            view = inflater.inflate(R.layout.fragment_today, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.fragment_today_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_today, container, false);
        }

        textViewTodayIncomeDate = view.findViewById(R.id.textViewTodayIncomeDate);
        textViewTodayIncome = view.findViewById(R.id.textViewTodayIncome);
        textViewTodayTips = view.findViewById(R.id.textViewTodayTips);
        textViewTodayDirExp = view.findViewById(R.id.textViewTodayDirExp);
        textViewTodayAddInc = view.findViewById(R.id.textViewTodayAddInc);
        textViewTodayAddExp = view.findViewById(R.id.textViewTodayAddExp);
        textViewTodayTotal = view.findViewById(R.id.textViewTodayTotal);

        linearLayoutTodayIncome = view.findViewById(R.id.linearLayoutTodayIncome);
        linearLayoutTodayTips = view.findViewById(R.id.linearLayoutTodayTips);
        linearLayoutTodayDirExp = view.findViewById(R.id.linearLayoutTodayDirExp);
        linearLayoutTodayAddInc = view.findViewById(R.id.linearLayoutTodayAddInc);
        linearLayoutTodayAddExp = view.findViewById(R.id.linearLayoutTodayAddExp);
        linearLayoutTodayTotal = view.findViewById(R.id.linearLayoutTodayTotal);

        imageViewCurrencyIconTodayIncome = view.findViewById(R.id.imageViewCurrencyIconTodayIncome);
        imageViewCurrencyIconTodayTips = view.findViewById(R.id.imageViewCurrencyIconTodayTips);
        imageViewCurrencyIconTodayDirExp = view.findViewById(R.id.imageViewCurrencyIconTodayDirExp);
        imageViewCurrencyIconTodayAddInc = view.findViewById(R.id.imageViewCurrencyIconTodayAddInc);
        imageViewCurrencyIconTodayAddExp = view.findViewById(R.id.imageViewCurrencyIconTodayAddExp);
        imageViewCurrencyIconTodayTotal = view.findViewById(R.id.imageViewCurrencyIconTodayTotal);

        // Below, at most one of these two ad views is made visible and loaded, and only when the
        // ad condition holds.
        adViewLargeBanner = view.findViewById(R.id.adViewLargeBanner);
        adViewRectangle = view.findViewById(R.id.adViewRectangle);

        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        sharedPreferencesFirstStart = context.getSharedPreferences(FIRST_START, Context.MODE_PRIVATE);

        // Ads need the client id to be 1 (or absent, which also reads as 1) and the show-ads flag
        // to be explicitly true. A missing flag reads as false, so no ad is loaded.
        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 1 && sharedPreferencesFirstStart.getBoolean(SHOW_ADS, false)) {
            // The completion callback is empty. The ad request below is built and sent straight
            // away without waiting for it.
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            // Devices on API level 30 or higher get the rectangle unit. Older ones get the large
            // banner.
            if (Build.VERSION.SDK_INT >= 30) {
                adViewRectangle.setVisibility(View.VISIBLE);
                adViewRectangle.loadAd(adRequest);
            } else {
                adViewLargeBanner.setVisibility(View.VISIBLE);
                adViewLargeBanner.loadAd(adRequest);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first. Records added on another screen therefore show
        // up when the user returns here. The order is visibility, then icons, then amounts.
        showUI();

        changeCurrencyIcon();

        loadResults();
    }

    /**
     * Swaps the fragment in the container R.id.fragment2 for the given one. Adding the step to the
     * back stack lets Back return here, which triggers onResume and a reload.
     */
    public void replaceFragment(AdditionalIncomeFragment fragment) {
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment2, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Makes the date and all six amount rows visible each time the fragment resumes.
     */
    private void showUI() {
        textViewTodayIncomeDate.setVisibility(View.VISIBLE);

        linearLayoutTodayIncome.setVisibility(View.VISIBLE);
        linearLayoutTodayTips.setVisibility(View.VISIBLE);
        linearLayoutTodayDirExp.setVisibility(View.VISIBLE);
        linearLayoutTodayAddInc.setVisibility(View.VISIBLE);
        linearLayoutTodayAddExp.setVisibility(View.VISIBLE);
        linearLayoutTodayTotal.setVisibility(View.VISIBLE);
    }

    private void changeCurrencyIcon() {
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored code picks one of four icon sets. Any other code matches no case and leaves
        // the icons as they were.
        switch (sharedPreferences.getString(CURRENCY, "RUB")) {
            case "RUB":
                // Income, tips, additional income and total get the income-style icon, and the two
                // expense rows get the expense-style one. The total keeps the income icon even
                // when it is negative.
                imageViewCurrencyIconTodayIncome.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconTodayTips.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconTodayDirExp.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconTodayAddInc.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconTodayAddExp.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconTodayTotal.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "USD":
                imageViewCurrencyIconTodayIncome.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconTodayTips.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconTodayDirExp.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconTodayAddInc.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconTodayAddExp.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconTodayTotal.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "EUR":
                imageViewCurrencyIconTodayIncome.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconTodayTips.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconTodayDirExp.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconTodayAddInc.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconTodayAddExp.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconTodayTotal.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "UAH":
                imageViewCurrencyIconTodayIncome.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconTodayTips.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconTodayDirExp.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconTodayAddInc.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconTodayAddExp.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconTodayTotal.setBackgroundResource(R.drawable.uah_inc);
                break;
        }
    }

    private void loadResults() {

        // A new helper is opened on each call and closed at the end of this method.
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // The "0" pattern drops decimals using DecimalFormat's default half-even rounding. For
        // example, 12.5 shows as "12" and 13.5 as "14". A negative total keeps its minus sign.
        DecimalFormat decimalFormat = new DecimalFormat("0");

        Calendar calendarIncome = Calendar.getInstance();
        // The first format gives the date shown to the user in the device language. The second
        // uses Locale.US so its digits match the ASCII date that SQLite's strftime produces.
        SimpleDateFormat format1 = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String todayDate = format1.format(calendarIncome.getTime());
        textViewTodayIncomeDate.setText(todayDate);

        String date = format2.format(calendarIncome.getTime());

        // The month number from this timestamp selects the month-coloured background behind the
        // date.
        long getInTime = calendarIncome.getTimeInMillis();
        int getMonthNumber = getMonthNumber(getInTime);
        textViewTodayIncomeDate.setBackgroundResource(getMonthColor(getMonthNumber));


        // Each sum starts at 0 so that the total below is still defined for any sum the queries do
        // not set.
        double dbIncome = 0;
        double dbTips = 0;
        double dbDirectExpenses = 0;
        double dbIncome2 = 0;
        double dbExpenses3 = 0;
        double dbTotal = 0;

        // The 'localtime' modifier turns the stored Unix seconds into the device's local date
        // before it is compared with today's yyyy-MM-dd string. A record made just after local
        // midnight therefore counts for the new day.
        Cursor cursorSIncome = database.rawQuery("select sum(income) from checkin where strftime('%Y-%m-%d', dateinseconds, 'unixepoch', 'localtime') = '" + date + "'", null);
        // sum() is an aggregate, so the query returns a single row even when no records match
        // today.
        if (cursorSIncome.getCount() != 0) {
            cursorSIncome.moveToFirst();
            dbIncome = cursorSIncome.getDouble(0);
            textViewTodayIncome.setText(decimalFormat.format(dbIncome));
        } else textViewTodayIncome.setText("0");
        cursorSIncome.close();

        Cursor cursorSTips = database.rawQuery("select sum(tips) from checkin where strftime('%Y-%m-%d', dateinseconds, 'unixepoch', 'localtime') = '" + date + "'", null);
        if (cursorSTips.getCount() != 0) {
            cursorSTips.moveToFirst();
            dbTips = cursorSTips.getDouble(0);
            textViewTodayTips.setText(decimalFormat.format(dbTips));
        } else textViewTodayTips.setText("0");
        cursorSTips.close();

        Cursor cursorSDirExp = database.rawQuery("select sum(directexpenses) from checkin where strftime('%Y-%m-%d', dateinseconds, 'unixepoch', 'localtime') = '" + date + "'", null);
        if (cursorSDirExp.getCount() != 0) {
            cursorSDirExp.moveToFirst();
            dbDirectExpenses = cursorSDirExp.getDouble(0);
            textViewTodayDirExp.setText(decimalFormat.format(dbDirectExpenses));
        } else textViewTodayDirExp.setText("0");
        cursorSDirExp.close();

        // Additional income and additional expenses live in their own tables, each with its own
        // numbered timestamp column.
        Cursor cursorAInc = database.rawQuery("select sum(income2) from additionalincome where strftime('%Y-%m-%d', dateinseconds2, 'unixepoch', 'localtime') = '" + date + "'", null);
        if (cursorAInc.getCount() != 0) {
            cursorAInc.moveToFirst();
            dbIncome2 = cursorAInc.getDouble(0);
            textViewTodayAddInc.setText(decimalFormat.format(dbIncome2));
        } else textViewTodayAddInc.setText("0");
        cursorAInc.close();

        Cursor cursorAExp = database.rawQuery("select sum(expenses3) from additionalexpenses where strftime('%Y-%m-%d', dateinseconds3, 'unixepoch', 'localtime') = '" + date + "'", null);
        if (cursorAExp.getCount() != 0) {
            cursorAExp.moveToFirst();
            dbExpenses3 = cursorAExp.getDouble(0);
            textViewTodayAddExp.setText(decimalFormat.format(dbExpenses3));
        } else textViewTodayAddExp.setText("0");
        cursorAExp.close();

        // Income and tips add, direct expenses subtract, additional income adds and additional
        // expenses subtract. For example, 1500 + 200 − 300 + 100 − 50 gives 1450.
        dbTotal = dbIncome + dbTips - dbDirectExpenses + dbIncome2 - dbExpenses3;
        textViewTodayTotal.setText(decimalFormat.format(dbTotal));

        // Every cursor has already been closed, so closing the helper here releases the database
        // opened at the start.
        dbHelper.close();
    }

    /**
     * Maps a month index from 0 (January) to 11 (December) to its background drawable. Any other
     * index would throw, but getMonthNumber only returns 0 to 11.
     */
    private int getMonthColor(int month) {
        int[] MonthColor = {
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
        return MonthColor[month];
    }

    /**
     * Returns the month index 0 to 11 for a timestamp by formatting its standalone month name and
     * looking that name up in a fixed table.
     */
    private int getMonthNumber(long getInTime) {
        // Keys are the standalone month names that "LLLL" produces in Russian and English locales.
        // The name is taken in English, so every device language finds its month.
        Map<String, Integer> monthsOfYear = new HashMap<>();
        monthsOfYear.put("январь", 0);
        monthsOfYear.put("февраль", 1);
        monthsOfYear.put("март", 2);
        monthsOfYear.put("апрель", 3);
        monthsOfYear.put("май", 4);
        monthsOfYear.put("июнь", 5);
        monthsOfYear.put("июль", 6);
        monthsOfYear.put("август", 7);
        monthsOfYear.put("сентябрь", 8);
        monthsOfYear.put("октябрь", 9);
        monthsOfYear.put("ноябрь", 10);
        monthsOfYear.put("декабрь", 11);
        monthsOfYear.put("January", 0);
        monthsOfYear.put("February", 1);
        monthsOfYear.put("March", 2);
        monthsOfYear.put("April", 3);
        monthsOfYear.put("May", 4);
        monthsOfYear.put("June", 5);
        monthsOfYear.put("July", 6);
        monthsOfYear.put("August", 7);
        monthsOfYear.put("September", 8);
        monthsOfYear.put("October", 9);
        monthsOfYear.put("November", 10);
        monthsOfYear.put("December", 11);
        // Stays 0 when the name is not found, which gives January's background.
        int result = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getInTime);
        SimpleDateFormat month_date = new SimpleDateFormat("LLLL", Locale.ENGLISH);
        String month_name = month_date.format(cal.getTime());

        // The null check skips names missing from the map and also avoids unboxing a null Integer
        // on assignment.
        if (null != monthsOfYear.get(month_name)) {
            result = monthsOfYear.get(month_name);
        }
        return result;
    }
}
