/*
 * Shows the income or expense categories of the finance section as a list sorted by sum, with a
 * coloured total, and lets the user create a category or open one. The income argument decides
 * which kind is read, created and passed on at each step. Category data is read after the
 * activity-shared user model finishes loading: for a migrated master it is built by MigratedHelper
 * from the finance model's migrated data, otherwise it is read from local SQLite, where the
 * expense view may also offer to copy expenses from an older local database. New categories go
 * either through a Firestore transaction, which needs an active type 2 subscription and a network,
 * or straight into SQLite followed by a local reload. Every button here and in the dialogs shares
 * one click timestamp, so a tap on one control also debounces the others.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ExpenseCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.FinanceCategoryIconColor;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AdditionalFragment extends Fragment {

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesFinance, sharedPreferencesAnimateFragments;
    private SQLiteDatabase sqLiteDatabase, dbHelperSqLiteDatabase;
    /**
     * Chooses between income and expense categories for loading, creating and navigating; it stays
     * false when the fragment gets no arguments.
     */
    private boolean income;
    private View view;
    private SharedUser sharedUser;
    private MasterModel mMasterModel;
    private FinanceModel mFinanceModel;
    private AppCompatButton appCompatButtonCreateCategory;
    private TextView textViewTotal;
    private AlertDialog alertDialogCreateCategory, alertDialogNoOwnSubscription, alertDialogOldExpenses;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Handler handlerCircleLoading;
    private RecyclerView recyclerViewCategories, recyclerViewMonths;
    private FinanceCategoryAdapter financeCategoryAdapter;
    /**
     * Replaced, not mutated, on each reload, so every reload must hand the new list to
     * financeCategoryAdapter again.
     */
    private List<FinanceCategory> financeCategories = new ArrayList<>();
    /**
     * Currency code used for the total's symbol and handed to the adapter; the stored preference
     * overrides this default in onCreateView.
     */
    private String currency = "USD";
    /**
     * Elapsed-realtime stamp of the last accepted tap, shared by every click handler in this
     * fragment and its dialogs.
     */
    private long timeButtonClick = 0;
    /**
     * Icon and colour picked in the create dialog; both are reset to 0 each time the dialog opens,
     * so 0 is what gets saved when the user picks nothing.
     */
    private int selectedCategoryIcon, selectedCategoryColor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_additional, container, false);

        context = inflater.getContext();

        if (getArguments() != null) {
            AdditionalFragmentArgs args = AdditionalFragmentArgs.fromBundle(getArguments());
            // Falls back to the field's default of false when no arguments are present.
            income = args.getIncomeArg(); // true or false
        }

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        // Read once per view creation, so a currency changed elsewhere shows up only after the
        // view is rebuilt.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        firebaseFirestore = FirebaseFirestore.getInstance();
        // This writable handle is what the create and copy calls below write through.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        // Built up front but shown only through showLoading, after a delay.
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        appCompatButtonCreateCategory = view.findViewById(R.id.appCompatButtonCreateCategory);
        textViewTotal = view.findViewById(R.id.textViewTotal);
        recyclerViewCategories = view.findViewById(R.id.recyclerViewCategories);
        recyclerViewCategories.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter starts with the empty list and gets the real data only once setCategories
        // runs.
        financeCategoryAdapter = new FinanceCategoryAdapter(income, currency, financeCategories);
        recyclerViewCategories.setAdapter(financeCategoryAdapter);

        // Scoped to the activity, so this fragment sees the same user model as other fragments of
        // that activity; observing with the view lifecycle owner stops updates once the view is
        // destroyed.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {

                // Set to true below; the second condition repeats every loading check itself, so
                // categories load only once every sub-model has finished.
                boolean loadingOff = false;

                if (userModel != null) {

                    mMasterModel = userModel.getMasterModel();
                    mFinanceModel = userModel.getFinanceModel();

                    if (!userModel.getMasterModel().isLoading()
                            && !userModel.getNotesModel().isLoading()
                            && !userModel.getClientsModel().isLoading()
                            && !userModel.getServicesModel().isLoading()
                            && !userModel.getPhotosModel().isLoading()
                            && !userModel.getFinanceModel().isLoading()
                            && !userModel.getSaloonModel().isLoading()
                            && !userModel.getSaloonMastersModel().isLoading());
                    {
                        loadingOff = true;
                    }

                    // setCategories runs only when no sub-model is still loading and none of them,
                    // apart from the master model, reports an error; otherwise the observer waits
                    // for the next change.
                    if (loadingOff
                            && !userModel.getMasterModel().isLoading()
                            && !userModel.getNotesModel().isLoading()
                            && !userModel.getClientsModel().isLoading()
                            && !userModel.getServicesModel().isLoading()
                            && !userModel.getPhotosModel().isLoading()
                            && !userModel.getFinanceModel().isLoading()
                            && !userModel.getSaloonModel().isLoading()
                            && !userModel.getSaloonMastersModel().isLoading()
                            && !userModel.getNotesModel().isError()
                            && !userModel.getClientsModel().isError()
                            && !userModel.getServicesModel().isError()
                            && !userModel.getPhotosModel().isError()
                            && !userModel.getFinanceModel().isError()
                            && !userModel.getSaloonModel().isError()
                            && !userModel.getSaloonMastersModel().isError()) {
                        setCategories();
                    }
                }
            }
        });

        appCompatButtonCreateCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Debounce: with a stored stamp of 1000 ms, a tap at 1000 plus less than
                // TIME_BUTTON_CLICK_PREVENT is ignored; an accepted tap records its own time.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertCreateCategory();
            }
        });

        financeCategoryAdapter.setOnFinanceCategoryClickListener(new FinanceCategoryAdapter.OnFinanceCategoryClickListener() {
            @Override
            public void onFinanceCategoryClick(int categoryId, String categoryName, String categoryDescription, int categoryIcon, int categoryColor) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // When fragment animations are enabled, navigation is delayed by
                // FRAGMENT_NAVIGATION_DELAY and passes every category field with enter and exit
                // animations; otherwise it navigates at once with only the income flag and
                // category id.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The view can be destroyed while the delayed runnable waits, and
                            // Navigation.findNavController would then fail, so the runnable just
                            // exits.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Navigating only while this fragment is still the current
                                // destination keeps a late or repeated tap from running the action
                                // from another screen, where NavController would not find it; a
                                // null current destination makes requireNonNull throw the caught
                                // NullPointerException.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId()
                                        == R.id.additionalFragment) {
                                    AdditionalFragmentDirections.ActionAdditionalFragmentToFinanceCategoryFragment directionsAdditionalFragmentToFinanceCategoryFragment =
                                            AdditionalFragmentDirections.actionAdditionalFragmentToFinanceCategoryFragment();
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setIncomeArg(income);
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryIdArg(categoryId);
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryNameArg(categoryName);
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryDescriptionArg(categoryDescription);
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryIconArg(categoryIcon);
                                    directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryColorArg(categoryColor);
                                    Navigation.findNavController(view).navigate(directionsAdditionalFragmentToFinanceCategoryFragment, new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                // In the animated branch a navigation failure restarts the whole
                                // app process through ProcessPhoenix, whereas the immediate branch
                                // below only logs it.
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);

                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId()
                                == R.id.additionalFragment) {
                            AdditionalFragmentDirections.ActionAdditionalFragmentToFinanceCategoryFragment directionsAdditionalFragmentToFinanceCategoryFragment =
                                    AdditionalFragmentDirections.actionAdditionalFragmentToFinanceCategoryFragment();
                            directionsAdditionalFragmentToFinanceCategoryFragment.setIncomeArg(income);
                            directionsAdditionalFragmentToFinanceCategoryFragment.setCategoryIdArg(categoryId);
                            Navigation.findNavController(view).navigate(directionsAdditionalFragmentToFinanceCategoryFragment, new NavOptions.Builder()
                                    .build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }
        });

        return view;
    }

    // Установка категорий
    private void setCategories() {

        // Rebuilds the category list for the current income flag, sorts it, pushes it to the
        // adapter and refreshes the total text and its background.
        Log.d("FS", "setCategories()");

        // The migrated flag on the master model decides the source: in-memory migrated finance
        // data, where each category's sum is worked out from the income or expense records, or the
        // local SQLite tables.
        if (mMasterModel.isDbMigrated()) {

            // Получаем категории и распределяем суммы по категориям

            if (income) {
                financeCategories = MigratedHelper.getIncomeCategories(mFinanceModel.getFinanceMigrated().getIncomeCategories(), mFinanceModel.getFinanceMigrated().getIncomes());
            } else {
                financeCategories = MigratedHelper.getExpenseCategories(mFinanceModel.getFinanceMigrated().getExpenseCategories(), mFinanceModel.getFinanceMigrated().getExpenses());
            }

        } else { // SQLITE

            // Получаем категории и содержимое категорий расходов

            if (income) {
                financeCategories = SQLiteHelper.getInstance(context).getIncomeCategories();
            } else {
                financeCategories = SQLiteHelper.getInstance(context).getExpenseCategories();

                // Only the expense view on the SQLite path checks the older local database; the
                // check itself is skipped once the preference flag has been cleared.
                checkOldFinance();
            }
        }

        // Сортировка по суммам
        financeCategories.sort(new Comparator<FinanceCategory>() {
            @Override
            public int compare(FinanceCategory o1, FinanceCategory o2) {
                // Arguments are swapped to sort descending by sum: sums 50, 200 and 0 end up in
                // the order 200, 50, 0.
                return Integer.compare(o2.getSum(), o1.getSum());
            }
        });

        financeCategoryAdapter.setFinanceCategories(financeCategories);

        // Integer sum of all category sums, so with categories of 200 and 50 the text becomes the
        // currency symbol, two spaces, then the thousand-formatted 250.
        int total = 0;

        for (int i = 0; i < financeCategories.size(); i++) {
            total += financeCategories.get(i).getSum();
        }

        String totalFormat = Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(total);
        textViewTotal.setText(totalFormat);

        // The background drawable marks whether the total is income or expenses.
        if (income) {
            textViewTotal.setBackground(ContextCompat.getDrawable(context, R.drawable.background_income));
        } else {
            textViewTotal.setBackground(ContextCompat.getDrawable(context, R.drawable.background_expenses));
        }
    }

    // Старт Alert создания категории
    private void startAlertCreateCategory() {

        // Builds the create-category dialog with name and description fields, a colour grid and an
        // icon grid, then wires its handlers after showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewAlert = getLayoutInflater().inflate(R.layout.dialog_create_finance_category, null);
        AppCompatEditText appCompatEditTextCategoryName = viewAlert.findViewById(R.id.appCompatEditTextCategoryName);
        AppCompatEditText appCompatEditTextDescription = viewAlert.findViewById(R.id.appCompatEditTextDescription);
        RecyclerView recyclerViewColors = viewAlert.findViewById(R.id.recyclerViewColors);
        RecyclerView recyclerViewIcons = viewAlert.findViewById(R.id.recyclerViewIcons);
        AppCompatButton appCompatButtonOk = viewAlert.findViewById(R.id.appCompatButtonOk);

        recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManagerColors = new FlexboxLayoutManager(context);
        flexboxLayoutManagerColors.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManagerColors.setJustifyContent(JustifyContent.CENTER);
        // The flexbox manager set here replaces the linear manager set above, so the colours wrap
        // into centred rows.
        recyclerViewColors.setLayoutManager(flexboxLayoutManagerColors);
        recyclerViewColors.setNestedScrollingEnabled(false);
        FinanceCategoryColorAdapter financeCategoryColorAdapter = new FinanceCategoryColorAdapter();
        financeCategoryColorAdapter.setColors(Utils.getFinanceColorList());
        recyclerViewColors.setAdapter(financeCategoryColorAdapter);

        recyclerViewIcons.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManagerIcons = new FlexboxLayoutManager(context);
        flexboxLayoutManagerIcons.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManagerIcons.setJustifyContent(JustifyContent.CENTER);
        // Same wrapping, centred layout for the icons as for the colours.
        recyclerViewIcons.setLayoutManager(flexboxLayoutManagerIcons);
        recyclerViewIcons.setNestedScrollingEnabled(false);
        FinanceCategoryIconAdapter financeCategoryIconAdapter = new FinanceCategoryIconAdapter();
        // This list is captured by both grid listeners, which change its items' colour and
        // selection in place before refreshing the icon adapter.
        List<FinanceCategoryIconColor> iconColorsCategories = Utils.getFinanceIconList();
        financeCategoryIconAdapter.setIconsColors(iconColorsCategories);
        recyclerViewIcons.setAdapter(financeCategoryIconAdapter);

        // Resetting here keeps a choice from an earlier dialog from being saved with the next
        // category.
        selectedCategoryColor = 0;
        selectedCategoryIcon = 0;

        builder.setView(viewAlert);
        alertDialogCreateCategory = builder.create();
        // The transparent window background lets the inflated layout's own shape show;
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogCreateCategory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateCategory.show();

        financeCategoryColorAdapter.setOnFinanceCategoryColorClickListener(new FinanceCategoryColorAdapter.OnFinanceCategoryColorClickListener() {
            @Override
            public void onFinanceCategoryColorClick(int color) {

                // The dialog grids use a 100 ms debounce window, but they share the same stamp as
                // the 200 ms buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                selectedCategoryColor = color;

                // Every icon takes the picked colour, so the icon grid previews the colour the new
                // category will have.
                for (int i = 0; i < iconColorsCategories.size(); i++) {
                    iconColorsCategories.get(i).setColor(color);
                    financeCategoryIconAdapter.notifyDataSetChanged();
                }
            }
        });

        financeCategoryIconAdapter.setOnFinanceCategoryIconClickListener(new FinanceCategoryIconAdapter.OnFinanceCategoryIconClickListener() {
            @Override
            public void onFinanceCategoryIconClick(int icon, boolean selectedIcon, int position) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 100L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Tapping the icon that is already selected changes nothing; another icon clears
                // every selection flag and marks only the tapped position, so one icon is selected
                // at a time.
                if (selectedCategoryIcon != icon) {

                    for (int i = 0; i < iconColorsCategories.size(); i++) {
                        iconColorsCategories.get(i).setSelected(false);
                    }

                    iconColorsCategories.get(position).setSelected(true);
                    financeCategoryIconAdapter.notifyDataSetChanged();

                    selectedCategoryIcon = icon;
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing or whitespace-only name ends the tap silently and leaves the dialog
                // open for editing.
                if (appCompatEditTextCategoryName.getText() == null || appCompatEditTextCategoryName.getText().toString().trim().length() <= 0) {
                    return;
                }

                // Single quotes are removed from the name and the description before either
                // backend stores them.
                String categoryName = appCompatEditTextCategoryName.getText().toString().trim().replace("'", "");
                String categoryDescription = "";

                // The description is optional and stays an empty string when blank.
                if (appCompatEditTextDescription.getText() != null && appCompatEditTextDescription.getText().toString().trim().length() > 0) {
                    categoryDescription = appCompatEditTextDescription.getText().toString().trim().replace("'", "");
                }

                final String finalCategoryDescription = categoryDescription;

                if (mMasterModel.isDbMigrated()) { // Если база migrated на Firebase

                    // Creating on the migrated backend needs an active subscription whose type is
                    // 2; any other state only shows the no-subscription dialog and leaves the
                    // create dialog open.
                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) { // Если подписка активна и куплена правильная подписка

                        // Without a network a toast is shown and the dialog stays open, so the
                        // user can retry.
                        if (Utils.isNetworkAvailable(context)) {

                            showLoading();

                            // The path is masters, then the master's id, then database, then the
                            // finance document, which holds the last-used ids and the category
                            // arrays.
                            DocumentReference documentReferenceFinance = firebaseFirestore
                                    .collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("finance");

                            // Firestore may run this function more than once on contention, so the
                            // new id is worked out from the document read inside each attempt.
                            firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                        @Override
                                        public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {

                                            // toObject gives null when the finance document does
                                            // not exist; nothing is written then, and false is
                                            // returned.
                                            FinanceMigrated financeMigrated = transaction.get(documentReferenceFinance).toObject(FinanceMigrated.class);

                                            if (financeMigrated != null) {

                                                if (income) {

                                                    // Next id is the stored last id plus one: a stored
                                                    // incomeCategoryLastId of 7 gives the new category
                                                    // id 8, and 8 is written back as the last id in the
                                                    // same update.
                                                    int id = financeMigrated.getIncomeCategoryLastId() + 1;
                                                    IncomeCategoryMigrated category = new IncomeCategoryMigrated();
                                                    category.setA(id);
                                                    category.setB(categoryName);
                                                    category.setC(finalCategoryDescription);
                                                    category.setD(selectedCategoryIcon);
                                                    category.setE(selectedCategoryColor);

                                                    // The counter and the array change in one update,
                                                    // and arrayUnion appends the category only if an
                                                    // equal element is not already present.
                                                    transaction.update(documentReferenceFinance, "incomeCategoryLastId", id,
                                                            "incomeCategories", FieldValue.arrayUnion(category));
                                                } else {

                                                    int id = financeMigrated.getExpenseCategoryLastId() + 1;
                                                    ExpenseCategoryMigrated category = new ExpenseCategoryMigrated();
                                                    category.setA(id);
                                                    category.setB(categoryName);
                                                    category.setC(finalCategoryDescription);
                                                    category.setD(selectedCategoryIcon);
                                                    category.setE(selectedCategoryColor);

                                                    transaction.update(documentReferenceFinance, "expenseCategoryLastId", id,
                                                            "expenseCategories", FieldValue.arrayUnion(category));
                                                }
                                            }

                                            // The Boolean tells the success listener whether a
                                            // category was written, which gates the stat counters
                                            // there.
                                            return financeMigrated != null;
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean created) {
                                            Log.d("FS", "Transaction success!");
                                            // A committed category adds one read and one write to
                                            // the master's locally kept stat counters.
                                            if (created) {
                                                int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + 1).apply();

                                                int statWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statWrites + 1).apply();
                                            }
                                            // The loading circle and the dialog are closed even
                                            // when created is false, that is when the finance
                                            // document was missing.
                                            hideLoading();
                                            alertDialogCreateCategory.dismiss();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            // On failure the dialog stays open after the loading
                                            // circle is hidden, so the user can try again.
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_create_category), Toast.LENGTH_LONG).show();
                                        }
                                    });

                        } else {
                            Toast.makeText(context,  context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startAlertNoSubscription();
                    }
                } else { // Если база SQLite

                    // On the SQLite path the list is reloaded and re-sorted only after a
                    // successful insert; a failed insert shows a toast and keeps the dialog open.
                    boolean categoryCreateSuccess;

                    if (income) {
                        categoryCreateSuccess = SQLiteHelper.getInstance(context).createIncomeCategory(sqLiteDatabase,
                                categoryName, finalCategoryDescription, selectedCategoryIcon, selectedCategoryColor);
                    } else {
                        categoryCreateSuccess = SQLiteHelper.getInstance(context).createExpenseCategory(sqLiteDatabase,
                                categoryName, finalCategoryDescription, selectedCategoryIcon, selectedCategoryColor);
                    }

                    if (categoryCreateSuccess) {

                        if (income) {
                            financeCategories = SQLiteHelper.getInstance(context).getIncomeCategories();
                        } else {
                            financeCategories = SQLiteHelper.getInstance(context).getExpenseCategories();
                        }

                        // Сортировка по суммам
                        financeCategories.sort(new Comparator<FinanceCategory>() {
                            @Override
                            public int compare(FinanceCategory o1, FinanceCategory o2) {
                                return Integer.compare(o2.getSum(), o1.getSum());
                            }
                        });

                        financeCategoryAdapter.setFinanceCategories(financeCategories);

                        alertDialogCreateCategory.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_create_category), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    // Start Alert No Subscription Для  miagration
    private void startAlertNoSubscription() {

        // Shows an informational dialog whose single button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewAlert = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton appCompatButtonOk = viewAlert.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewAlert);
        alertDialogNoOwnSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the shared 200 ms debounce like the create dialog's OK button.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    // Проверка старого Финанса 2
    private void checkOldFinance() {

        // The preference starts as true and is set to false once no copy is needed or the user has
        // answered the dialog, so the comparison runs until then.
        if (sharedPreferencesFinance.getBoolean("sp_finance_check_old_expenses", true)) {
            try {
                // Closing an earlier handle first keeps repeated calls from leaving more than one
                // old-database connection open; the new handle stays open for copyOldExpenses and
                // is closed in onDestroy.
                if (dbHelperSqLiteDatabase != null) dbHelperSqLiteDatabase.close();
                DBHelper dbHelper = new DBHelper(context);
                dbHelperSqLiteDatabase = dbHelper.getWritableDatabase();

                // The dialog appears only when the older database holds more expenses than the
                // current one; an equal or smaller count clears the flag for good.
                if (dbHelper.getOldExpensesCount() > SQLiteHelper.getInstance(context).getExpensesCount()) {
                    startAlertOldExpenses();
                } else {
                    sharedPreferencesFinance.edit().putBoolean("sp_finance_check_old_expenses", false).apply(); // Проверка старого финанса не нужна
                }
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    // Start Alert Old
    private void startAlertOldExpenses() {

        // Asks whether to copy expenses from the older database, using the handle opened in
        // checkOldFinance.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewAlert = getLayoutInflater().inflate(R.layout.dialog_old_expenses, null);
        AppCompatButton appCompatButtonNo = viewAlert.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewAlert.findViewById(R.id.appCompatButtonYes);

        builder.setView(viewAlert);
        alertDialogOldExpenses = builder.create();
        Objects.requireNonNull(alertDialogOldExpenses.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogOldExpenses.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Answering no clears the flag, so the question is not asked again.
                sharedPreferencesFinance.edit().putBoolean("sp_finance_check_old_expenses", false).apply();

                alertDialogOldExpenses.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Copies from the old handle into the current writable database, then clears the
                // flag so the copy offer does not come back.
                SQLiteHelper.getInstance(context).copyOldExpenses(sqLiteDatabase, dbHelperSqLiteDatabase);
                sharedPreferencesFinance.edit().putBoolean("sp_finance_check_old_expenses", false).apply();

                alertDialogOldExpenses.dismiss();

                // The copied expenses change the sums, so the expense categories are reloaded,
                // re-sorted and re-totalled the same way as in setCategories; the background is
                // left as it is because this dialog only appears in the expense view.
                financeCategories = SQLiteHelper.getInstance(context).getExpenseCategories();

                // Сортировка по суммам
                financeCategories.sort(new Comparator<FinanceCategory>() {
                    @Override
                    public int compare(FinanceCategory o1, FinanceCategory o2) {
                        return Integer.compare(o2.getSum(), o1.getSum());
                    }
                });

                financeCategoryAdapter.setFinanceCategories(financeCategories);

                int total = 0;

                for (int i = 0; i < financeCategories.size(); i++) {
                    total += financeCategories.get(i).getSum();
                }

                String totalFormat = Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(total);
                textViewTotal.setText(totalFormat);
            }
        });
    }


    /**
     * Delays the progress circle by QUERY_LOADING_DELAY, so a transaction that ends sooner never
     * shows it.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        // Removing the pending callback first keeps a circle from appearing after the work has
        // already ended; dismiss then closes it if it had already been shown.
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the old-database handle that checkOldFinance left open for the copy.
        if (dbHelperSqLiteDatabase != null) dbHelperSqLiteDatabase.close();
    }
}
