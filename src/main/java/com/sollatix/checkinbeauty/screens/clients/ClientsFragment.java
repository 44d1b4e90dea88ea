/*
 * Shows the master's client list, lets the user search it by name or phone and re-sort it, creates
 * new clients, and opens the import, groups, client detail, subscription and appointment history
 * screens. The master model's migration flag picks one of two data sources: the shared clients and
 * notes models when it is set, or the local SQLite database when it is not. onCreateView sets up
 * two activity-scoped observers. The user observer rebuilds the list once every model has finished
 * loading without error, and the reload observer re-sorts on request or opens one client's
 * history. Every button shares one click timestamp for debouncing, and each navigation first
 * checks that this fragment is still the current destination. A new client is written either to a
 * Firestore document inside a transaction or to SQLite through the helper.
 */
package com.sollatix.checkinbeauty.screens.clients;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientSort;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * onCreateView and the two observers fill the fields. The click handlers read mMasterModel,
 * mClientsModel and mNotesModel, which stay null until the user model first emits, so most
 * handlers check for null or for loading before acting.
 */
public class ClientsFragment extends Fragment {

    private Context context;
    private View view;
    private AppCompatEditText appCompatEditTextNameOrPhone;
    private ImageFilterView imageFilterViewRemove, imageFilterViewSort;
    private RecyclerView recyclerViewClients;
    /**
     * Holds the full list as last loaded from either source. The search filter and the clear
     * button both start from this list, so each sort branch sorts it in place before passing it to
     * the adapter, and later searches see the same order.
     */
    private List<ClientSort> clients = new ArrayList<>();
    private ClientSortAdapter clientSortAdapter;
    /**
     * Holds the current sort mode, one of the Utils CLIENT_SORT_TYPE constants. Each sort branch
     * compares against it so that picking the active mode again does nothing. The adapter receives
     * it together with the list. Loading the list or creating a client sets it back to name order.
     */
    private int sortType = Utils.CLIENT_SORT_TYPE_NAME;
    private FloatingActionButton floatingActionButtonClientsMenu;
    /**
     * Holds the elapsedRealtime time, in milliseconds, of the last accepted click. The sort icon,
     * the menu button, every popup item, the list rows and the dialog OK buttons all share it.
     * Example: with threshold T and an accepted click at 10000, a tap on any of them at 10000+T-1
     * is dropped, and a tap at 10000+T goes through.
     */
    private long timeButtonClick = 0;
    private AlertDialog alertDialogCreateClient;
    /**
     * Holds the group id chosen in the create-client dialog's spinner, starting at 0. Because it
     * is a field, it keeps its value after a dialog closes, and whatever it holds when OK is
     * tapped is stored on the new client.
     */
    private int selectedClientGroupId = 0;
    private FirebaseFirestore firebaseFirestore;
    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateFragments, sharedPreferencesFinance;
    private AlertDialog alertDialogNoOwnSubscription;
    /**
     * Built once in onCreateView. showLoading shows it after a delay and hideLoading dismisses it.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Holds the handler that has the delayed show pending, so that hideLoading can cancel that
     * show before it fires.
     */
    private Handler handlerCircleLoading;
    private SharedUser sharedUser;
    /**
     * Copied from the latest user model emission. Until the first emission these are null, and the
     * menu handlers then skip their action or show the profile-loading toast.
     */
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ProgressBar progressBar;
    private SharedReload sharedReload;
    /**
     * Holds the last reload request received. Its flags are cleared on this same object, which is
     * then published back through sharedReload.
     */
    private ReloadModel mReloadModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_clients, container, false);
        // The inflater's context serves every toast, dialog, preference lookup and SQLite helper
        // call made later in this fragment.
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // A writable database from the helper singleton. createClient receives it on the
        // unmigrated path.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        // Gets the currency code for the adapter. If the finance preference was never saved, the
        // code is "USD".
        String currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        appCompatEditTextNameOrPhone = view.findViewById(R.id.appCompatEditTextNameOrPhone);
        imageFilterViewRemove = view.findViewById(R.id.imageFilterViewRemove);
        imageFilterViewSort = view.findViewById(R.id.imageFilterViewSort);
        recyclerViewClients = view.findViewById(R.id.recyclerViewClients);
        floatingActionButtonClientsMenu = view.findViewById(R.id.floatingActionButtonClientsMenu);
        progressBar = view.findViewById(R.id.progressBar);

        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // At this point the adapter gets the still-empty clients list with name order. Real data
        // arrives only when setClients runs from the user observer.
        clientSortAdapter = new ClientSortAdapter(currency, clients, sortType);
        recyclerViewClients.setAdapter(clientSortAdapter);

        // SHARED USER
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // The view model is scoped to the activity, so other screens share this user model.
        // Observing with the view lifecycle owner stops delivery once this fragment's view is
        // destroyed, so the callbacks never touch views that no longer exist.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    // Shows the progress bar while any of the eight sub-models is still loading.
                    // The next condition is the exact opposite, so on each emission exactly one of
                    // the two visibility calls runs.
                    if (userModel.getMasterModel().isLoading() || userModel.getNotesModel().isLoading() ||
                            userModel.getClientsModel().isLoading() || userModel.getServicesModel().isLoading() ||
                            userModel.getPhotosModel().isLoading() || userModel.getFinanceModel().isLoading() ||
                            userModel.getSaloonModel().isLoading() || userModel.getSaloonMastersModel().isLoading()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (!userModel.getMasterModel().isLoading() && !userModel.getNotesModel().isLoading() &&
                            !userModel.getClientsModel().isLoading() && !userModel.getServicesModel().isLoading() &&
                            !userModel.getPhotosModel().isLoading() && !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() && !userModel.getSaloonMastersModel().isLoading()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Rebuilds the list only when all seven listed sub-models report no error.
                        // The master model's error flag is not part of this check. If any of the
                        // seven failed, the bar is hidden and the list keeps its previous
                        // contents.
                        if (!userModel.getNotesModel().isError() && !userModel.getClientsModel().isError() &&
                                !userModel.getServicesModel().isError() && !userModel.getPhotosModel().isError() &&
                                !userModel.getFinanceModel().isError() && !userModel.getSaloonModel().isError() &&
                                !userModel.getSaloonMastersModel().isError()) {
                            // Runs on every emission that passes both checks. Each update of any
                            // sub-model therefore reloads the list and sorts it by name again,
                            // replacing whatever sort the user had chosen.
                            setClients();
                        }
                    }
                }
            }
        });

        // SHARED RELOAD
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                    // Handles a reload only once a master model has arrived. While mMasterModel is
                    // still null, the flag stays set on the model and nothing is reloaded.
                    if (mReloadModel.isReloadClients()) {
                        if (mMasterModel != null) {
                            // On the unmigrated path the list is read again from SQLite, using the
                            // old sortType before it is reset to name. On the migrated path the
                            // list already in memory is only re-sorted, not reloaded.
                            if (!mMasterModel.isDbMigrated()) {
                                clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                            }
                            sortType = Utils.CLIENT_SORT_TYPE_NAME;
                            // Sorts by name, ignoring case. Example: "bob", "Alice", "carl" become
                            // "Alice", "bob", "carl".
                            clients.sort(new Comparator<ClientSort>() {
                                @Override
                                public int compare(ClientSort o1, ClientSort o2) {
                                    return o1.getName().compareToIgnoreCase(o2.getName());
                                }
                            });
                            clientSortAdapter.setClients(clients, sortType);
                            // Clears the flag before publishing the model back, so a later
                            // emission of the same object does not run the reload again.
                            mReloadModel.setReloadClients(false);
                            sharedReload.setReloadModel(mReloadModel);
                        }
                    }
                    if (mReloadModel.isNavigateToAppointmentsHistory()) {
                        // Opens the history screen for the client id carried by the reload model.
                        // The flag and id are then reset to false and 0 before publishing, so a
                        // repeated emission does not navigate a second time.
                        navigateToAppointmentsHistory(mReloadModel.getAppointmentsHistoryClientId());
                        mReloadModel.setNavigateToAppointmentsHistory(false);
                        mReloadModel.setAppointmentsHistoryClientId(0);
                        sharedReload.setReloadModel(mReloadModel);
                    }
                }
            }
        });

        appCompatEditTextNameOrPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Decides on the trimmed text. Non-blank text filters the full list by the trimmed
                // value, so "  Ann " filters by "Ann". Text that is empty or only spaces hands the
                // full list back in the current sort.
                if (s.toString().trim().length() > 0) {
                    clientSortAdapter.filter(s.toString().trim(), clients);
                } else {
                    clientSortAdapter.setClients(clients, sortType);
                }
            }
        });
        imageFilterViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires afterTextChanged, which already restores the list.
                // The setClients call below repeats that with the same list and mode, and then the
                // keyboard is hidden.
                appCompatEditTextNameOrPhone.setText("");
                appCompatEditTextNameOrPhone.clearFocus();
                clientSortAdapter.setClients(clients, sortType);
                Utils.hideKeyboard(context, view);
            }
        });
        imageFilterViewSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops this tap if any debounced control was accepted within
                // Utils.TIME_BUTTON_CLICK_PREVENT. Otherwise it records the tap's time.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
                // Wraps the context with the PopupMenu style so the sort menu uses the app's popup
                // theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(ctw, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_clients_sort, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (R.id.sortName == item.getItemId()) {
                            // The menu items check the timestamp that was set when the sort icon
                            // was tapped. If an item is picked within the threshold of opening the
                            // menu, this returns false and nothing changes.
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            // Sorting by name needs no subscription. It runs only when another
                            // mode is active, and it reloads from SQLite on the unmigrated path
                            // before sorting.
                            if (sortType != Utils.CLIENT_SORT_TYPE_NAME){
                                sortType = Utils.CLIENT_SORT_TYPE_NAME;
                                if (!mMasterModel.isDbMigrated()) {
                                    clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                                }
                                clients.sort(new Comparator<ClientSort>() {
                                    @Override
                                    public int compare(ClientSort o1, ClientSort o2) {
                                        return o1.getName().compareToIgnoreCase(o2.getName());
                                    }
                                });
                                clientSortAdapter.setClients(clients, sortType);
                            }
                        } else if (R.id.sortIncome == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            // The four remaining sorts are gated the same way. With no master
                            // model nothing happens, while the profile is loading a toast appears,
                            // and without an active subscription the user is sent to the
                            // subscriptions screen and the mode stays as it was.
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isSubsActive()) {

                                        if (sortType != Utils.CLIENT_SORT_TYPE_INCOME){
                                            sortType = Utils.CLIENT_SORT_TYPE_INCOME;
                                            // Before sorting, the unmigrated path reads the list
                                            // again from SQLite using the new mode. The migrated
                                            // path sorts the list already in memory.
                                            if (!mMasterModel.isDbMigrated()) {
                                                clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                                            }
                                            clients.sort(new Comparator<ClientSort>() {
                                                @Override
                                                public int compare(ClientSort o1, ClientSort o2) {
                                                    // Sorts by income, highest first, by passing o2
                                                    // before o1 to Integer.compare. Example: incomes
                                                    // 120, 500, 300 become 500, 300, 120.
                                                    return Integer.compare(o2.getIncome(), o1.getIncome());
                                                }
                                            });
                                            clientSortAdapter.setClients(clients, sortType);
                                        }

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (R.id.sortTips == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isSubsActive()) {

                                        if (sortType != Utils.CLIENT_SORT_TYPE_TIPS){
                                            sortType = Utils.CLIENT_SORT_TYPE_TIPS;
                                            if (!mMasterModel.isDbMigrated()) {
                                                clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                                            }
                                            clients.sort(new Comparator<ClientSort>() {
                                                @Override
                                                public int compare(ClientSort o1, ClientSort o2) {
                                                    // Sorts by tips, highest first, in the same
                                                    // swapped-argument way. Example: tips 5, 0, 12
                                                    // become 12, 5, 0.
                                                    return Integer.compare(o2.getTips(), o1.getTips());
                                                }
                                            });
                                            clientSortAdapter.setClients(clients, sortType);
                                        }

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (R.id.sortAppointments == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isSubsActive()) {

                                        if (sortType != Utils.CLIENT_SORT_TYPE_APPOINTMENTS){
                                            sortType = Utils.CLIENT_SORT_TYPE_APPOINTMENTS;
                                            if (!mMasterModel.isDbMigrated()) {
                                                clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                                            }
                                            clients.sort(new Comparator<ClientSort>() {
                                                @Override
                                                public int compare(ClientSort o1, ClientSort o2) {
                                                    // Sorts by appointment count, highest first.
                                                    // Example: counts 3, 9, 1 become 9, 3, 1.
                                                    return Integer.compare(o2.getAppointments(), o1.getAppointments());
                                                }
                                            });
                                            clientSortAdapter.setClients(clients, sortType);
                                        }

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (R.id.sortLastAppointment == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isSubsActive()) {

                                        if (sortType != Utils.CLIENT_SORT_TYPE_LAST_APPOINTMENT){
                                            sortType = Utils.CLIENT_SORT_TYPE_LAST_APPOINTMENT;
                                            if (!mMasterModel.isDbMigrated()) {
                                                clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                                            }
                                            clients.sort(new Comparator<ClientSort>() {
                                                @Override
                                                public int compare(ClientSort o1, ClientSort o2) {
                                                    // Sorts by timestamp, most recent first, using
                                                    // Long.compare. Example: a client with timestamp 200
                                                    // is placed before one with 100.
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });
                                            clientSortAdapter.setClients(clients, sortType);
                                        }

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        // Reports the click as handled even when a gate or a repeated mode meant
                        // nothing was done.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        floatingActionButtonClientsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(ctw, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_clients, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Client creation is gated. On the migrated path the clients model must be
                        // present, loaded and error-free, and the subscription must be active with
                        // type 2, otherwise the no-subscription dialog opens. The unmigrated path
                        // opens the create dialog with no subscription check. A toast appears
                        // while data is still loading.
                        if (R.id.clientsCreate == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isDbMigrated()) {
                                        if (mClientsModel != null) {
                                            if (!mClientsModel.isLoading() && !mClientsModel.isError()) {
                                                if(mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2){
                                                    startAlertDialogCreateClient();
                                                } else {
                                                    startAlertNoSubscription();
                                                }
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        startAlertDialogCreateClient();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (R.id.clientsImport == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isDbMigrated()) {
                                        if (mClientsModel != null) {
                                            if (!mClientsModel.isLoading() && !mClientsModel.isError()) {
                                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                                    // Reads the animation preference, which is true when
                                                    // it was never saved. It chooses between a delayed
                                                    // navigation with enter and exit animations and an
                                                    // immediate plain one.
                                                    boolean animation = sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true);
                                                    if (animation) {
                                                        // The Handler is created on the main thread, inside
                                                        // a click callback, so the runnable runs there after
                                                        // Utils.FRAGMENT_NAVIGATION_DELAY. The getView check
                                                        // skips navigation if this fragment's view was
                                                        // destroyed during the delay.
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (getView() == null) {
                                                                    return;
                                                                }
                                                                try {
                                                                    // requireNonNull turns a missing current destination
                                                                    // into a NullPointerException, which the catch below
                                                                    // handles. The destination check keeps this action
                                                                    // from being issued from another screen, for example
                                                                    // after an earlier tap has already navigated away.
                                                                    int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                                    if (actualFragmentId == R.id.clientsFragment) {
                                                                        Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToImportClientsFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                                                    }
                                                                } catch (NullPointerException e) {
                                                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                                                    // On that exception the error is logged and
                                                                    // ProcessPhoenix restarts the whole app process.
                                                                    ProcessPhoenix.triggerRebirth(context);
                                                                }
                                                            }
                                                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                                                    } else {
                                                        try {
                                                            int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                            if (actualFragmentId == R.id.clientsFragment) {
                                                                Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToImportClientsFragment(), new NavOptions.Builder().build());
                                                            }
                                                        } catch (NullPointerException e) {
                                                            Log.d("FS", "Navigation error: " + e.getMessage());
                                                            ProcessPhoenix.triggerRebirth(context);
                                                        }
                                                    }


                                                } else {
                                                    startAlertNoSubscription();
                                                }
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Unmigrated masters reach the import screen with no
                                        // subscription or clients-model checks, using the same
                                        // delayed or immediate navigation as above.
                                        boolean animation = sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true);
                                        if (animation) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getView() == null) {
                                                        return;
                                                    }
                                                    try {
                                                        int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                        if (actualFragmentId == R.id.clientsFragment) {
                                                            Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToImportClientsFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                                        }
                                                    } catch (NullPointerException e) {
                                                        Log.d("FS", "Navigation error: " + e.getMessage());
                                                        ProcessPhoenix.triggerRebirth(context);
                                                    }
                                                }
                                            }, Utils.FRAGMENT_NAVIGATION_DELAY);
                                        } else {
                                            try {
                                                int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                if (actualFragmentId == R.id.clientsFragment) {
                                                    Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToImportClientsFragment(), new NavOptions.Builder().build());
                                                }
                                            } catch (NullPointerException e) {
                                                Log.d("FS", "Navigation error: " + e.getMessage());
                                                ProcessPhoenix.triggerRebirth(context);
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (R.id.clientsGroups == item.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                                return false;
                            } else {
                                timeButtonClick = SystemClock.elapsedRealtime();
                            }
                            // The groups screen needs an active subscription on both paths. The
                            // migrated path also needs the clients model to be ready and the
                            // subscription type to be 2. If mClientsModel is null, nothing happens
                            // and no toast appears.
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isSubsActive()) {
                                        if (mMasterModel.isDbMigrated()) {
                                            if (mClientsModel != null) {
                                                if (!mClientsModel.isLoading() && !mClientsModel.isError()) {
                                                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                                        try {
                                                            int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                            if (actualFragmentId == R.id.clientsFragment) {
                                                                // Opens the groups dialog by its raw action id,
                                                                // without animation options and without the delay
                                                                // used for full screens.
                                                                Navigation.findNavController(view).navigate(R.id.action_clientsFragment_to_clientGroupsDialogFragment);
                                                            }
                                                        } catch (NullPointerException e) {
                                                            Log.d("FS", "Navigation error: " + e.getMessage());
                                                            ProcessPhoenix.triggerRebirth(context);
                                                        }
                                                    } else {
                                                        startAlertNoSubscription();
                                                    }
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } else {
                                            // Unmigrated masters with an active subscription open
                                            // the groups dialog directly, with no clients-model or
                                            // subscription-type check.
                                            try {
                                                int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                                                if (actualFragmentId == R.id.clientsFragment) {
                                                    Navigation.findNavController(view).navigate(R.id.action_clientsFragment_to_clientGroupsDialogFragment);
                                                }
                                            } catch (NullPointerException e) {
                                                Log.d("FS", "Navigation error: " + e.getMessage());
                                                ProcessPhoenix.triggerRebirth(context);
                                            }
                                        }
                                    } else {
                                        navigateToSubscriptions();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        clientSortAdapter.setOnClientClickListener(new ClientSortAdapter.OnClientClickListener() {
            @Override
            public void onClientClick(int id) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
                Bundle bundle = new Bundle();
                // Passes the tapped row's id under the "clientId" key. The dialog opens only while
                // this fragment is the current destination; otherwise the skip is logged.
                bundle.putInt("clientId", id);
                try {
                    int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                    if (actualFragmentId == R.id.clientsFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_clientsFragment_to_clienDialogFragment, bundle);
                    } else {
                        Log.d("FS", "Navigation skipped: current destination changed");
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is visible, the keyboard pans the window instead of resizing it.
        // onPause sets resize back, so the two calls must stay paired for other screens to keep
        // resize behaviour.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // METHODS

    private void setClients() {
        // The migrated path builds the list with MigratedHelper from the clients model's clients
        // and groups plus the month notes. The unmigrated path reads from SQLite. mMasterModel
        // must be set, and on the migrated path mClientsModel and mNotesModel too. The user
        // observer sets all three from one model before calling this.
        if (mMasterModel.isDbMigrated()) {
            clients = MigratedHelper.getClientsSort(mClientsModel.getClientsMigrated().getClients(),
                    mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
        } else {
            clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
        }
        // Resets the mode to name because the list is always sorted by name here. The mode given
        // to the adapter therefore matches the order it receives.
        sortType = Utils.CLIENT_SORT_TYPE_NAME;
        clients.sort(new Comparator<ClientSort>() {
            @Override
            public int compare(ClientSort o1, ClientSort o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        clientSortAdapter.setClients(clients, sortType);
    }

    private void navigateToSubscriptions() {
        // Called from the four paid sort items and from the groups item when no subscription is
        // active. The animation preference picks a delayed animated navigation or an immediate
        // plain one, both guarded by the same destination check.
        boolean animation = sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true);
        if (animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                        if (actualFragmentId == R.id.clientsFragment) {
                            Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToSubscriptionsFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            try {
                int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                if (actualFragmentId == R.id.clientsFragment) {
                    Navigation.findNavController(view).navigate(ClientsFragmentDirections.actionClientsFragmentToSubscriptionsFragment(), new NavOptions.Builder().build());
                }
            } catch (NullPointerException e) {
                Log.d("FS", "Navigation error: " + e.getMessage());
                ProcessPhoenix.triggerRebirth(context);
            }
        }
    }
    private void startAlertNoSubscription() {
        // Builds a new dialog on every call. The field keeps the latest one so the OK handler
        // dismisses the dialog it belongs to.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);
        builder.setView(dialogView);
        alertDialogNoOwnSubscription = builder.create();
        // The transparent window background lets the inflated layout's own background show as the
        // dialog's shape.
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a fixed 200 ms threshold against the shared timestamp. Example: with an
                // accepted menu tap at 5000, an OK tap at 5150 (150 ms later) is ignored and one
                // at 5200 closes the dialog.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    /**
     * Both branches post the navigation after the same delay and differ only in whether animations
     * are attached. clientId is captured by the runnable and passed through the generated action's
     * setter.
     */
    private void navigateToAppointmentsHistory(int clientId) {
        boolean animation = sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true);
        if (animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                        if (actualFragmentId == R.id.clientsFragment) {
                            ClientsFragmentDirections.ActionClientsFragmentToAppointmentsHistoryFragment action = ClientsFragmentDirections.actionClientsFragmentToAppointmentsHistoryFragment();
                            action.setClientIdArg(clientId);
                            Navigation.findNavController(view).navigate(action, new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        int actualFragmentId = Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId();
                        if (actualFragmentId == R.id.clientsFragment) {
                            ClientsFragmentDirections.ActionClientsFragmentToAppointmentsHistoryFragment action = ClientsFragmentDirections.actionClientsFragmentToAppointmentsHistoryFragment();
                            action.setClientIdArg(clientId);
                            Navigation.findNavController(view).navigate(action, new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        }
    }

    private void startAlertDialogCreateClient() {
        // Shows the dialog first and then fills the group spinner. All validation and the write
        // happen in the OK handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_client, null);
        AppCompatEditText appCompatEditTextName = dialogView.findViewById(R.id.appCompatEditTextName);
        AppCompatEditText appCompatEditTextPhoneNumber = dialogView.findViewById(R.id.appCompatEditTextPhoneNumber);
        AppCompatEditText appCompatEditTextClientComment = dialogView.findViewById(R.id.appCompatEditTextClientComment);
        AppCompatSpinner appCompatSpinnerClientGroup = dialogView.findViewById(R.id.appCompatSpinnerClientGroup);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);
        builder.setView(dialogView);
        alertDialogCreateClient = builder.create();
        Objects.requireNonNull(alertDialogCreateClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateClient.show();
        // Chooses where the groups come from. A migrated master with a clients model uses its
        // groups through MigratedHelper; a migrated master without one, or an unmigrated master,
        // reads SQLite. With no master model the list stays empty and so does the spinner.
        List<ClientGroup> clientGroups = new ArrayList<>();
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                } else {
                    clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                }
            } else {
                clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
            }
        }

        // Copies id, name and colour into an array whose indexes match spinner positions, so
        // onItemSelected can map a position straight to a group id.
        SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
        for (int i = 0; i < clientGroups.size(); i++) {
            spinnerClientGroups[i] = new SpinnerClientGroup();
            spinnerClientGroups[i].setId(clientGroups.get(i).getId());
            spinnerClientGroups[i].setName(clientGroups.get(i).getName());
            spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());
        }
        SpinnerClientGroupAdapter spinnerClientGroupAdapter = new SpinnerClientGroupAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups);
        appCompatSpinnerClientGroup.setAdapter(spinnerClientGroupAdapter);
        // Without an active subscription the spinner is disabled, so the new client gets whatever
        // selectedClientGroupId already holds.
        if (mMasterModel.isSubsActive()) {
            appCompatSpinnerClientGroup.setFocusable(true);
            appCompatSpinnerClientGroup.setEnabled(true);
            appCompatSpinnerClientGroup.setClickable(true);
        } else {
            appCompatSpinnerClientGroup.setFocusable(false);
            appCompatSpinnerClientGroup.setClickable(false);
            appCompatSpinnerClientGroup.setEnabled(false);
        }
        appCompatSpinnerClientGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the position directly in spinnerClientGroups, the same array the
                // adapter was built from, so the position is always a valid index.
                selectedClientGroupId = spinnerClientGroups[position].getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
                // A name is required. If it is empty or only spaces, the tap does nothing and no
                // toast appears.
                if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().trim().length() > 0) {

                    // Removes single quotes from the trimmed name, for example "O'Neil" becomes
                    // "ONeil". The comment below is cleaned the same way.
                    String clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                    String clientPhoneNumber = "";
                    if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                        // Cleans the phone number: trim, then remove quotes, dashes and spaces.
                        // Example: " 555-12 34 " gives "555-12 34", then "55512 34", then
                        // "5551234".
                        clientPhoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim();
                        clientPhoneNumber = clientPhoneNumber.replace("'", "");
                        clientPhoneNumber = clientPhoneNumber.replace("-", "");
                        clientPhoneNumber = clientPhoneNumber.replace(" ", "");
                    }
                    String clientComment = "";
                    if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                        clientComment = appCompatEditTextClientComment.getText().toString().trim();
                        clientComment = clientComment.replace("'", "");
                    }

                    // Checks for duplicates: an exact, case-sensitive match of an existing getD
                    // value to the name, or, when a phone was entered, of getE to the cleaned
                    // phone. Every client is scanned, and one match is enough. Example: an
                    // existing "Anna" blocks "Anna" but not "anna".
                    if (mMasterModel.isDbMigrated()) {
                        boolean findEqual = false;
                        for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                            if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                findEqual = true;
                            }
                            if (clientPhoneNumber.length() > 0) {
                                if (mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(clientPhoneNumber)) {
                                    findEqual = true;
                                }
                            }
                        }
                        if (findEqual) {
                            Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                        } else {
                            // Starts the delayed spinner and disables OK so a second tap cannot
                            // start another transaction while this one is pending. The failure
                            // handler undoes both, and success dismisses the dialog.
                            showLoading();
                            appCompatButtonOk.setEnabled(false);
                            // The whole client list lives in one document, under the path masters,
                            // then the master id, then database, then clients. Every create
                            // therefore reads and rewrites that single document.
                            DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                    .collection("database").document("clients");
                            // Copies the values into effectively final locals so the anonymous
                            // transaction function can capture them.
                            String finalClientPhoneNumber = clientPhoneNumber;
                            String finalClientComment = clientComment;
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                @Override
                                public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

                                    // Firestore may run apply again if the document changes while
                                    // the transaction is open. Each run reads a fresh snapshot, so
                                    // the new id always comes from the latest clientLastId.
                                    DocumentSnapshot snapshot = transaction.get(documentReferenceClients);
                                    ClientsMigrated clientsMigrated = snapshot.toObject(ClientsMigrated.class);
                                    if (clientsMigrated != null) {
                                        // The new id is the stored last id plus one, for example
                                        // 41 gives 42. The same update writes it back as
                                        // clientLastId, so the next client gets 43.
                                        int newClientId = clientsMigrated.getClientLastId() + 1;

                                        // Fills the new entry: A gets the new id, B the selected
                                        // group, D the name, E the phone and F the comment. C and
                                        // G through L are set to empty strings, and M to false.
                                        ClientMigrated clientMigrated = new ClientMigrated();
                                        clientMigrated.setA(newClientId);
                                        clientMigrated.setB(selectedClientGroupId);
                                        clientMigrated.setC("");
                                        clientMigrated.setD(clientName);
                                        clientMigrated.setE(finalClientPhoneNumber);
                                        clientMigrated.setF(finalClientComment);
                                        clientMigrated.setG("");
                                        clientMigrated.setH("");
                                        clientMigrated.setI("");
                                        clientMigrated.setJ("");
                                        clientMigrated.setK("");
                                        clientMigrated.setL("");
                                        clientMigrated.setM(false);

                                        // One update writes both fields, so the id counter and the
                                        // array cannot drift apart. arrayUnion adds the entry
                                        // unless an equal element is already there. If the
                                        // snapshot did not map to an object, nothing is written
                                        // and the transaction still succeeds.
                                        transaction.update(documentReferenceClients, "clientLastId", newClientId, "clients", FieldValue.arrayUnion(clientMigrated));
                                    }

                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("FS", "Transaction success!");
                                    hideLoading();
                                    // Adds one read and one write to the master's stored counters,
                                    // for example 10 becomes 11. This handler does not touch the
                                    // list itself; the list changes only when setClients runs
                                    // again.
                                    int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();
                                    int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                                    alertDialogCreateClient.dismiss();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // On failure the spinner is hidden, OK is enabled again and an
                                    // error toast appears. The dialog stays open with the typed
                                    // values, so the user can retry.
                                    Log.d("FS", "Transaction failure.", e);
                                    hideLoading();
                                    appCompatButtonOk.setEnabled(true);
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        // The helper decides whether the client can be created. When it returns
                        // false, the same "client exists" toast is shown and the dialog stays
                        // open.
                        boolean isCreateSuccess = SQLiteHelper.getInstance(context).createClient(sqLiteDatabase, clientName, clientPhoneNumber, clientComment, selectedClientGroupId);
                        if (isCreateSuccess) {
                            // After a successful insert the list is read again from SQLite and
                            // shown in name order, so the new client appears at once.
                            sortType = Utils.CLIENT_SORT_TYPE_NAME;
                            clients = SQLiteHelper.getInstance(context).getClientsSort(sortType);
                            clients.sort(new Comparator<ClientSort>() {
                                @Override
                                public int compare(ClientSort o1, ClientSort o2) {
                                    return o1.getName().compareToIgnoreCase(o2.getName());
                                }
                            });
                            clientSortAdapter.setClients(clients, sortType);
                            alertDialogCreateClient.dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_LONG).show();
                        }
                    }


                }
            }
        });
    }

    private void showLoading() {
        // Shows the progress dialog only after Utils.QUERY_LOADING_DELAY, so a transaction that
        // finishes sooner never makes it appear. Each call creates a new handler and replaces the
        // stored one.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        // Removes every pending callback on the stored handler, so a show that has not fired yet
        // never happens. It then dismisses the dialog in case it is already up.
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }

}
