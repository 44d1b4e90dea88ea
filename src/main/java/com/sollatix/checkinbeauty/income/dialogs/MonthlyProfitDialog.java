/*
 * Shows a themed dialog summarizing one month's bookings and money totals, with currency icons
 * chosen from saved settings. onCreateView picks the layout from the stored colour, then assignUI
 * binds the views and sets the icons, and only after that does loadResults register a listener,
 * since both steps use fields filled here. The month, year and title background arrive later as a
 * fragment result under "requestKeyMonthlyData". The listener runs the SQLite queries, closes the
 * database, then fills the text views and computes the balance.
 */
package com.sollatix.checkinbeauty.income.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MonthlyProfitDialog extends DialogFragment {

    /**
     * Root of the inflated layout; assignUI looks up every child view through it, so it must be
     * inflated first.
     */
    private View view;
    private ImageView imageViewCurrencyIconMonthlyIncome, imageViewCurrencyIconMonthlyTips, imageViewCurrencyIconMonthlyDirExp, imageViewCurrencyIconMonthlyAddInc, imageViewCurrencyIconMonthlyAddExp, imageViewCurrencyIconMonthlyTotal;
    private TextView textViewMonthlyIncome, textViewMonthlyTips, textViewMonthlyDirExp, textViewMonthlyAddInc, textViewMonthlyAddExp, textViewMonthlyTotal, textViewEventsQuantity, textViewClientsQuantity, textViewMonthlyNameDialogTitle, textViewMonthlyDialogButtonOK;
    private SharedPreferences sharedPreferences;
    /**
     * Taken from the inflater in onCreateView and reused for preferences, assets, the database
     * helper and string resources.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window background is cleared so only the drawn shape of the inflated layout shows;
        // requireNonNull fails fast if the fragment has no dialog or window yet.
        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // "tiffany" selects the alternate layout; any other stored value, or none (defaulting to
        // "purple"), uses the standard one. Both layouts must contain every id that assignUI looks
        // up.
        switch (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple")) {
            case "tiffany":
                view = inflater.inflate(R.layout.dialog_monthly_profit_tiffany, container, false);
                break;
            case "purple":
            default:
                view = inflater.inflate(R.layout.dialog_monthly_profit, container, false);
                break;
        }
        // The order matters: loadResults and the OK listener use fields that assignUI fills.
        assignUI();
        loadResults();

        textViewMonthlyDialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    private void assignUI() {
        imageViewCurrencyIconMonthlyIncome = view.findViewById(R.id.imageViewCurrencyIconMonthlyIncome);
        imageViewCurrencyIconMonthlyTips = view.findViewById(R.id.imageViewCurrencyIconMonthlyTips);
        imageViewCurrencyIconMonthlyDirExp = view.findViewById(R.id.imageViewCurrencyIconMonthlyDirExp);
        imageViewCurrencyIconMonthlyAddInc = view.findViewById(R.id.imageViewCurrencyIconMonthlyAddInc);
        imageViewCurrencyIconMonthlyAddExp = view.findViewById(R.id.imageViewCurrencyIconMonthlyAddExp);
        imageViewCurrencyIconMonthlyTotal = view.findViewById(R.id.imageViewCurrencyIconMonthlyTotal);
        textViewMonthlyNameDialogTitle = view.findViewById(R.id.textViewMonthlyNameDialogTitle);
        textViewMonthlyIncome = view.findViewById(R.id.textViewMonthlyIncome);
        textViewMonthlyTips = view.findViewById(R.id.textViewMonthlyTips);
        textViewMonthlyDirExp = view.findViewById(R.id.textViewMonthlyDirExp);
        textViewMonthlyAddInc = view.findViewById(R.id.textViewMonthlyAddInc);
        textViewMonthlyAddExp = view.findViewById(R.id.textViewMonthlyAddExp);
        textViewMonthlyTotal = view.findViewById(R.id.textViewMonthlyTotal);
        textViewEventsQuantity = view.findViewById(R.id.textViewEventsQuantity);
        textViewClientsQuantity = view.findViewById(R.id.textViewClientsQuantity);
        textViewMonthlyDialogButtonOK = view.findViewById(R.id.textViewMonthlyDialogButtonOK);

        // The font is loaded from assets on every call and applied only to the OK button.
        Typeface typeFACE = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewMonthlyDialogButtonOK.setTypeface(typeFACE);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The CURRENCY constant serves as the preference key, and "RUB" is the fallback when
        // nothing is stored.
        String selectedCurrency = sharedPreferences.getString(CURRENCY, "RUB");

        // The switch has no default branch, so a stored value other than RUB, USD, UAH or EUR
        // leaves every icon without a background. Income-like rows (income, tips, additional
        // income, total) get the *_inc drawable, and expense rows get *_exp.
        switch (selectedCurrency) {
            case "RUB":
                imageViewCurrencyIconMonthlyIncome.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMonthlyTips.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMonthlyDirExp.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconMonthlyAddInc.setBackgroundResource(R.drawable.rub_inc);
                imageViewCurrencyIconMonthlyAddExp.setBackgroundResource(R.drawable.rub_exp);
                imageViewCurrencyIconMonthlyTotal.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "USD":
                imageViewCurrencyIconMonthlyIncome.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMonthlyTips.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMonthlyDirExp.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconMonthlyAddInc.setBackgroundResource(R.drawable.usd_inc);
                imageViewCurrencyIconMonthlyAddExp.setBackgroundResource(R.drawable.usd_exp);
                imageViewCurrencyIconMonthlyTotal.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "UAH":
                imageViewCurrencyIconMonthlyIncome.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMonthlyTips.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMonthlyDirExp.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconMonthlyAddInc.setBackgroundResource(R.drawable.uah_inc);
                imageViewCurrencyIconMonthlyAddExp.setBackgroundResource(R.drawable.uah_exp);
                imageViewCurrencyIconMonthlyTotal.setBackgroundResource(R.drawable.uah_inc);
                break;
            case "EUR":
                imageViewCurrencyIconMonthlyIncome.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMonthlyTips.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMonthlyDirExp.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconMonthlyAddInc.setBackgroundResource(R.drawable.eur_inc);
                imageViewCurrencyIconMonthlyAddExp.setBackgroundResource(R.drawable.eur_exp);
                imageViewCurrencyIconMonthlyTotal.setBackgroundResource(R.drawable.eur_inc);
                break;
        }
    }

    private void loadResults() {

        // Passing this dialog as the lifecycle owner means the result is delivered only while the
        // dialog is at least started, and the registration is dropped when it is destroyed. No
        // numbers appear until a result with this key arrives.
        getParentFragmentManager().setFragmentResultListener("requestKeyMonthlyData", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                // strftime('%m') yields a zero-padded month, so monthNumber must be two digits
                // (for example "03") to match rows, and yearNumber must be four digits such as
                // "2024".
                String retrievedMonthlyNumber = result.getString("monthNumber");
                String retrievedMonthlyYearNumber = result.getString("yearNumber");
                // Despite the key name, this holds a resource id that is later applied as the
                // title's background, not as text.
                int retrievedMonthlyTitle = result.getInt("monthName");
                // month and year are bound as query arguments
                String[] periodArgs = new String[]{retrievedMonthlyNumber, retrievedMonthlyYearNumber};

                DBHelper dbHelperEvents = new DBHelper(context);
                SQLiteDatabase sqLiteDatabase = dbHelperEvents.getReadableDatabase();
                // Dates are stored as Unix seconds and converted to local time before the month
                // and year are extracted. Rows with an empty name are left out of both the event
                // count and the client count, but the sums below include them.
                Cursor cursorEventsQuantity = sqLiteDatabase.rawQuery("select * from checkin where strftime('%m', dateinseconds, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = ? and name != ''", periodArgs);
                double eventsQuantity = cursorEventsQuantity.getCount();
                cursorEventsQuantity.close();
                // "distinct name" counts unique clients. Three bookings by two names give an event
                // count of 3 and a client count of 2.
                Cursor cursorClientsQuantity = sqLiteDatabase.rawQuery("select distinct name from checkin where strftime('%m', dateinseconds, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = ? and name != ''", periodArgs);
                double clientsQuantity = cursorClientsQuantity.getCount();
                cursorClientsQuantity.close();
                Cursor cursorTotalIncome = sqLiteDatabase.rawQuery("select sum(income) from checkin where strftime('%m', dateinseconds, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = ?", periodArgs);
                double totalIncome = 0;
                // An aggregate query without GROUP BY returns exactly one row, even for an empty
                // month, so this check passes whenever the query succeeds. The 0 default applies
                // only if the cursor comes back empty.
                if (cursorTotalIncome.getCount() != 0) {
                    cursorTotalIncome.moveToFirst();
                    totalIncome = cursorTotalIncome.getDouble(0);
                }
                cursorTotalIncome.close();

                Cursor cursorTips = sqLiteDatabase.rawQuery("select sum(tips) from checkin where strftime('%m', dateinseconds, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = ?", periodArgs);
                double tips = 0;
                if (cursorTips.getCount() != 0) {
                    cursorTips.moveToFirst();
                    tips = cursorTips.getDouble(0);
                }
                cursorTips.close();

                Cursor cursorDirExp = sqLiteDatabase.rawQuery("select sum(directexpenses) from checkin where strftime('%m', dateinseconds, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds, 'unixepoch', 'localtime') = ?", periodArgs);
                double dirExp = 0;
                if (cursorDirExp.getCount() != 0) {
                    cursorDirExp.moveToFirst();
                    dirExp = cursorDirExp.getDouble(0);
                }
                cursorDirExp.close();

                // Additional income lives in its own table with suffixed columns (income2,
                // dateinseconds2) but is filtered by the same month and year arguments.
                Cursor cursorAddInc = sqLiteDatabase.rawQuery("select sum(income2) from additionalincome where strftime('%m', dateinseconds2, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds2, 'unixepoch', 'localtime') = ?", periodArgs);
                double addInc = 0;
                if (cursorAddInc.getCount() != 0) {
                    cursorAddInc.moveToFirst();
                    addInc = cursorAddInc.getDouble(0);
                }
                cursorAddInc.close();

                // Additional expenses likewise use the "3" suffixed columns of their table.
                Cursor cursorAddExp = sqLiteDatabase.rawQuery("select sum(expenses3) from additionalexpenses where strftime('%m', dateinseconds3, 'unixepoch', 'localtime') = ? and strftime('%Y', dateinseconds3, 'unixepoch', 'localtime') = ?", periodArgs);
                double addExp = 0;
                if (cursorAddExp.getCount() != 0) {
                    cursorAddExp.moveToFirst();
                    addExp = cursorAddExp.getDouble(0);
                }
                cursorAddExp.close();

                // The helper is closed only after all five cursors are closed; the values read
                // from them are already held in local doubles.
                dbHelperEvents.close();

                // parseInt drops the leading zero, so "03" becomes 3 for the month lookup. A title
                // such as month name plus "2024" is built, and getMonthName already appends the
                // separating space.
                textViewMonthlyNameDialogTitle.setText(getMonthName(Integer.parseInt(retrievedMonthlyNumber)) + Integer.parseInt(retrievedMonthlyYearNumber));
                textViewMonthlyNameDialogTitle.setBackgroundResource(retrievedMonthlyTitle);

                // The pattern "0" prints whole numbers with no grouping. DecimalFormat rounds
                // half-even by default, so 2.5 shows as "2" and 3.5 shows as "4".
                DecimalFormat formatterAllSums = new DecimalFormat("0");
                textViewEventsQuantity.setText(formatterAllSums.format(eventsQuantity));
                textViewClientsQuantity.setText(formatterAllSums.format(clientsQuantity));
                textViewMonthlyIncome.setText(formatterAllSums.format(totalIncome));
                textViewMonthlyTips.setText(formatterAllSums.format(tips));
                textViewMonthlyDirExp.setText(formatterAllSums.format(dirExp));
                textViewMonthlyAddInc.setText(formatterAllSums.format(addInc));
                textViewMonthlyAddExp.setText(formatterAllSums.format(addExp));

                // Tips and additional income add to the total, while direct and additional
                // expenses subtract from it. For example, 1000 + 150 - 200 + 300 - 50 = 1200.
                double totalBalance = (totalIncome + tips - dirExp + addInc - addExp);

                // The balance is computed from the unrounded doubles, so the displayed total can
                // differ by one from the sum of the rounded figures shown above it.
                textViewMonthlyTotal.setText(formatterAllSums.format(totalBalance));
            }
        });
    }

    /**
     * Maps a month number from 1 to 12 onto the month_names array at index position - 1, with a
     * trailing space. Any other position is absent from the map and yields null. The array must
     * hold at least twelve entries, or building the map throws an index error.
     */
    private String getMonthName(int position) {
        String[] monthName = context.getResources().getStringArray(R.array.month_names);

        Map<Integer, String> month =new HashMap<>();
        month.put(1, monthName[0] + " ");
        month.put(2, monthName[1] + " ");
        month.put(3, monthName[2] + " ");
        month.put(4, monthName[3] + " ");
        month.put(5, monthName[4] + " ");
        month.put(6, monthName[5] + " ");
        month.put(7, monthName[6] + " ");
        month.put(8, monthName[7] + " ");
        month.put(9, monthName[8] + " ");
        month.put(10, monthName[9] + " ");
        month.put(11, monthName[10] + " ");
        month.put(12, monthName[11] + " ");

        return month.get(position);
    }

    /**
     * Name of the preferences file that stores the chosen colour theme read in onCreateView.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Key inside that file whose value ("tiffany" or anything else) selects the layout.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Opened in onCreateView just before the theme switch and not used afterwards.
     */
    private SharedPreferences sharedPreferencesColor;
    /**
     * Used as the key for the currency setting in the "settings" preferences; its own value has no
     * effect on which icons are chosen.
     */
    public static final String CURRENCY = "RUB";
}
