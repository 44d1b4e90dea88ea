package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.DayMigratedAdapter;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one saloon master's month calendar. It reacts to activity-scoped shared ViewModels, so its
 * state survives the view and is shared with sibling screens.
 */
public class MasterFragment extends Fragment {
    private AlertDialog alertDialogNoteChangeError;
    private AlertDialog alertDialogNoteNotExistsError;
    private AlertDialog alertDialogNoPermissions;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogNoSubscription;
    private AlertDialog alertDialogConfirmDeleteEmptySeatsMonth;
    private AlertDialog alertDialogConnectionProblem;
    private Handler handlerTextView;
    private FirebaseFirestore firebaseFirestore;
    private String masterId = "";
    private String masterName = "";
    private String masterTimeZone = "";
    private Handler handlerCircleLoading;
    private SelectedMasterModel mSelectedMasterModel;

    private MasterModel mMasterModel;
    private boolean edit = false;
    private boolean subsActive = false;
    private boolean masterIsOnline = false;
    private boolean firstCall = true;
    private long timeButtonClick = 0;
    private int masterRemindersTime = 0;
    private int reads = 0;
    private int writes = 0;
    private int readsNotesListenerAtLaunch = 0;
    private boolean firstStart = true;
    private boolean createCalendar = true;
    private boolean noteTransferChangeError = false;
    private boolean noteTransferIsExists = false;
    private boolean masterIsReminders = false;
    private String currentMonthName = "";
    private String currentMonthNumber = "";
    private String currentMonthYear = "";
    private View view;
    private Context context;
    private ImageFilterView imageFilterViewPhoto;

    private TextView textViewName;
    private TextView textViewSpeciality;
    private ProgressBar progressBar;
    private TextView textViewMonth;
    private TextView textViewCurrentYear;
    private ImageFilterView imageFilterViewPrevious;
    private ImageFilterView imageFilterViewNext;
    private RecyclerView recyclerViewDays;
    private FloatingActionButton floatingActionButtonMasterMenu;
    private AppCompatButton appCompatButtonFinishCopy;
    private AppCompatButton appCompatButtonCancelTransfer;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesSchedule;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedReloadSM sharedReloadSM;
    private SharedUser sharedUser;

    private ReloadSMModel mReloadSMModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ZonedDateTime zonedDateTimeCurrentMonth;
    private ZonedDateTime zonedDateTimeSelectedMonth;
    private DayMigratedAdapter dayMigratedAdapter;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private FinanceModel mFinanceModel;

    private List<ZonedDateTime> daysMigrated = new ArrayList<>();
    private List<NoteMigrated> migratedNotesForCopySchedule = new ArrayList<>();

    private ListenerRegistration listenerRegistrationNotes;
    private ListenerRegistration listenerRegistrationClients;
    private ListenerRegistration listenerRegistrationServices;
    private ListenerRegistration listenerRegistrationPhotos;
    private ListenerRegistration listenerRegistrationFinance;

    @Override
    public View onCreateView(
        LayoutInflater layoutInflater,
        ViewGroup viewGroup,
        Bundle savedInstanceState) {

        view = layoutInflater.inflate(R.layout.fragment_master, viewGroup, false);

        // Uses the inflater's context, which carries the fragment's theme. The dialogs and popup
        // menu are built from this context.
        context = layoutInflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        // Three separate preference files, each opened in private mode, so only this app can read
        // them.
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);

        alertDialogProgressCircle = Utils.createProgressCircle(context);

        imageFilterViewPhoto = view.findViewById(R.id.imageFilterViewPhoto);
        textViewName = view.findViewById(R.id.textViewName);
        textViewSpeciality = view.findViewById(R.id.textViewSpeciality);
        progressBar = view.findViewById(R.id.progressBar);
        textViewMonth = view.findViewById(R.id.textViewMonth);
        textViewCurrentYear = view.findViewById(R.id.textViewCurrentYear);
        imageFilterViewPrevious = view.findViewById(R.id.imageFilterViewPrevious);
        imageFilterViewNext = view.findViewById(R.id.imageFilterViewNext);
        recyclerViewDays = view.findViewById(R.id.recyclerViewDays);
        floatingActionButtonMasterMenu = view.findViewById(R.id.floatingActionButtonMasterMenu);
        appCompatButtonFinishCopy = view.findViewById(R.id.appCompatButtonFinishCopy);
        appCompatButtonCancelTransfer = view.findViewById(R.id.appCompatButtonCancelTransfer);

        sharedReloadSM = new ViewModelProvider(requireActivity()).get(SharedReloadSM.class);
        // ReloadSMModel carries one-shot flags. Each handled flag is cleared and the model is
        // posted back. LiveData replays its last value to new observers, so without clearing, a
        // recreated view would enter or leave a mode again. The repost calls onChanged again with
        // the flag false, so it does not loop.
        sharedReloadSM.getReloadSMModel().observe(getViewLifecycleOwner(), new Observer<ReloadSMModel>() {
            @Override
            public void onChanged(ReloadSMModel reloadSMModelTemp) {
                if (reloadSMModelTemp != null) {
                    mReloadSMModel = reloadSMModelTemp;
                    if (reloadSMModelTemp.isCopyScheduleModeOn()) {
                        Log.d("FS", "reloadSMModel.isCopyScheduleModeOn()");
                        // This dereferences dayMigratedAdapter, so a mode flag must not arrive
                        // before the calendar adapter exists.
                        dayMigratedAdapter.setCopyScheduleState(true, reloadSMModelTemp.getCopyScheduleDate());
                        // Starts an empty list for each copy session so notes from an earlier
                        // session are not carried into the next copy.
                        migratedNotesForCopySchedule = new ArrayList<>();
                        // The month arrows are hidden while copying, so the month shown cannot
                        // change mid-session. They come back only when copy mode is switched off.
                        imageFilterViewPrevious.setVisibility(View.INVISIBLE);
                        imageFilterViewNext.setVisibility(View.INVISIBLE);
                        // The finish button slides up by animating bottomMargin from 0 to 22dp
                        // over 300 ms. At interpolatedTime 0.5 the margin is 11dp in pixels. The
                        // animation always starts from 0, not from the current margin.
                        final int newBottomMargin = Utils.dpToPx(22, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonFinishCopy.getLayoutParams();
                                // The int cast truncates toward zero, so intermediate frames can
                                // be up to one pixel short. The final frame, at interpolatedTime
                                // 1.0, gives the full value.
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonFinishCopy.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonFinishCopy.startAnimation(animation);
                        // Clears only the handled flag on the cached model. The other flags keep
                        // whatever the incoming model held.
                        mReloadSMModel.setCopyScheduleModeOn(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    if (reloadSMModelTemp.isCopyScheduleModeOff()) {
                        Log.d("FS", "reloadSMModel.isCopyScheduleModeOff()");
                        // The adapter leaves copy state before copyScheduleMigrated runs on the
                        // notes collected during the session.
                        dayMigratedAdapter.setCopyScheduleState(false, "");
                        copyScheduleMigrated();
                        imageFilterViewPrevious.setVisibility(View.VISIBLE);
                        imageFilterViewNext.setVisibility(View.VISIBLE);
                        // Animates the margin from 0 to -122dp, moving the button below the bottom
                        // edge. At interpolatedTime 0.5 it is -61dp.
                        final int newBottomMargin = Utils.dpToPx(-122, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonFinishCopy.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonFinishCopy.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonFinishCopy.startAnimation(animation);
                        mReloadSMModel.setCopyScheduleModeOff(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    if (reloadSMModelTemp.isTransferNoteModeOn()) {
                        Log.d("FS", "reloadSMModel.isTransferNoteModeOn()");
                        dayMigratedAdapter.setTransferNoteState(true);
                        // Same slide-in as the finish button, but for the cancel-transfer button.
                        // Month arrows stay visible in transfer mode.
                        final int newBottomMargin = Utils.dpToPx(22, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonCancelTransfer.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonCancelTransfer.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonCancelTransfer.startAnimation(animation);
                        mReloadSMModel.setTransferNoteModeOn(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    if (reloadSMModelTemp.isTransferNoteModeOff()) {
                        Log.d("FS", "reloadSMModel.isTransferNoteModeOff()");
                        dayMigratedAdapter.setTransferNoteState(false);
                        final int newBottomMargin = Utils.dpToPx(-122, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonCancelTransfer.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonCancelTransfer.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonCancelTransfer.startAnimation(animation);
                        mReloadSMModel.setTransferNoteModeOff(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                }
            }
        });

        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModelTemp) {
                if (saloonMastersEntityModelTemp != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModelTemp;
                }
            }
        });

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // setMaster runs only for the first non-null user. Later user updates only
                    // refresh the cached master, saloon and saloon-masters models. firstCall is a
                    // field, not reset in onCreateView, so a new view on the same fragment
                    // instance does not call setMaster again.
                    if (firstCall) {
                        firstCall = false;
                        setMaster();
                    }
                }
            }
        });

        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), new Observer<SelectedMasterModel>() {
            @Override
            public void onChanged(SelectedMasterModel selectedMasterModel) {
                if (selectedMasterModel != null) {
                    mSelectedMasterModel = selectedMasterModel;
                    mNotesModel = selectedMasterModel.getNotesModel();
                    mClientsModel = selectedMasterModel.getClientsModel();
                    mServicesModel = selectedMasterModel.getServicesModel();
                    mPhotosModel = selectedMasterModel.getPhotosModel();
                    mFinanceModel = selectedMasterModel.getFinanceModel();
                    // The progress bar shows while any of the five models is loading. It is hidden
                    // only when all five have finished.
                    if (selectedMasterModel.getNotesModel().isLoading() ||
                        selectedMasterModel.getClientsModel().isLoading() ||
                        selectedMasterModel.getServicesModel().isLoading() ||
                        selectedMasterModel.getPhotosModel().isLoading() ||
                        selectedMasterModel.getFinanceModel().isLoading()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (!selectedMasterModel.getNotesModel().isLoading() &&
                        !selectedMasterModel.getClientsModel().isLoading() &&
                        !selectedMasterModel.getServicesModel().isLoading() &&
                        !selectedMasterModel.getPhotosModel().isLoading() &&
                        !selectedMasterModel.getFinanceModel().isLoading()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // If all five finished but any reports an error, the calendar is neither
                        // built nor refreshed. It keeps its previous contents, and only the
                        // progress bar is hidden.
                        if (!selectedMasterModel.getNotesModel().isError() &&
                            !selectedMasterModel.getClientsModel().isError() &&
                            !selectedMasterModel.getServicesModel().isError() &&
                            !selectedMasterModel.getPhotosModel().isError() &&
                            !selectedMasterModel.getFinanceModel().isError()) {
                            // The first fully successful load builds the calendar. Every later one
                            // only pushes notes and weekends into the existing adapter.
                            if (createCalendar) {
                                createCalendar = false;
                                createCalendar();
                            } else {
                                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                                // Only the month whose id equals currentMonthYear is refreshed. If
                                // none matches, the adapter keeps its old data. There is no break,
                                // so if ids repeat, the last match wins.
                                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                                    if (monthNotesMigrated.get(i).getId().equals(currentMonthYear)) {
                                        dayMigratedAdapter.setNotes(monthNotesMigrated.get(i).getNotes(), masterIsOnline);
                                        dayMigratedAdapter.setWeekends(monthNotesMigrated.get(i).getWeekends());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        floatingActionButtonMasterMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 250 ms debounce. timeButtonClick is shared by the menu button, the menu items
                // and the finish button, so a tap on any of them blocks the others for 250 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(contextWrapper, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_master, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (R.id.deleteEmptySeatsMonthMaster == menuItem.getItemId()) {
                            // Opening the menu has just set timeButtonClick. An item picked within
                            // 250 ms of opening is therefore ignored and returns false.
                            if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                                return false;
                            }
                            timeButtonClick = SystemClock.elapsedRealtime();
                            // Deleting empty seats needs an active subscription whose type is 2.
                            // Any other type, or an inactive subscription, shows the
                            // no-subscription dialog instead.
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                startAlertDeleteEmptySeatsMonth();
                            } else {
                                startAlertNoSubscription();
                            }
                        } else if (R.id.copyEmptySeatsMonthForClientMaster == menuItem.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                                return false;
                            }
                            timeButtonClick = SystemClock.elapsedRealtime();
                            // Copying empty seats has no subscription check here, unlike deleting
                            // them.
                            copyEmptySeats();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        appCompatButtonFinishCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the debounce timestamp, so tapping finish right after a menu action does
                // nothing.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // cancelCopyScheduleState is called on tap. Copy-mode exit, including
                // copyScheduleMigrated, is driven from the ReloadSMModel observer above.
                cancelCopyScheduleState();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after the fragment is created does not start the notes listener. Every
        // later resume does, which pairs with stopListeners in onDestroyView. firstStart is never
        // reset, so only the very first resume of this instance is skipped.
        if (firstStart) {
            firstStart = false;
        } else {
            startNotesListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("FS", "onDestroyView()");
        // Listeners are stopped with the view because their callbacks update views that no longer
        // exist after this point.
        stopListeners();
    }

}
