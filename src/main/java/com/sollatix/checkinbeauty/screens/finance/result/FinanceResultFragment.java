/*
 * Shows a running balance of the user's finance records as a flat list of year header rows and
 * month rows, with five toggles choosing which categories count toward it. onCreateView builds the
 * view, then waits for the activity-scoped SharedUser model: its first non-null user model paints
 * the toggles and starts the first aggregation, and each toggle tap flips its flag, repaints that
 * toggle and aggregates again. getFinanceResult reads records from MigratedHelper, over the notes
 * and finance data held in the user model, when the master model reports a migrated database, and
 * from SQLiteHelper otherwise. It then folds the records into FinanceMonth rows, sorts them and
 * writes the grand total. Tapping a month row opens a dialog whose figures come from the same two
 * sources for that row's time range, and every click handler shares one timestamp to drop taps
 * that come too soon after the last accepted one.
 */
package com.sollatix.checkinbeauty.screens.finance.result;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.AdditionalExpenseResult;
import com.sollatix.checkinbeauty.models.AdditionalIncomeResult;
import com.sollatix.checkinbeauty.models.ExpenseResult;
import com.sollatix.checkinbeauty.models.FinanceMonth;
import com.sollatix.checkinbeauty.models.FinanceMonthDetails;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.IncomeResult;
import com.sollatix.checkinbeauty.models.TipsResult;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Keeps its toggle flags and rows in instance fields rather than in the shared view model, so each
 * new fragment instance starts with only incomes selected.
 */
public class FinanceResultFragment extends Fragment {

    // properties
    private View view;
    /**
     * Time of the last accepted tap from elapsedRealtime, shared by every handler in this
     * fragment, so an accepted tap on one control also blocks a quick tap on another; 0 lets the
     * first tap through because time since boot is far beyond the thresholds used.
     */
    private long timeButtonClick = 0L;
    /**
     * Kept in a field so the OK button's listener can dismiss it; each month tap replaces it with
     * a newly built dialog.
     */
    private AlertDialog alertDialogMonthDetails;
    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesFinance;
    /**
     * Passed to the adapter and to Utils.getCurrency; the literal is only a fallback, because
     * onCreateView overwrites it from the finance preferences.
     */
    private String currency = "USD";
    /**
     * True until the first non-null user model arrives for the current view; the observer clears
     * it.
     */
    private boolean firstCall = true;
    /**
     * Category flags handed to both data sources; only incomes start selected, so the first list
     * shows incomes alone until the user turns on other categories.
     */
    private boolean incomes = true;
    private boolean tips = false;
    private boolean expenses = false;
    private boolean additionalIncomes = false;
    private boolean additionalExpenses = false;
    /**
     * This same field is passed to the adapter at construction and again through setFinanceMonths
     * after each rebuild; it mixes year header rows with month rows.
     */
    private List<FinanceMonth> financeMonths = new ArrayList<>();
    private FinanceMonthAdapter financeMonthAdapter;

    // master and shared models
    private SharedUser sharedUser;
    /**
     * Set from each non-null user model; getFinanceResult treats null as no data yet, and both
     * data paths use it to choose between migrated and SQLite sources.
     */
    private MasterModel mMasterModel;
    /**
     * These two supply the migrated month notes, incomes and expenses for MigratedHelper; they are
     * read only when the master model reports a migrated database.
     */
    private NotesModel mNotesModel;
    private FinanceModel mFinanceModel;

    // views
    private TextView textViewOptionIncomes;
    private TextView textViewOptionTips;
    private TextView textViewOptionExpenses;
    private TextView textViewOptionAdditionalIncomes;
    private TextView textViewOptionAdditionalExpenses;
    /**
     * Shows the signed sum of all rows for the categories currently selected.
     */
    private TextView textViewTotal;
    private RecyclerView recyclerViewMonths;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_finance_result, container, false);

        // init properties
        context = inflater.getContext();
        // Currency is read once each time the view is created, so a new value saved to these
        // preferences shows here only after the view is rebuilt.
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        firebaseFirestore = FirebaseFirestore.getInstance();
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        // view init
        textViewOptionIncomes = view.findViewById(R.id.textViewOptionIncomes);
        textViewOptionTips = view.findViewById(R.id.textViewOptionTips);
        textViewOptionExpenses = view.findViewById(R.id.textViewOptionExpenses);
        textViewOptionAdditionalIncomes = view.findViewById(R.id.textViewOptionAdditionalIncomes);
        textViewOptionAdditionalExpenses = view.findViewById(R.id.textViewOptionAdditionalExpenses);
        textViewTotal = view.findViewById(R.id.textViewTotal);
        recyclerViewMonths = view.findViewById(R.id.recyclerViewMonths);
        // Adapter receives the currency and the row list now; the list stays empty until
        // getFinanceResult runs after the user model arrives.
        recyclerViewMonths.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        financeMonthAdapter = new FinanceMonthAdapter(currency, financeMonths);
        recyclerViewMonths.setAdapter(financeMonthAdapter);

        // get shared user data
        firstCall = true;
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Observing with the view lifecycle owner removes this observer with the view, so a
        // rebuilt view registers its own without duplicates.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // Null emissions are ignored, leaving the previous model references untouched.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mFinanceModel = userModel.getFinanceModel();

                    // Only the first non-null emission triggers setOptions; later emissions
                    // refresh the model references, and the list reflects them at the next toggle
                    // tap.
                    if (firstCall) {
                        firstCall = false;
                        setOptions();
                    }
                }
            }
        });


        // event on click incomes option
        textViewOptionIncomes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps within 100 ms of the last accepted tap on any control, because the
                // timestamp is shared by all handlers.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Order matters: the flag is flipped first because both the repaint and
                // getFinanceResult read the flag fields.
                incomes = !incomes;
                setOptionIncomes();
                getFinanceResult();
            }
        });

        // event on click tips option
        textViewOptionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                tips = !tips;
                setOptionTips();
                getFinanceResult();
            }
        });

        // event on click expenses option
        textViewOptionExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                expenses = !expenses;
                setOptionExpenses();
                getFinanceResult();
            }
        });

        // event on click additional incomes option
        textViewOptionAdditionalIncomes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                additionalIncomes = !additionalIncomes;
                setOptionAdditionalIncomes();
                getFinanceResult();
            }
        });

        // event on click additional expenses option
        textViewOptionAdditionalExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                additionalExpenses = !additionalExpenses;
                setOptionAdditionalExpenses();
                getFinanceResult();
            }
        });

        // event on click finance month item
        financeMonthAdapter.setOnFinanceMonthClickListener(new FinanceMonthAdapter.OnFinanceMonthClickListener() {
            @Override
            public void onFinanceMonthClick(long startOfMonth, long endOfMonth) {
                // Uses the shared Utils threshold rather than the 100 ms the toggles use, against
                // the same shared timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // open finance month details alert dialog
                startAlertDialogMonthDetails(startOfMonth, endOfMonth);
            }
        });

        return view;
    }

    // set selected options in view (call this method from sharedUser)
    private void setOptions() {
        // Repaints every toggle from the current flags, so a rebuilt view matches the flags this
        // instance still holds, then aggregates once.
        setOptionIncomes();
        setOptionTips();
        setOptionExpenses();
        setOptionAdditionalIncomes();
        setOptionAdditionalExpenses();

        getFinanceResult();
    }

    // set option incomes option in view
    private void setOptionIncomes() {
        // Selected toggles get the on-primary text colour and a selected background; tips and
        // additional incomes reuse the incomes drawables, and additional expenses reuse the
        // expenses drawables.
        if (incomes) {
            textViewOptionIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }
    }

    // set option tips option in view
    private void setOptionTips() {
        if (tips) {
            textViewOptionTips.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionTips.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionTips.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionTips.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }
    }

    // set option expenses option in view
    private void setOptionExpenses() {
        if (expenses) {
            textViewOptionExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses_selected));
        } else {
            textViewOptionExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses));
        }
    }

    // set option additional incomes option in view
    private void setOptionAdditionalIncomes() {
        if (additionalIncomes) {
            textViewOptionAdditionalIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionAdditionalIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionAdditionalIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionAdditionalIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }
    }

    // set option additional expenses option in view
    private void setOptionAdditionalExpenses() {
        if (additionalExpenses) {
            textViewOptionAdditionalExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionAdditionalExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses_selected));
        } else {
            textViewOptionAdditionalExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionAdditionalExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses));
        }
    }

    // get finance result
    private void getFinanceResult() {
        // Leaves the list and total untouched until a user model has arrived, since the migrated
        // branch dereferences the notes and finance models.
        if (mMasterModel == null) return;
        FinanceResult financeResult;

        // Migrated data is aggregated in memory from the models stored by the observer; otherwise
        // the five flags go to the SQLite helper, which builds the result from the local database.
        if (mMasterModel.isDbMigrated()) {
            financeResult = MigratedHelper.getFinanceResult(
                    incomes,
                    tips,
                    expenses,
                    additionalIncomes,
                    additionalExpenses,

                    mNotesModel.getMonthNotesMigrated(),
                    mFinanceModel.getFinanceMigrated().getIncomes(),
                    mFinanceModel.getFinanceMigrated().getExpenses()
            );
        } else {
            financeResult = SQLiteHelper.getInstance(context).getFinanceResult(
                    incomes,
                    tips,
                    expenses,
                    additionalIncomes,
                    additionalExpenses
            );
        }

        // The adapter is cleared first; the two key lists below start empty on every call, so
        // grouping always begins afresh.
        financeMonthAdapter.clear();

        // Keys of rows created during this call, year strings for header rows and month-year
        // strings for month rows; duplicates are caught with linear contains calls.
        List<String> dateYears = new ArrayList<>();
        List<String> dateMonths = new ArrayList<>();

        // add incomes to finance months
        List<IncomeResult> incomeResults = financeResult.getIncomeResults();
        for (int i = 0; i < incomeResults.size(); i++) {
            String year = Utils.getYearStringFromTimestamp(incomeResults.get(i).getTimestamp());
            String dateMonth = Utils.getMonthYearFromTimestamp(incomeResults.get(i).getTimestamp());
            String month = Utils.getMonthNameFromTimestamp(incomeResults.get(i).getTimestamp(), false);

            if (!dateYears.contains(year)) {
                FinanceMonth financeMonth = new FinanceMonth();

                financeMonth.setYear(year);
                financeMonth.setMonthName("");
                financeMonth.setSum(0);
                // Header rows store the end of their year as start and 0 as end, so the descending
                // sort puts each header above its year's months, and for non-negative timestamps
                // the range test never matches a header, keeping its sum at 0.
                financeMonth.setStartOfMonth(Utils.getEndOfYearFromTimestamp(incomeResults.get(i).getTimestamp()));
                financeMonth.setEndOfMonth(0L);

                financeMonths.add(financeMonth);
                dateYears.add(year);

                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    // A new month row starts at this record's amount; the range test below treats
                    // the row's start as inclusive and its end as exclusive.
                    fMonth.setSum(incomeResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(incomeResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(incomeResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    // Scans every row, headers included, and adds the amount to each row whose
                    // range contains the timestamp.
                    for (int j = 0; j < financeMonths.size(); j++) {
                        // Example: incomes of 100 and 50 in the same month create that month's row
                        // at 100, then this branch raises it to 150.
                        if (incomeResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                incomeResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + incomeResults.get(i).getAmount());
                    }
                }
            } else {
                // The year already has a header row, so at most a month row is needed.
                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(incomeResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(incomeResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(incomeResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (incomeResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                incomeResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + incomeResults.get(i).getAmount());
                    }
                }
            }
        }

        // add tips to finance months
        List<TipsResult> tipsResults = financeResult.getTipsResults();
        // Tips take the same three paths as incomes and add into the same month rows, so a month
        // holding both shows their combined sum.
        for (int i = 0; i < tipsResults.size(); i++) {
            String year = Utils.getYearStringFromTimestamp(tipsResults.get(i).getTimestamp());
            String dateMonth = Utils.getMonthYearFromTimestamp(tipsResults.get(i).getTimestamp());
            String month = Utils.getMonthNameFromTimestamp(tipsResults.get(i).getTimestamp(), false);

            if (!dateYears.contains(year)) {
                FinanceMonth financeMonth = new FinanceMonth();

                financeMonth.setYear(year);
                financeMonth.setMonthName("");
                financeMonth.setSum(0);
                financeMonth.setStartOfMonth(Utils.getEndOfYearFromTimestamp(tipsResults.get(i).getTimestamp()));
                financeMonth.setEndOfMonth(0L);

                financeMonths.add(financeMonth);
                dateYears.add(year);

                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(tipsResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(tipsResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(tipsResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (tipsResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                tipsResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + tipsResults.get(i).getAmount());
                    }
                }
            } else {
                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(tipsResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(tipsResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(tipsResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (tipsResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                tipsResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + tipsResults.get(i).getAmount());
                    }
                }
            }
        }

        // add expenses to finance months
        List<ExpenseResult> expenseResults = financeResult.getExpenseResults();
        // Expenses take the same three paths but enter with a negative sign.
        for (int i = 0; i < expenseResults.size(); i++) {
            String year = Utils.getYearStringFromTimestamp(expenseResults.get(i).getTimestamp());
            String dateMonth = Utils.getMonthYearFromTimestamp(expenseResults.get(i).getTimestamp());
            String month = Utils.getMonthNameFromTimestamp(expenseResults.get(i).getTimestamp(), false);

            if (!dateYears.contains(year)) {
                FinanceMonth financeMonth = new FinanceMonth();

                financeMonth.setYear(year);
                financeMonth.setMonthName("");
                financeMonth.setSum(0);
                financeMonth.setStartOfMonth(Utils.getEndOfYearFromTimestamp(expenseResults.get(i).getTimestamp()));
                financeMonth.setEndOfMonth(0L);

                financeMonths.add(financeMonth);
                dateYears.add(year);

                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    // Negated, so a month with incomes of 150 and an expense of 30 ends at 120,
                    // and a month with only expenses shows a negative sum.
                    fMonth.setSum(-expenseResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(expenseResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(expenseResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        // Subtracts rather than adds, keeping expense amounts on the same signed
                        // scale as income amounts in a shared month row.
                        if (expenseResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                expenseResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() - expenseResults.get(i).getAmount());
                    }
                }
            } else {
                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(-expenseResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(expenseResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(expenseResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (expenseResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                expenseResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() - expenseResults.get(i).getAmount());
                    }
                }
            }
        }

        // add additional incomes to finance months
        List<AdditionalIncomeResult> additionalIncomeResults = financeResult.getAdditionalIncomeResults();
        // Additional incomes follow the income paths with a positive sign into the same month
        // rows.
        for (int i = 0; i < additionalIncomeResults.size(); i++) {
            String year = Utils.getYearStringFromTimestamp(additionalIncomeResults.get(i).getTimestamp());
            String dateMonth = Utils.getMonthYearFromTimestamp(additionalIncomeResults.get(i).getTimestamp());
            String month = Utils.getMonthNameFromTimestamp(additionalIncomeResults.get(i).getTimestamp(), false);

            if (!dateYears.contains(year)) {
                FinanceMonth financeMonth = new FinanceMonth();

                financeMonth.setYear(year);
                financeMonth.setMonthName("");
                financeMonth.setSum(0);
                financeMonth.setStartOfMonth(Utils.getEndOfYearFromTimestamp(additionalIncomeResults.get(i).getTimestamp()));
                financeMonth.setEndOfMonth(0L);

                financeMonths.add(financeMonth);
                dateYears.add(year);

                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(additionalIncomeResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalIncomeResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalIncomeResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (additionalIncomeResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                additionalIncomeResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + additionalIncomeResults.get(i).getAmount());
                    }
                }
            } else {
                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(additionalIncomeResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalIncomeResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalIncomeResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (additionalIncomeResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                additionalIncomeResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() + additionalIncomeResults.get(i).getAmount());
                    }
                }
            }
        }

        // add additional expenses to finance months
        List<AdditionalExpenseResult> additionalExpenseResults = financeResult.getAdditionalExpenseResults();
        // Additional expenses follow the expense paths, negated like ordinary expenses.
        for (int i = 0; i < additionalExpenseResults.size(); i++) {
            String year = Utils.getYearStringFromTimestamp(additionalExpenseResults.get(i).getTimestamp());
            String dateMonth = Utils.getMonthYearFromTimestamp(additionalExpenseResults.get(i).getTimestamp());
            String month = Utils.getMonthNameFromTimestamp(additionalExpenseResults.get(i).getTimestamp(), false);

            if (!dateYears.contains(year)) {
                FinanceMonth financeMonth = new FinanceMonth();

                financeMonth.setYear(year);
                financeMonth.setMonthName("");
                financeMonth.setSum(0);
                financeMonth.setStartOfMonth(Utils.getEndOfYearFromTimestamp(additionalExpenseResults.get(i).getTimestamp()));
                financeMonth.setEndOfMonth(0L);

                financeMonths.add(financeMonth);
                dateYears.add(year);

                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(-additionalExpenseResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalExpenseResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalExpenseResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (additionalExpenseResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                additionalExpenseResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() - additionalExpenseResults.get(i).getAmount());
                    }
                }
            } else {
                if (!dateMonths.contains(dateMonth)) {
                    FinanceMonth fMonth = new FinanceMonth();

                    fMonth.setYear("");
                    fMonth.setMonthName(month);
                    fMonth.setSum(-additionalExpenseResults.get(i).getAmount());
                    fMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalExpenseResults.get(i).getTimestamp()));
                    fMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalExpenseResults.get(i).getTimestamp()));

                    financeMonths.add(fMonth);
                    dateMonths.add(dateMonth);
                } else {
                    for (int j = 0; j < financeMonths.size(); j++) {
                        if (additionalExpenseResults.get(i).getTimestamp() >= financeMonths.get(j).getStartOfMonth() &&
                                additionalExpenseResults.get(i).getTimestamp() < financeMonths.get(j).getEndOfMonth())
                            financeMonths.get(j).setSum(financeMonths.get(j).getSum() - additionalExpenseResults.get(i).getAmount());
                    }
                }
            }
        }

        // sort finance months from large to small
        financeMonths.sort(new Comparator<FinanceMonth>() {
            @Override
            public int compare(FinanceMonth o1, FinanceMonth o2) {
                return Long.compare(o2.getStartOfMonth(), o1.getStartOfMonth());
            }
        });

        // The adapter gets the list after sorting, so its positions follow the sorted order.
        financeMonthAdapter.setFinanceMonths(financeMonths);

        // get sum total
        int sum = 0;
        // Header rows add 0, so the total is the signed sum of month rows; a month at 120 and
        // another at -40 give 80.
        for (int i = 0; i < financeMonths.size(); i++) sum += financeMonths.get(i).getSum();

        // set value sum total in view
        String total = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(sum);
        textViewTotal.setText(total);
    }

    // open finance month details alert dialog
    private void startAlertDialogMonthDetails(long start, long end) {
        // Built anew on every month tap from its own layout; the local view shadows the fragment's
        // view field, so lookups below search only the dialog layout.
        AlertDialog.Builder builderFilterNotes = new AlertDialog.Builder(context);
        LayoutInflater inflaterFilterNotes = getLayoutInflater();
        View view = inflaterFilterNotes.inflate(R.layout.dialog_finance_month_details, null);

        TextView textViewMonthYear = view.findViewById(R.id.textViewMonthYear);
        TextView textViewTotalNotes = view.findViewById(R.id.textViewTotalNotes);
        TextView textViewTotalAppointments = view.findViewById(R.id.textViewTotalAppointments);
        TextView textViewTotalEmptySeats = view.findViewById(R.id.textViewTotalEmptySeats);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView textViewWorkLoad = view.findViewById(R.id.textViewWorkLoad);
        TextView textViewAverageCheck = view.findViewById(R.id.textViewAverageCheck);
        TextView textViewAverageTips = view.findViewById(R.id.textViewAverageTips);
        TextView textViewIncomesMonth = view.findViewById(R.id.textViewIncomesFromNotes);
        TextView textViewTipsMonth = view.findViewById(R.id.textViewTips);
        TextView textViewExpensesMonth = view.findViewById(R.id.textViewExpenses);
        TextView textViewAdditionalIncomesMonth = view.findViewById(R.id.textViewAdditionalIncomes);
        TextView textViewAdditionalExpensesMonth = view.findViewById(R.id.textViewAdditionalExpenses);
        TextView textViewTotalMonth = view.findViewById(R.id.textViewTotal);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // The label comes from the range start; only its first character is upper-cased and the
        // rest lower-cased, and labels of length 0 or 1 are left as returned.
        String monthYear = Utils.getMonthYearFromTimestamp(start);
        if (monthYear.length() > 1) {
            monthYear = monthYear.substring(0, 1).toUpperCase() +
                    monthYear.substring(1).toLowerCase();
        }
        textViewMonthYear.setText(monthYear);

        FinanceMonthDetails details;

        // mMasterModel is read without a null check; rows reach the list only through
        // getFinanceResult, which returns early while it is null.
        if (mMasterModel.isDbMigrated()) {
            details = MigratedHelper.getFinanceMonthDetails(
                    start,
                    end,
                    mNotesModel.getMonthNotesMigrated(),
                    mFinanceModel.getFinanceMigrated().getIncomes(),
                    mFinanceModel.getFinanceMigrated().getExpenses()
            );
        } else {
            // Neither source receives the toggle flags, so the dialog always reports all five
            // categories for the month whatever is selected in the list.
            details = SQLiteHelper.getInstance(context).getFinanceMonthDetails(start, end);
        }

        // set values in view
        textViewTotalNotes.setText(String.valueOf(details.getAppointments() + details.getEmptySeats()));
        textViewTotalAppointments.setText(String.valueOf(details.getAppointments()));
        textViewTotalEmptySeats.setText(String.valueOf(details.getEmptySeats()));
        progressBar.setMax(details.getAppointments() + details.getEmptySeats());
        progressBar.setProgress(details.getAppointments());
        int sumWorkLoad = details.getAppointments() + details.getEmptySeats();
        // With no notes the divisor becomes 1 so the load shows 0 %; integer division truncates,
        // so 2 appointments and 1 empty seat give 200 / 3 = 66 %.
        if (sumWorkLoad == 0) sumWorkLoad = 1;
        textViewWorkLoad.setText((details.getAppointments() * 100 / sumWorkLoad) + " %");
        // Every money figure is written as the currency label, a space and the value grouped by
        // Utils.getThousandFormat.
        textViewAverageCheck.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getAverageIncome()));
        textViewAverageTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getAverageTips()));
        textViewIncomesMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getIncomes()));
        textViewTipsMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getTips()));
        textViewExpensesMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getExpenses()));
        textViewAdditionalIncomesMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getAdditionalIncomes()));
        textViewAdditionalExpensesMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(details.getAdditionalExpenses()));
        // The month balance uses the same signs as the list: incomes 500, tips 50, expenses 100,
        // additional incomes 20 and additional expenses 10 give 460.
        int total = (details.getIncomes() + details.getTips() - details.getExpenses()) + (details.getAdditionalIncomes() - details.getAdditionalExpenses());
        textViewTotalMonth.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(total));

        builderFilterNotes.setView(view);
        alertDialogMonthDetails = builderFilterNotes.create();
        // The transparent window background lets the layout's own background show; requireNonNull
        // throws if the created dialog has no window.
        Objects.requireNonNull(alertDialogMonthDetails.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMonthDetails.show();

        // event on click button ok in alert dialog
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses 200 ms against the same shared timestamp, so an OK tap within 200 ms of the
                // row tap that opened the dialog is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMonthDetails.dismiss();
            }
        });
    }

}
