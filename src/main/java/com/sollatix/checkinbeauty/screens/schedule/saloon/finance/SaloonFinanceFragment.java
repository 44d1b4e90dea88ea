/*
 * Shows salon-wide finance by year and month for the masters selected in a horizontal chip row,
 * filtered by five toggles: incomes, tips, expenses, additional incomes and additional expenses.
 * Masters and cached data come from two activity-scoped view models. The first non-null user
 * update builds the chips and calls getFinanceResult. That call fetches from Firestore only the
 * notes and finance documents of masters not yet cached, writes them back into the shared entity
 * model and adds the reads to a stored counter. setFinance then asks MigratedHelper for the
 * filtered results and folds them into year header rows and month rows with signed sums, newest
 * first, plus a grand total. Tapping a month opens a details dialog, and every tap handler shares
 * one timestamp to drop repeated taps.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon.finance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.FinanceMaster;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterFinance;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.models.AdditionalExpenseResult;
import com.sollatix.checkinbeauty.models.AdditionalIncomeResult;
import com.sollatix.checkinbeauty.models.ExpenseResult;
import com.sollatix.checkinbeauty.models.FinanceMonth;
import com.sollatix.checkinbeauty.models.FinanceMonthDetails;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.IncomeResult;
import com.sollatix.checkinbeauty.models.TipsResult;
import com.sollatix.checkinbeauty.screens.finance.result.FinanceMonthAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * All state lives in fields of the fragment rather than of its view, so toggles, chips and month
 * rows outlive a view rebuilt from the back stack.
 */
public class SaloonFinanceFragment extends Fragment {

    /**
     * Taken from the inflater in onCreateView and used afterwards for colors, drawables, strings,
     * toasts and the dialog builder, so every method below depends on onCreateView having run
     * first.
     */
    private Context context;
    /**
     * Holds the chosen currency code under "sp_finance_currency"; this fragment only reads it,
     * once per view creation.
     */
    private SharedPreferences sharedPreferencesFinance;
    /**
     * Holds the running read counter "sp_master_last_stat_reads", which each successful Firestore
     * load in getFinanceResult increases.
     */
    private SharedPreferences sharedPreferencesMaster;

    /**
     * Model references copied from each non-null UserModel update; mSaloonMastersModel supplies
     * the list of masters that drives the chip row, the queries and every name lookup.
     */
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private FinanceModel mFinanceModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    /**
     * Cache of notes and finance already loaded per master, taken from the shared entity view
     * model. getFinanceResult compares its list sizes with the master count to decide what still
     * has to be fetched, then writes the extended lists back into it.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    private FirebaseFirestore firebaseFirestore;

    private LinearLayoutCompat linearLayoutCompatNotesFinance;
    private LinearLayoutCompat linearLayoutCompatAdditionalFinance;
    private TextView textViewOptionIncomes;
    private TextView textViewOptionTips;
    private TextView textViewOptionExpenses;
    private TextView textViewOptionAdditionalIncomes;
    private TextView textViewOptionAdditionalExpenses;
    private TextView textViewTotal;

    private RecyclerView recyclerViewMasters;
    private RecyclerView recyclerViewMonths;

    private RelativeLayout relativeLayoutTotalMonthResult;
    private ProgressBar progressBar;
    /**
     * Created anew by each showLoading call; hideLoading cancels whatever it still has pending, so
     * a delayed show cannot fire after the load has finished.
     */
    private Handler handlerProgressBar;

    private View view;
    private SharedUser sharedUser;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    /**
     * The chip adapter is handed the same financeMasters list again after every selection change
     * or rebuild.
     */
    private FinanceMasterAdapter financeMasterAdapter;
    /**
     * Built with financeMonths and the currency, and handed financeMonths again through
     * setFinanceMonths after each rebuild in setFinance.
     */
    private FinanceMonthAdapter financeMonthAdapter;

    /**
     * Kept as a field so the OK button listener, attached after the dialog is shown, can dismiss
     * it; each month tap replaces it with a new dialog.
     */
    private AlertDialog alertDialogMonthDetails;

    /**
     * Per-load read count: set to 1 before a query, then raised by the number of returned
     * documents and added to the stored counter. A notes query returning 4 documents adds 5.
     */
    private int reads = 0;
    private int writes = 0;

    /**
     * Shared by every tap handler here, so an accepted tap on any control blocks taps on all
     * controls for the window each handler checks. That window is 100 ms for chips and toggles,
     * Utils.TIME_BUTTON_CLICK_PREVENT for months and 200 ms for the dialog button.
     */
    private long timeButtonClick = 0;
    /**
     * Fallback only; onCreateView replaces it with the stored preference before the month adapter
     * is built, and it prefixes every amount through Utils.getCurrency.
     */
    private String currency = "USD";
    /**
     * The five category toggles passed to MigratedHelper.getSaloonFinanceResult. Only incomes
     * starts on, so the first list shows incomes alone.
     */
    private boolean incomes = true;
    private boolean tips = false;
    private boolean expenses = false;
    private boolean additionalIncomes = false;
    private boolean additionalExpenses = false;
    /**
     * True until the first non-null user update. After that, user updates only refresh the model
     * references, and a recreated view restores its look from these fields instead of rebuilding
     * the chips.
     */
    private boolean firstCall = true;

    /**
     * Chip list sorted by name. Its selected flags are the master filter MigratedHelper applies,
     * both for the month list and for the details dialog.
     */
    private List<FinanceMaster> financeMasters = new ArrayList<>();
    /**
     * Rows shown by the month adapter. Year header rows have the year text set, an empty month
     * name and a sum of 0, and they are mixed with month rows carrying signed sums.
     */
    private List<FinanceMonth> financeMonths = new ArrayList<>();



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wires views, adapters, observers and listeners in this order. The adapters must exist
        // before the observers are registered because setOptions, run on the first user update,
        // feeds both adapters.
        view = inflater.inflate(R.layout.fragment_saloon_finance, container, false);

        context = inflater.getContext();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        // Read before the month adapter is constructed, because the adapter receives the currency
        // at construction.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        firebaseFirestore = FirebaseFirestore.getInstance();

        linearLayoutCompatNotesFinance = view.findViewById(R.id.linearLayoutCompatNotesFinance);
        linearLayoutCompatAdditionalFinance = view.findViewById(R.id.linearLayoutCompatAdditionalFinance);

        textViewOptionIncomes = view.findViewById(R.id.textViewOptionIncomes);
        textViewOptionTips = view.findViewById(R.id.textViewOptionTips);
        textViewOptionExpenses = view.findViewById(R.id.textViewOptionExpenses);
        textViewOptionAdditionalIncomes = view.findViewById(R.id.textViewOptionAdditionalIncomes);
        textViewOptionAdditionalExpenses = view.findViewById(R.id.textViewOptionAdditionalExpenses);

        textViewTotal = view.findViewById(R.id.textViewTotal);

        recyclerViewMasters = view.findViewById(R.id.recyclerViewMasters);
        recyclerViewMonths = view.findViewById(R.id.recyclerViewMonths);

        relativeLayoutTotalMonthResult = view.findViewById(R.id.relativeLayoutTotalMonthResult);
        progressBar = view.findViewById(R.id.progressBar);

        // Masters scroll horizontally as a chip row, and months list vertically below it.
        recyclerViewMasters.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        financeMasterAdapter = new FinanceMasterAdapter();
        recyclerViewMasters.setAdapter(financeMasterAdapter);

        recyclerViewMonths.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter holds financeMonths, the same list setFinance fills, and reports taps with
        // that row's month bounds.
        financeMonthAdapter = new FinanceMonthAdapter(currency,financeMonths);
        recyclerViewMonths.setAdapter(financeMonthAdapter);



        // init Shared Saloon Masters Entity
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);

        // Keeps the latest entity cache, and null updates are ignored so the previous cache stays
        // in use. getFinanceResult and setFinance both read this field, so it must hold a model
        // before the first user update triggers them.
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {

                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }

            }
        });



        // init Shared User
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);

        // Every non-null user update refreshes the five model references. Only the first one
        // builds the chips and starts loading; later updates change what following queries and
        // name lookups see, without redrawing.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {

                if (userModel != null) {

                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mFinanceModel = userModel.getFinanceModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();

                    // Cleared before setOptions so a second update arriving later cannot rebuild
                    // the chips and reset the user's selection.
                    if (firstCall) {

                        firstCall = false;

                        setOptions();

                    }
                }

            }
        });



        // The adapter reports a master id and a flag, and the matching chip's selection becomes
        // the inverse of that flag. The chips are then redrawn and the month list rebuilt from
        // data already in memory, with no new query.
        financeMasterAdapter.setOnFinanceMasterClickListener(new FinanceMasterAdapter.OnFinanceMasterClickListener() {
            @Override
            public void onFinanceMasterClick(boolean isClick, String masterId) {

                // Drops a tap arriving less than 100 ms after the last accepted tap on any
                // control, and records the time of each accepted one.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Walks the whole list rather than stopping at the first hit, so every chip with
                // that id flips.
                for (int index = 0; index < financeMasters.size(); index++) {
                    if (financeMasters.get(index).getId().equals(masterId)) {
                        financeMasters.get(index).setSelected(!isClick);
                    }
                }

                financeMasterAdapter.setFinanceMasters(financeMasters);
                // Selecting a master whose data is not cached adds nothing here, because only
                // getFinanceResult fetches and this path never calls it.
                setFinance();

            }
        });



        // Each toggle flips its flag, repaints its own chip and rebuilds the month list for the
        // new combination of flags.
        textViewOptionIncomes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                incomes = !incomes;
                setOptionIncomes();
                setFinance();

            }
        });



        // Tips follow the incomes steps; when on, they add to the month sums.
        textViewOptionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                tips = !tips;
                setOptionTips();
                setFinance();

            }
        });



        // When on, expenses subtract from the month sums, so a month can turn negative.
        textViewOptionExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                expenses = !expenses;
                setOptionExpenses();
                setFinance();

            }
        });



        // Additional incomes add to the month sums like incomes.
        textViewOptionAdditionalIncomes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                additionalIncomes = !additionalIncomes;
                setOptionAdditionalIncomes();
                setFinance();

            }
        });



        // Additional expenses subtract from the month sums like expenses.
        textViewOptionAdditionalExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                additionalExpenses = !additionalExpenses;
                setOptionAdditionalExpenses();
                setFinance();

            }
        });


        financeMonthAdapter.setOnFinanceMonthClickListener(new FinanceMonthAdapter.OnFinanceMonthClickListener() {
            @Override
            public void onFinanceMonthClick(long startOfMonth, long endOfMonth) {

                // Uses the shared project delay rather than 100 ms, since each accepted tap
                // creates and shows a new dialog.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The adapter passes the bounds of the tapped row, and the dialog recomputes that
                // month's figures instead of reusing the row's sum.
                startAlertDialogMonthDetails(startOfMonth, endOfMonth);

            }
        });


        // A view recreated from the back stack gets the current toggles, chips and totals again.
        if (!firstCall) {
            financeMasterAdapter.setFinanceMasters(financeMasters);
            setOptionIncomes();
            setOptionTips();
            setOptionExpenses();
            setOptionAdditionalIncomes();
            setOptionAdditionalExpenses();
            // getFinanceResult queries only for masters still missing from the cache, so after a
            // completed load a recreated view just redraws.
            getFinanceResult();
        }

        return view;

    }



    /**
     * First-run setup in a fixed order. The chips must exist before getFinanceResult, because
     * setFinance reads the selected flags in financeMasters; the five paint calls only style the
     * toggles.
     */
    private void setOptions() {

        setMasters();
        setOptionIncomes();
        setOptionTips();
        setOptionExpenses();
        setOptionAdditionalIncomes();
        setOptionAdditionalExpenses();
        getFinanceResult();

    }



    /**
     * Rebuilds the chip list from the salon masters with every chip unselected, sorts it by name
     * ignoring case and selects the first chip. With masters "bob", "Anna" and "carl" the order
     * becomes Anna, bob, carl, and only Anna starts selected.
     */
    private void setMasters() {

        // Cleared first so a repeated call does not append a second copy of every master.
        financeMasters.clear();

        for (int index = 0; index < mSaloonMastersModel.getSaloonMasters().size(); index++) {

            FinanceMaster financeMaster = new FinanceMaster(
                    mSaloonMastersModel.getSaloonMasters().get(index).getId(),
                    mSaloonMastersModel.getSaloonMasters().get(index).getName(),
                    mSaloonMastersModel.getSaloonMasters().get(index).getSpeciality(),
                    mSaloonMastersModel.getSaloonMasters().get(index).getThumbnailToken(),
                    false);

            financeMasters.add(financeMaster);

        }

        // compareToIgnoreCase treats "anna" and "Anna" as equal, and List.sort is stable, so such
        // names keep the order of the salon list.
        financeMasters.sort(new Comparator<FinanceMaster>() {
            @Override
            public int compare(FinanceMaster o1, FinanceMaster o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // An empty master list leaves no chip, nothing selected and therefore nothing for the
        // helper to sum.
        if (financeMasters.size() > 0) financeMasters.get(0).setSelected(true);

        financeMasterAdapter.setFinanceMasters(financeMasters);

    }



    /**
     * Paints the incomes toggle. The on state uses the on-primary text color with the selected
     * incomes background, and the off state the bottom-menu text color with the plain background.
     * Only the look changes; the click handler flips the flag.
     */
    private void setOptionIncomes() {

        if (incomes) {
            textViewOptionIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }

    }



    /**
     * Tips reuse the incomes backgrounds, so the two income-like toggles look alike.
     */
    private void setOptionTips() {

        if (tips) {
            textViewOptionTips.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionTips.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionTips.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionTips.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }

    }



    /**
     * Expense toggles use the expenses backgrounds, which sets them apart from the income-like
     * ones.
     */
    private void setOptionExpenses() {
        if (expenses) {
            textViewOptionExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses_selected));
        } else {
            textViewOptionExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses));
        }

    }



    /**
     * Same incomes backgrounds as the incomes and tips toggles.
     */
    private void setOptionAdditionalIncomes() {

        if (additionalIncomes) {
            textViewOptionAdditionalIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionAdditionalIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes_selected));
        } else {
            textViewOptionAdditionalIncomes.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionAdditionalIncomes.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_incomes));
        }

    }



    /**
     * Same expenses backgrounds as the expenses toggle.
     */
    private void setOptionAdditionalExpenses() {

        if (additionalExpenses) {
            textViewOptionAdditionalExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_on_primary));
            textViewOptionAdditionalExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses_selected));
        } else {
            textViewOptionAdditionalExpenses.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
            textViewOptionAdditionalExpenses.setBackground(ContextCompat.getDrawable(context, R.drawable.background_container_item_expenses));
        }

    }



    /**
     * Fills the entity cache before drawing, in one of three cases chosen by list sizes. With
     * fewer notes entries than masters, notes are fetched first, then finance if needed. With
     * enough notes but fewer finance entries, only finance is fetched. Otherwise setFinance runs
     * at once with no query. With 3 masters, 3 notes entries and 2 finance entries, only the
     * second case runs.
     */
    private void getFinanceResult() {

        // check if all masters have notes
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {

            // Starts the delayed progress bar; each exit of the callbacks below calls hideLoading.
            showLoading();

            List<String> masterIds = new ArrayList<>();

            // Collects the ids of masters with no notes entry, matched by masterId, so a master
            // already cached is not queried again.
            for (int indexMasters = 0; indexMasters < mSaloonMastersModel.getSaloonMasters().size(); indexMasters++) {

                boolean haveNotes = false;

                for (int indexNotes = 0; indexNotes < mSaloonMastersEntityModel.getMonthNotes().size(); indexNotes++) {

                    if (mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(indexNotes).getMasterId())) {
                        haveNotes = true;
                    }

                }

                if (!haveNotes) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId());

            }

            // Starts at 1 for the query itself; one per document is added once the result arrives.
            reads = 1;

            // load notes

            Query queryRecordChange = firebaseFirestore.collectionGroup("notes")
                    .whereIn("masterId", masterIds);

            // Runs asynchronously, and the month list keeps its current rows until the callback
            // calls setFinance or reports an error.
            queryRecordChange.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    // A failure or a null result ends the same way: hide the loader, log the
                    // exception message if there is one and show a toast. The cache is left
                    // unchanged, so the next call queries again.
                    if (task.isSuccessful()) {

                        // An empty result is stored like any other, each queried master getting
                        // an empty notes list, and finance is then loaded.
                        if(task.getResult() != null) {

                            List<SaloonMasterNotes> addNotes = new ArrayList<>();
                            List<MonthNotesMigrated> addMonthNotes = new ArrayList<>();

                            int readNotes = 0;

                            // readNotes counts every returned document, including those dropped by
                            // the check below, so the stored counter reflects documents fetched,
                            // not documents kept.
                            for (QueryDocumentSnapshot queryDocumentSnapshot: task.getResult()) {

                                MonthNotesMigrated monthNoteMigrated = queryDocumentSnapshot.toObject(MonthNotesMigrated.class);

                                // A document without masterId or notes is left out, but its master
                                // still gets an entry below.
                                if (monthNoteMigrated.getMasterId() != null && monthNoteMigrated.getNotes() != null) {
                                    addMonthNotes.add(monthNoteMigrated);
                                }

                                readNotes++;

                            }

                            // Builds one SaloonMasterNotes per queried id, holding that master's
                            // name from the salon list and every kept document whose masterId
                            // matches.
                            for (int indexMasters = 0; indexMasters < masterIds.size(); indexMasters++) {

                                String masterName = "";

                                // Linear scan over all masters; if no id matches, the name stays
                                // the empty string.
                                for (int indexSaloonMasters = 0; indexSaloonMasters < mSaloonMastersModel.getSaloonMasters().size(); indexSaloonMasters++) {

                                    if (mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getId().equals(masterIds.get(indexMasters))) {
                                        masterName = mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getName();
                                    }

                                }

                                // Every queried master gets an entry, with an empty notes list if
                                // none of its documents came back. It then counts as covered and
                                // is not queried again, also when the overall result was empty.
                                List<MonthNotesMigrated> addMonthNotesInside = new ArrayList<>();

                                for (int indexMonthNotes = 0; indexMonthNotes < addMonthNotes.size(); indexMonthNotes++) {

                                    if (addMonthNotes.get(indexMonthNotes).getMasterId().equals(masterIds.get(indexMasters))) {
                                        addMonthNotesInside.add(addMonthNotes.get(indexMonthNotes));
                                    }

                                }

                                addNotes.add(new SaloonMasterNotes(masterIds.get(indexMasters), masterName, addMonthNotesInside));

                            }

                            // The cached list is extended in place with the new entries and set
                            // back, then published through the activity-scoped view model so other
                            // screens and the next call here see the enlarged cache.
                            List<SaloonMasterNotes> saloonMasterNotes = mSaloonMastersEntityModel.getMonthNotes();
                            saloonMasterNotes.addAll(addNotes);

                            mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotes);

                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);



                            // Example: 6 returned documents give reads 1 + 6 = 7, which is added
                            // to the stored counter.
                            reads = reads + readNotes;

                            // Read-modify-write with apply(); the counter only grows, by the reads
                            // of this load.
                            int readsMasterLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                            sharedPreferencesMaster.edit()
                                    .putInt("sp_master_last_stat_reads", readsMasterLastStat + reads)
                                    .apply();



                            // Once notes are stored, finance is checked the same way as in the
                            // else-if branch below and fetched for masters still missing it, so
                            // the two loads run one after the other inside this callback.
                            if (mSaloonMastersEntityModel.getFinance().size() < mSaloonMastersModel.getSaloonMasters().size()) {

                                List<String> masterIdsFinance = new ArrayList<>();

                                for (int indexMasters = 0; indexMasters < mSaloonMastersModel.getSaloonMasters().size(); indexMasters++) {

                                    boolean haveFinance = false;

                                    for (int indexFinance = 0; indexFinance < mSaloonMastersEntityModel.getFinance().size(); indexFinance++) {

                                        if (mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId().equals(mSaloonMastersEntityModel.getFinance().get(indexFinance).getMasterId())) {
                                            haveFinance = true;
                                        }

                                    }

                                    if (!haveFinance) masterIdsFinance.add(mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId());

                                }

                                // A one-element list for whereIn on "type" selects only documents
                                // typed "finance" from the "database" collection group.
                                List<String> typesFinance = new ArrayList<>();
                                typesFinance.add("finance");

                                // Reset to 1 because the notes reads were already added to the
                                // counter above, and this load is counted separately.
                                reads = 1;

                                // load finance

                                Query queryMasterFinance = firebaseFirestore.collectionGroup("database")
                                        .whereIn("masterId", masterIdsFinance)
                                        .whereIn("type", typesFinance);

                                // Handles the result exactly like the finance callback in the
                                // else-if branch; it only runs later, after the notes step.
                                queryMasterFinance.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                        if (task.isSuccessful()) {

                                            // An empty finance result is stored like any other,
                                            // each queried master getting an entry.
                                            if(task.getResult() != null) {

                                                List<SaloonMasterFinance> masterFinance = new ArrayList<>();

                                                int readFinance = 0;

                                                for (QueryDocumentSnapshot queryDocumentSnapshot: task.getResult()) {

                                                    FinanceMigrated financeMigrated = queryDocumentSnapshot.toObject(FinanceMigrated.class);

                                                    // Documents without masterId are skipped, but
                                                    // readFinance still counts them.
                                                    if (financeMigrated.getMasterId() != null) {

                                                        String masterName = "";

                                                        for (int indexSaloonMasters = 0; indexSaloonMasters < mSaloonMastersModel.getSaloonMasters().size(); indexSaloonMasters++) {

                                                            if (mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getId().equals(financeMigrated.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getName();
                                                            }

                                                        }

                                                        // The cache entry combines the document's four lists
                                                        // with the master name looked up in the salon list,
                                                        // or the empty string if none matches.
                                                        masterFinance.add(new SaloonMasterFinance(
                                                                financeMigrated.getMasterId(),
                                                                masterName,
                                                                financeMigrated.getIncomes(),
                                                                financeMigrated.getExpenses(),
                                                                financeMigrated.getIncomeCategories(),
                                                                financeMigrated.getExpenseCategories()));

                                                    }

                                                    readFinance++;

                                                }

                                                // Adds empty entries for queried masters that
                                                // returned nothing. This brings the finance list
                                                // size up to the master count, so these masters are
                                                // not queried again.
                                                addMastersWithoutFinance(masterIdsFinance, masterFinance);

                                                List<SaloonMasterFinance> saloonMasterFinance = mSaloonMastersEntityModel.getFinance();
                                                saloonMasterFinance.addAll(masterFinance);

                                                mSaloonMastersEntityModel.setFinance(saloonMasterFinance);

                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);



                                                reads = reads + readFinance;

                                                int readsMasterLastStard = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                                sharedPreferencesMaster.edit()
                                                        .putInt("sp_master_last_stat_reads", readsMasterLastStard + reads)
                                                        .apply();



                                                // The loader is hidden before the month list is
                                                // rebuilt from the now complete cache.
                                                hideLoading();

                                                setFinance();

                                            } else {

                                                hideLoading();

                                                // A missing result carries no exception, so for that
                                                // case only the toast reports it.
                                                if (task.getException() != null) {
                                                    Log.d("FS", "load finance error: " + task.getException().getMessage());
                                                }

                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                                            }

                                        } else {

                                            hideLoading();

                                            if (task.getException() != null) {
                                                Log.d("FS", "load finance error: " + task.getException().getMessage());
                                            }

                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                });

                            } else {

                                // Notes were loaded and every master already has finance, so the
                                // list is drawn straight away.
                                hideLoading();

                                setFinance();

                            }

                        } else {

                            hideLoading();

                            if (task.getException() != null) {
                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                            }

                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                        }

                    } else {

                        hideLoading();

                        if (task.getException() != null) {
                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                        }

                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                    }

                }
            });

        } else if (mSaloonMastersEntityModel.getFinance().size() < mSaloonMastersModel.getSaloonMasters().size()) {

            // Notes are complete here, and only finance is missing for some masters.
            showLoading();

            // load master finance

            List<String> masterIdsFinance = new ArrayList<>();

            // Same missing-id collection as in the notes callback, matched by masterId.
            for (int indexMasters = 0; indexMasters < mSaloonMastersModel.getSaloonMasters().size(); indexMasters++) {

                boolean haveFinance = false;

                for (int indexFinance = 0; indexFinance < mSaloonMastersEntityModel.getFinance().size(); indexFinance++) {

                    if (mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId().equals(mSaloonMastersEntityModel.getFinance().get(indexFinance).getMasterId())) {
                        haveFinance = true;
                    }

                }

                if (!haveFinance) masterIdsFinance.add(mSaloonMastersModel.getSaloonMasters().get(indexMasters).getId());

            }

            List<String> typesFinance = new ArrayList<>();
            typesFinance.add("finance");

            // Reads for this load start at 1 and are raised below by the document count.
            reads = 1;

            // load finance

            Query queryMasterFinance = firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIdsFinance)
                    .whereIn("type", typesFinance);

            queryMasterFinance.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    if (task.isSuccessful()) {

                        // Handles a null result like a failure, while an empty one is stored like
                        // any other, as in the nested finance callback.
                        if(task.getResult() != null) {

                            List<SaloonMasterFinance> masterFinance = new ArrayList<>();

                            int readFinance = 0;

                            for (QueryDocumentSnapshot queryDocumentSnapshot: task.getResult()) {

                                FinanceMigrated financeMigrated = queryDocumentSnapshot.toObject(FinanceMigrated.class);

                                if (financeMigrated.getMasterId() != null) {

                                    String masterName = "";

                                    for (int indexSaloonMasters = 0; indexSaloonMasters < mSaloonMastersModel.getSaloonMasters().size(); indexSaloonMasters++) {

                                        if (mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getId().equals(financeMigrated.getMasterId())) {
                                            masterName = mSaloonMastersModel.getSaloonMasters().get(indexSaloonMasters).getName();
                                        }

                                    }

                                    masterFinance.add(new SaloonMasterFinance(
                                            financeMigrated.getMasterId(),
                                            masterName,
                                            financeMigrated.getIncomes(),
                                            financeMigrated.getExpenses(),
                                            financeMigrated.getIncomeCategories(),
                                            financeMigrated.getExpenseCategories()));

                                }

                                readFinance++;

                            }

                            // Without this step, a master whose query returned nothing would keep
                            // the finance list below the master count and be queried on every
                            // call.
                            addMastersWithoutFinance(masterIdsFinance, masterFinance);

                            List<SaloonMasterFinance> saloonMasterFinance = mSaloonMastersEntityModel.getFinance();
                            saloonMasterFinance.addAll(masterFinance);

                            mSaloonMastersEntityModel.setFinance(saloonMasterFinance);

                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);



                            reads = reads + readFinance;

                            int readsMasterLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                            sharedPreferencesMaster.edit()
                                    .putInt("sp_master_last_stat_reads", readsMasterLastStat + reads)
                                    .apply();



                            hideLoading();

                            setFinance();


                        } else {

                            hideLoading();

                            if (task.getException() != null) {
                                Log.d("FS", "load finance error: " + task.getException().getMessage());
                            }

                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                        }

                    } else {

                        hideLoading();

                        if (task.getException() != null) {
                            Log.d("FS", "load finance error: " + task.getException().getMessage());
                        }

                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                    }

                }
            });

        } else {

            // Everything is cached, so the month list is built with no query and no loader.
            setFinance();

        }

    }



    /**
     * Every queried master without a finance document gets an entry with empty lists. It then
     * counts as covered and is not queried again.
     */
    private void addMastersWithoutFinance(List<String> masterIdsFinance, List<SaloonMasterFinance> masterFinance) {
        // For each salon master, haveFinance starts true when the master was not queried, so only
        // queried masters can be added; a returned entry with its id also sets it. With [a, b]
        // queried, a document for a only and c not queried, only b gets an empty entry.
        for (SaloonMaster saloonMaster : mSaloonMastersModel.getSaloonMasters()) {
            boolean haveFinance = !masterIdsFinance.contains(saloonMaster.getId());
            for (SaloonMasterFinance finance : masterFinance) {
                if (finance.getMasterId().equals(saloonMaster.getId())) haveFinance = true;
            }
            // The entry carries the master's name and four new empty lists, so it adds nothing to
            // any sum.
            if (!haveFinance) masterFinance.add(new SaloonMasterFinance(saloonMaster.getId(), saloonMaster.getName(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        }
    }

    /**
     * Turns the filtered results into month rows and the total, from in-memory data only. Each of
     * the five result lists is walked with the same grouping steps: incomes, tips and additional
     * incomes add their amounts, and the two expense lists subtract theirs. The rows are then
     * sorted newest first, handed to the adapter and summed into the total line.
     */
    private void setFinance() {

        // MigratedHelper receives the five toggles and the chip list, so it applies both the
        // category filter and the master filter.
        FinanceResult saloonFinanceResult = MigratedHelper.getSaloonFinanceResult(
                incomes,
                tips,
                expenses,
                additionalIncomes,
                additionalExpenses,
                financeMasters,
                mSaloonMastersEntityModel);

        financeMonthAdapter.clear();

        // Keys already seen in this rebuild: year strings for header rows and month-year strings
        // for month rows. Both lists are local, so each rebuild starts with no key known.
        List<String> listMonths = new ArrayList<>();
        List<String> listYears = new ArrayList<>();

        // incomes

        List<IncomeResult> incomeResults = saloonFinanceResult.getIncomeResults();

        for (int indexResult = 0; indexResult < incomeResults.size(); indexResult++) {

            // Three strings are derived per result. The year string decides the header row, the
            // month-year key decides the month row, and the readable month name is the text the
            // row shows.
            String monthYearFinance = Utils.getYearStringFromTimestamp(incomeResults.get(indexResult).getTimestamp());
            String monthKey = Utils.getMonthYearFromTimestamp(incomeResults.get(indexResult).getTimestamp());
            String readableMonth = Utils.getMonthNameFromTimestamp(incomeResults.get(indexResult).getTimestamp(), false);

            // The first result of a year adds a header row, then the month is handled as in the
            // else branch. The first income in a new year thus creates the header plus a month row
            // holding that income.
            if (!listYears.contains(monthYearFinance)) {

                FinanceMonth financeMonthYear = new FinanceMonth();
                financeMonthYear.setYear(monthYearFinance);
                financeMonthYear.setMonthName("");
                financeMonthYear.setSum(0);
                // A header row gets the end of its year as start and 0 as end. The start sorts it
                // above every month of that year, and the end of 0 keeps the range check below
                // from ever matching it, so its sum stays 0.
                financeMonthYear.setStartOfMonth(Utils.getEndOfYearFromTimestamp(incomeResults.get(indexResult).getTimestamp()));
                financeMonthYear.setEndOfMonth(0);

                financeMonths.add(financeMonthYear);

                listYears.add(monthYearFinance);

                // A new month key adds a row whose sum starts at this amount, bounded by that
                // month's start and end.
                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(incomeResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(incomeResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(incomeResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    // For an existing month, every row whose range holds the timestamp gets the
                    // amount added. Example: a month row at 1200 and an income of 300 in that
                    // month give 1500.
                    for (int index = 0; index < financeMonths.size(); index++) {

                        // The start is inclusive and the end exclusive, so a timestamp exactly at
                        // a row's end falls outside it.
                        if (incomeResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && incomeResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + incomeResults.get(indexResult).getAmount());

                        }

                    }

                }

            } else {

                // The year already has a header, so only the month step applies.
                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(incomeResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(incomeResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(incomeResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (incomeResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && incomeResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + incomeResults.get(indexResult).getAmount());

                        }

                    }

                }

            }

        }



        // tips

        List<TipsResult> tipsResults = saloonFinanceResult.getTipsResults();

        // Same grouping as incomes. When incomes are off, tips can create header and month rows on
        // their own.
        for (int indexResult = 0; indexResult < tipsResults.size(); indexResult++) {

            String monthYearFinance = Utils.getYearStringFromTimestamp(tipsResults.get(indexResult).getTimestamp());
            String monthKey = Utils.getMonthYearFromTimestamp(tipsResults.get(indexResult).getTimestamp());
            String readableMonth = Utils.getMonthNameFromTimestamp(tipsResults.get(indexResult).getTimestamp(), false);

            if (!listYears.contains(monthYearFinance)) {

                FinanceMonth financeMonthYear = new FinanceMonth();
                financeMonthYear.setYear(monthYearFinance);
                financeMonthYear.setMonthName("");
                financeMonthYear.setSum(0);
                financeMonthYear.setStartOfMonth(Utils.getEndOfYearFromTimestamp(tipsResults.get(indexResult).getTimestamp()));
                financeMonthYear.setEndOfMonth(0);

                financeMonths.add(financeMonthYear);

                listYears.add(monthYearFinance);

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(tipsResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(tipsResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(tipsResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (tipsResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && tipsResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + tipsResults.get(indexResult).getAmount());

                        }

                    }

                }

            } else {

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(tipsResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(tipsResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(tipsResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (tipsResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && tipsResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + tipsResults.get(indexResult).getAmount());

                        }

                    }

                }

            }

        }



        // expenses

        List<ExpenseResult> expenseResults = saloonFinanceResult.getExpenseResults();

        // Same grouping with negated amounts: a new month row starts at minus the amount, and an
        // existing one is decreased. A month at 1500 with an expense of 400 becomes 1100, and an
        // expense in a month with no income gives a row of −400.
        for (int indexResult = 0; indexResult < expenseResults.size(); indexResult++) {

            String monthYearFinance = Utils.getYearStringFromTimestamp(expenseResults.get(indexResult).getTimestamp());
            String monthKey = Utils.getMonthYearFromTimestamp(expenseResults.get(indexResult).getTimestamp());
            String readableMonth = Utils.getMonthNameFromTimestamp(expenseResults.get(indexResult).getTimestamp(), false);

            if (!listYears.contains(monthYearFinance)) {

                FinanceMonth financeMonthYear = new FinanceMonth();
                financeMonthYear.setYear(monthYearFinance);
                financeMonthYear.setMonthName("");
                financeMonthYear.setSum(0);
                financeMonthYear.setStartOfMonth(Utils.getEndOfYearFromTimestamp(expenseResults.get(indexResult).getTimestamp()));
                financeMonthYear.setEndOfMonth(0);

                financeMonths.add(financeMonthYear);

                listYears.add(monthYearFinance);

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    // Negated so that the month sum reads as income minus expense.
                    financeMonth.setSum(-expenseResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(expenseResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(expenseResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (expenseResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && expenseResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth - expenseResults.get(indexResult).getAmount());

                        }

                    }

                }

            } else {

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(-expenseResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(expenseResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(expenseResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (expenseResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && expenseResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth - expenseResults.get(indexResult).getAmount());

                        }

                    }

                }

            }

        }



        // additional incomes

        List<AdditionalIncomeResult> additionalIncomeResults = saloonFinanceResult.getAdditionalIncomeResults();

        // Additional incomes are grouped and added exactly like incomes.
        for (int indexResult = 0; indexResult < additionalIncomeResults.size(); indexResult++) {

            String monthYearFinance = Utils.getYearStringFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp());
            String monthKey = Utils.getMonthYearFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp());
            String readableMonth = Utils.getMonthNameFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp(), false);

            if (!listYears.contains(monthYearFinance)) {

                FinanceMonth financeMonthYear = new FinanceMonth();
                financeMonthYear.setYear(monthYearFinance);
                financeMonthYear.setMonthName("");
                financeMonthYear.setSum(0);
                financeMonthYear.setStartOfMonth(Utils.getEndOfYearFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp()));
                financeMonthYear.setEndOfMonth(0);

                financeMonths.add(financeMonthYear);

                listYears.add(monthYearFinance);

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(additionalIncomeResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (additionalIncomeResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && additionalIncomeResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + additionalIncomeResults.get(indexResult).getAmount());

                        }

                    }

                }

            } else {

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(additionalIncomeResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalIncomeResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (additionalIncomeResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && additionalIncomeResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth + additionalIncomeResults.get(indexResult).getAmount());

                        }

                    }

                }

            }

        }



        // additional expenses

        List<AdditionalExpenseResult> additionalExpenseResults = saloonFinanceResult.getAdditionalExpenseResults();

        // Additional expenses are grouped and subtracted exactly like expenses.
        for (int indexResult = 0; indexResult < additionalExpenseResults.size(); indexResult++) {

            String monthYearFinance = Utils.getYearStringFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp());
            String monthKey = Utils.getMonthYearFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp());
            String readableMonth = Utils.getMonthNameFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp(), false);

            if (!listYears.contains(monthYearFinance)) {

                FinanceMonth financeMonthYear = new FinanceMonth();
                financeMonthYear.setYear(monthYearFinance);
                financeMonthYear.setMonthName("");
                financeMonthYear.setSum(0);
                financeMonthYear.setStartOfMonth(Utils.getEndOfYearFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp()));
                financeMonthYear.setEndOfMonth(0);

                financeMonths.add(financeMonthYear);

                listYears.add(monthYearFinance);

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(-additionalExpenseResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (additionalExpenseResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && additionalExpenseResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth - additionalExpenseResults.get(indexResult).getAmount());

                        }

                    }

                }

            } else {

                if (!listMonths.contains(monthKey)) {

                    FinanceMonth financeMonth = new FinanceMonth();
                    financeMonth.setYear("");
                    financeMonth.setMonthName(readableMonth);
                    financeMonth.setSum(-additionalExpenseResults.get(indexResult).getAmount());
                    financeMonth.setStartOfMonth(Utils.getStartOfMonthFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp()));
                    financeMonth.setEndOfMonth(Utils.getEndOfMonthFromTimestamp(additionalExpenseResults.get(indexResult).getTimestamp()));

                    financeMonths.add(financeMonth);

                    listMonths.add(monthKey);

                } else {

                    for (int index = 0; index < financeMonths.size(); index++) {

                        if (additionalExpenseResults.get(indexResult).getTimestamp() >= financeMonths.get(index).getStartOfMonth() && additionalExpenseResults.get(indexResult).getTimestamp() < financeMonths.get(index).getEndOfMonth()) {

                            int sumMonth = financeMonths.get(index).getSum();

                            financeMonths.get(index).setSum(sumMonth - additionalExpenseResults.get(indexResult).getAmount());

                        }

                    }

                }

            }

        }



        // Descending by start: newer months come first, and each year header sits ahead of its own
        // months because its start is the end of its year.
        financeMonths.sort(new Comparator<FinanceMonth>() {
            @Override
            public int compare(FinanceMonth o1, FinanceMonth o2) {
                return Long.compare(o2.getStartOfMonth(), o1.getStartOfMonth());
            }
        });

        // Handing the list to the adapter redraws the month rows.
        financeMonthAdapter.setFinanceMonths(financeMonths);



        // calculate total

        int total = 0;

        // Header rows contribute 0, so the total is the sum of the month rows; months at 1100 and
        // −400 give 700.
        for (int index = 0; index < financeMonths.size(); index++) {
            total = total + financeMonths.get(index).getSum();
        }

        // The currency symbol comes from the stored code, followed by the total with thousands
        // formatting.
        String totalString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(total);
        textViewTotal.setText(totalString);

    }



    /**
     * Builds and shows a one-off dialog for one month. Its figures come from
     * MigratedHelper.getSaloonFinanceMonthDetails, which gets the bounds and the chip list but not
     * the five toggles.
     */
    private void startAlertDialogMonthDetails(long startOfMonth, long endOfMonth) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null root because the dialog provides the container through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_finance_month_details, null);

        TextView textViewMonthYear = dialogView.findViewById(R.id.textViewMonthYear);
        TextView textViewTotalNotes = dialogView.findViewById(R.id.textViewTotalNotes);
        TextView textViewTotalAppointments = dialogView.findViewById(R.id.textViewTotalAppointments);
        TextView textViewTotalEmptySeats = dialogView.findViewById(R.id.textViewTotalEmptySeats);
        ProgressBar progressBarWorkLoad = dialogView.findViewById(R.id.progressBar);
        TextView textViewWorkLoad = dialogView.findViewById(R.id.textViewWorkLoad);
        TextView textViewAverageCheck = dialogView.findViewById(R.id.textViewAverageCheck);
        TextView textViewAverageTips = dialogView.findViewById(R.id.textViewAverageTips);
        TextView textViewIncomesFromNotes = dialogView.findViewById(R.id.textViewIncomesFromNotes);
        TextView textViewTips = dialogView.findViewById(R.id.textViewTips);
        TextView textViewExpenses = dialogView.findViewById(R.id.textViewExpenses);
        TextView textViewAdditionalIncomes = dialogView.findViewById(R.id.textViewAdditionalIncomes);
        TextView textViewAdditionalExpenses = dialogView.findViewById(R.id.textViewAdditionalExpenses);
        TextView textViewTotal = dialogView.findViewById(R.id.textViewTotal);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // The title is built from the month-year key of the start: first character upper-cased and
        // the rest lower-cased, so "aBC" becomes "Abc". A key of one character or none is shown as
        // it is.
        String monthName = Utils.getMonthYearFromTimestamp(startOfMonth);
        if (monthName.length() > 1) monthName = monthName.substring(0,1).toUpperCase() + monthName.substring(1).toLowerCase();

        textViewMonthYear.setText(monthName);

        // Uses the same selected chips and the same cache as the month list, so the dialog covers
        // the same masters.
        FinanceMonthDetails financeMonthDetails = MigratedHelper.getSaloonFinanceMonthDetails(
                startOfMonth,
                endOfMonth,
                financeMasters,
                mSaloonMastersEntityModel);

        // Total notes are appointments plus empty seats, e.g. 15 and 5 give 20.
        int totalNotes = (financeMonthDetails.getAppointments() + financeMonthDetails.getEmptySeats());

        textViewTotalNotes.setText(String.valueOf(totalNotes));
        textViewTotalAppointments.setText(String.valueOf(financeMonthDetails.getAppointments()));
        textViewTotalEmptySeats.setText(String.valueOf(financeMonthDetails.getEmptySeats()));
        // The bar's maximum is that same total and its progress is the appointments, so it fills
        // 15 of 20.
        progressBarWorkLoad.setMax(financeMonthDetails.getAppointments() + financeMonthDetails.getEmptySeats());
        progressBarWorkLoad.setProgress(financeMonthDetails.getAppointments());


        int totalAppointmentsAndEmptySeats = financeMonthDetails.getAppointments() + financeMonthDetails.getEmptySeats();

        // Guards the division below; with no notes at all the workload shows 0 %.
        if (totalAppointmentsAndEmptySeats == 0) totalAppointmentsAndEmptySeats = 1;

        // Integer percentage, truncated: 15 * 100 / 20 gives 75 %, and 2 of 3 gives 66 %.
        textViewWorkLoad.setText((financeMonthDetails.getAppointments() * 100) / totalAppointmentsAndEmptySeats + " %");
        textViewAverageCheck.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getAverageIncome()));
        textViewAverageTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getAverageTips()));

        textViewIncomesFromNotes.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getIncomes()));
        textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getTips()));
        textViewExpenses.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getExpenses()));
        textViewAdditionalIncomes.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getAdditionalIncomes()));
        textViewAdditionalExpenses.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonthDetails.getAdditionalExpenses()));

        // The month total is recomputed from the five figures: incomes plus tips minus expenses
        // plus additional incomes minus additional expenses, e.g. 1000 + 100 − 300 + 50 − 20 =
        // 830.
        int totalMonth = financeMonthDetails.getIncomes() + financeMonthDetails.getTips() - financeMonthDetails.getExpenses() + financeMonthDetails.getAdditionalIncomes() - financeMonthDetails.getAdditionalExpenses();

        textViewTotal.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(totalMonth));

        builder.setView(dialogView);

        alertDialogMonthDetails = builder.create();
        // A transparent window background lets the layout's own background show; requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(alertDialogMonthDetails.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // The OK listener is attached after show and dismisses whichever dialog the field holds at
        // tap time.
        alertDialogMonthDetails.show();



        // button ok click listener
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The 200 ms window shares the timestamp set when the month was tapped, so a tap
                // on OK right after opening is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMonthDetails.dismiss();

            }
        });

    }



    /**
     * Makes the bar visible only after Utils.QUERY_LOADING_DELAY, so a load that finishes sooner
     * never shows it.
     */
    private void showLoading() {

        // A Handler made with no arguments binds to the calling thread's looper; here that is the
        // main thread, because onCreateView and the observers run there.
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, Utils.QUERY_LOADING_DELAY);

    }



    /**
     * Cancels a pending show and hides the bar. INVISIBLE keeps the bar's space in the layout, so
     * nothing shifts.
     */
    private void hideLoading() {

        if(handlerProgressBar != null){
            // Null only if showLoading never ran; passing null to removeCallbacksAndMessages
            // clears every pending task on this handler.
            handlerProgressBar.removeCallbacksAndMessages(null);
        }

        progressBar.setVisibility(View.INVISIBLE);

    }

}
