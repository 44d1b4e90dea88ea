package com.sollatix.checkinbeauty.screens.schedule.day;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one schedule day. It lists the day's appointments and offers actions: copy the empty
 * seats, copy the schedule, delete the empty seats, and toggle the weekend flag. Most results
 * reach the host by mutating the shared ReloadModel and re-posting it through SharedReload, then
 * dismissing.
 */
public class DayDialogFragment extends DialogFragment {

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private View view;
    private TextView textViewDate;
    private TextView textViewCopyEmptySeatsOfThisDay;
    private TextView textViewDeleteEmptySeats;
    private TextView textViewCopyScheduleOfThisDay;
    private TextView textViewWeekend;
    private TextView textViewIncome;
    private TextView textViewTips;
    private TextView textViewExpenses;
    private RecyclerView recyclerViewAppointments;
    private DayAppointmentsAdapter dayAppointmentsAdapter;
    private AppCompatButton appCompatButtonOk;
    private ProgressBar progressBar;
    /**
     * One timestamp is shared by every click handler here, including the confirm dialog's Yes/No
     * buttons, so a tap on any control within 250 ms of a tap on any other control is ignored.
     */
    private long timeButtonClick = 0;
    private long timestamp = 0;
    private String date = "";
    private String monthYear = "";
    private String currency = "USD";
    private int position = -1;
    private boolean weekend = false;
    /**
     * Set to true every time this dialog posts a ReloadModel to sharedReload.
     */
    private boolean setReloadModel = false;
    private boolean clientChanged = false;
    /**
     * Makes the first non-null UserModel render the day exactly once. Later emissions re-render
     * only when clientChanged is true.
     */
    private boolean setDay = true;
    private AlertDialog alertDialogConfirmDeleteEmptySeatsDay;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Handler handlerCircleLoading;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;
    /**
     * Passed unchanged to the ReloadModel when copy-schedule mode is turned on.
     */
    private List<String> timesForCopySchedule = new ArrayList<>();
    /**
     * Each entry is written to the clipboard followed by two spaces. An empty list means nothing
     * is copied and a toast is shown instead.
     */
    private List<String> emptySeatsInFuture = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when this fragment is not shown as a dialog, so requireNonNull
        // throws there. The transparent background lets the layout's own shape show.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_day, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The single shared helper's writable database. It is used for the local-only deletes and
        // the weekend toggles.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesSMSRemindersTemplate = context.getSharedPreferences("shared_preferences_sms_reminders_template",
                Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template",
                Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // A missing preference counts as true, so dialogs animate by default.
        boolean animateDialogs = sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs",
                true);
        if (animateDialogs) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                    .getAttributes().windowAnimations = R.style.DialogAnim;
        }
        // Created up front so the delayed Runnable in the delete transaction can show it without
        // building it first.
        alertDialogProgressCircle = Utils.createProgressCircle(context);
        textViewDate = view.findViewById(R.id.textViewDate);
        textViewCopyEmptySeatsOfThisDay = view.findViewById(R.id.textViewCopyEmptySeatsOfThisDay);
        textViewDeleteEmptySeats = view.findViewById(R.id.textViewDeleteEmptySeats);
        textViewCopyScheduleOfThisDay = view.findViewById(R.id.textViewCopyScheduleOfThisDay);
        textViewWeekend = view.findViewById(R.id.textViewWeekend);
        textViewIncome = view.findViewById(R.id.textViewIncome);
        textViewTips = view.findViewById(R.id.textViewTips);
        textViewExpenses = view.findViewById(R.id.textViewExpenses);
        recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        progressBar = view.findViewById(R.id.progressBar);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        // Read once per view creation. A currency change made while the dialog is open does not
        // reach the adapter.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                RecyclerView.VERTICAL, false));
        dayAppointmentsAdapter = new DayAppointmentsAdapter(context, currency);
        recyclerViewAppointments.setAdapter(dayAppointmentsAdapter);
        // These ViewModels are scoped to the activity, so the host and this dialog share one
        // instance. The observers are bound to the view lifecycle and stop when the view is
        // destroyed.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                // Null emissions are ignored, which keeps the last non-null entity model.
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mServicesModel = userModel.getServicesModel();
                    mPhotosModel = userModel.getPhotosModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // Both flags can be true in the same emission. In that case setDay() runs
                    // twice in a row.
                    if (setDay) {
                        setDay = false;
                        setDay();
                    }
                    if (clientChanged) {
                        clientChanged = false;
                        setDay();
                    }
                }
            }
        });
        textViewCopyEmptySeatsOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Example with the month-name and weekday options on: day "5", month "MARCH" and
                // weekday "monday" give "5 March Monday:". Without the month name the parts are
                // joined as dayOfMonth + "." + number.
                if (emptySeatsInFuture.size() > 0) {
                    String dayOfMonth = Utils.getDayOfMonthFromTimestamp(timestamp);
                    String nameDayOfWeek = Utils.getDayOfWeekFromTimestamp(timestamp);
                    // Recapitalises to an upper-case first letter and lower-case rest, e.g.
                    // "MONDAY" becomes "Monday".
                    nameDayOfWeek = nameDayOfWeek.substring(0, 1).toUpperCase()
                            + nameDayOfWeek.substring(1).toLowerCase();
                    String monthName = Utils.getMonthNameFromTimestamp(timestamp, true);
                    monthName = monthName.substring(0, 1).toUpperCase() +
                            monthName.substring(1).toLowerCase();
                    String number = Utils.getNumberFromTimestamp(timestamp);
                    String stringDate;
                    // Both options default as shown: month name off, weekday on.
                    if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name",
                            false)) {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday",
                                true)) {
                            stringDate = dayOfMonth + " " + monthName + " " + nameDayOfWeek + ":";
                        } else {
                            stringDate = dayOfMonth + " " + monthName + ":";
                        }
                    } else {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday",
                                true)) {
                            stringDate = dayOfMonth + "." + number + " " + nameDayOfWeek + ":";
                        } else {
                            stringDate = dayOfMonth + "." + number + ":";
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    // Resulting text: the localized header, a space, the date, a newline, then
                    // every seat followed by two spaces. Seats "10:00" and "12:30" give "10:00
                    // 12:30  ", with trailing spaces kept.
                    stringBuilder.append(context.getString(R.string.empty_seats_on)).append(" ").append(stringDate).append("\n");
                    for (int i = 0; i < emptySeatsInFuture.size(); i++) {
                        stringBuilder.append(emptySeatsInFuture.get(i)).append("  ");
                    }
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", stringBuilder.toString());
                    // getSystemService can return null. The toast and dismiss still run even if
                    // nothing was copied.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied),
                            Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        textViewCopyScheduleOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Migrated accounts need an active subscription of type 2, otherwise the
                // no-subscription alert is shown. Non-migrated accounts need any active
                // subscription, otherwise the host is asked to navigate to subscriptions.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isDbMigrated()) {
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                // The shared model is mutated in place and then re-posted so
                                // observers are notified of the change.
                                mReloadModel.setCopyScheduleDate(date);
                                mReloadModel.setTimesForCopySchedule(timesForCopySchedule);
                                mReloadModel.setCopyScheduleModeOn(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            } else {
                                startAlertNoSubscription();
                            }
                        } else {
                            if (mMasterModel.isSubsActive()) {
                                mReloadModel.setCopyScheduleDate(date);
                                mReloadModel.setTimesForCopySchedule(timesForCopySchedule);
                                mReloadModel.setCopyScheduleModeOn(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            } else {
                                mReloadModel.setNavigateToSubscriptions(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            }
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        textViewDeleteEmptySeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // This local view shadows the fragment's view field inside the listener.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
                TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
                String question = context.getString(R.string.dialog_confirm_delete_empty_seats_day);
                textViewConfirmQuestion.setText(question);
                AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
                AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);
                alertDialogBuilder.setView(view);
                // Replaced on every tap. The Yes/No handlers dismiss whichever dialog was created
                // last.
                alertDialogConfirmDeleteEmptySeatsDay = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsDay.getWindow())
                        .setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogConfirmDeleteEmptySeatsDay.show();
                appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mis-click prevention, using threshold of 250 ms
                        if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        alertDialogConfirmDeleteEmptySeatsDay.dismiss();
                    }
                });
                appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mis-click prevention, using threshold of 250 ms
                        if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        alertDialogConfirmDeleteEmptySeatsDay.dismiss();
                        // Network is required before any branch runs, including the branch that
                        // only deletes from SQLite.
                        boolean isNetworkAvailable = Utils.isNetworkAvailable(context);
                        if (isNetworkAvailable) {
                            // With a null master model the tap does nothing after the confirm
                            // dialog has closed.
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    if (mMasterModel.isDbMigrated()) {
                                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                            deleteEmptySeatsMigrated();
                                        } else {
                                            startAlertNoSubscription();
                                        }
                                    } else {
                                        // Non-migrated data, signed in, subscription type 2: the
                                        // empty seats are removed from Firestore and SQLite. Every
                                        // other non-migrated case deletes only locally.
                                        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                            // The spinner appears only if the transaction takes
                                            // longer than 300 ms. Both listeners cancel the
                                            // pending show and dismiss the spinner if it is shown.
                                            handlerCircleLoading = new Handler();
                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertDialogProgressCircle.show();
                                                }
                                            }, 300L);
                                            // The non-migrated notes path is
                                            // masters/{id}/notes/{monthYear}. The migrated weekend
                                            // toggle uses
                                            // masters/{id}/database/notes/notes/{monthYear}.
                                            final DocumentReference sfDocRef = firebaseFirestore
                                                    .collection("masters")
                                                    .document(mMasterModel.getId())
                                                    .collection("notes")
                                                    .document(monthYear);
                                            // Firestore may run this function more than once under
                                            // contention, so everything inside it, the SQLite
                                            // delete included, must be safe to repeat.
                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    FirestoreMonthNotes firestoreMonthNotes = transaction.get(sfDocRef)
                                                            .toObject(FirestoreMonthNotes.class);
                                                    // A missing or unparseable month document skips the
                                                    // Firestore part, but the SQLite delete still runs.
                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> list = firestoreMonthNotes.getNotes();
                                                        for (int j = 0; j < list.size(); j++) {
                                                            // An empty seat is a note whose timestamp equals
                                                            // this day's timestamp and whose clientId is "".
                                                            // Notes with a client are kept.
                                                            if (list.get(j).getTimestamp() == timestamp) {
                                                                if (list.get(j).getClientId().equals("")) {
                                                                    // arrayRemove matches the whole serialized note, so
                                                                    // each matching note gets its own update in the same
                                                                    // transaction.
                                                                    transaction.update(sfDocRef, "notes",
                                                                            FieldValue.arrayRemove(list.get(j)));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // The local delete is keyed by the date string,
                                                    // while the Firestore match uses the timestamp.
                                                    SQLiteHelper.getInstance(context)
                                                            .deleteEmptySeatsDay(sqLiteDatabase, date);
                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Log.d("FS", "Transaction success!");
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }
                                                    mReloadModel.setMonthNotes(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    Log.w("FS", "Transaction failure.", e);
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }
                                                    // Failure is handled exactly like success: the host
                                                    // is told to reload month notes and the dialog
                                                    // closes, with no error shown.
                                                    mReloadModel.setMonthNotes(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();
                                                }
                                            });
                                        } else {
                                            // Local-only delete. Ads are also requested here, but
                                            // not after the Firestore path.
                                            SQLiteHelper.getInstance(context).deleteEmptySeatsDay(sqLiteDatabase, date);
                                            mReloadModel.setMonthNotes(true);
                                            mReloadModel.setShowAds(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
        // Toggles the day off. The weekend field decides whether the date is added or removed.
        textViewWeekend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A null master model just closes the dialog. Unlike the other actions, this
                // handler has no loading check.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            DocumentReference sfMonthNotesDocRef = firebaseFirestore
                                    .collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("notes")
                                    .collection("notes")
                                    .document(monthYear);
                            if (weekend) {
                                showLoading();
                                // arrayRemove drops every copy of the date, and arrayUnion adds it
                                // only if absent, so repeating either call leaves the same array.
                                // update() fails if the month document does not exist.
                                sfMonthNotesDocRef.update("weekends",
                                        FieldValue.arrayRemove(date))
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                hideLoading();
                                                dismiss();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        hideLoading();
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_ocurred_please_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                showLoading();
                                sfMonthNotesDocRef.update("weekends",
                                        FieldValue.arrayUnion(date))
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                hideLoading();
                                                dismiss();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        hideLoading();
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_ocurred_please_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            startAlertNoSubscription();
                        }
                    } else {
                        // Local toggle. The host receives the date and list position, and position
                        // keeps its -1 default unless it has been set.
                        if (weekend) {
                            SQLiteHelper.getInstance(context)
                                    .removeWeekend(sqLiteDatabase, date);
                            mReloadModel.setDateToCancelWeekend(date);
                            mReloadModel.setPositionToCancelWeekend(position);
                        } else {
                            SQLiteHelper.getInstance(context)
                                    .addWeekend(sqLiteDatabase, date);
                            mReloadModel.setDateToAddWeekend(date);
                            mReloadModel.setPositionToAddWeekend(position);
                        }
                        mReloadModel.setShowAds(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });
        dayAppointmentsAdapter.setOnDayAnyRemindClickListener(new DayAppointmentsAdapter.OnDayAnyRemindClickListener() {
            @Override
            public void onDayAnyRemindClick(int clientId, String clientFirestoreId,
                                            String clientMasterFirestoreId,
                                            String phoneNumber,
                                            String telegram,
                                            String facebook,
                                            String instagram) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            if (mMasterModel.isDbMigrated()) {
                                // A non-empty owner id means the adapter already supplied the
                                // contact fields, so a minimal profile is built from them.
                                // Otherwise the profile is looked up in the migrated clients,
                                // groups and month notes.
                                if (clientMasterFirestoreId.length() > 0) {
                                    ClientProfile clientProfile = new ClientProfile();
                                    Client client = new Client();
                                    client.setPhoneNumber(phoneNumber);
                                    client.setTelegram(telegram);
                                    client.setFacebook(facebook);
                                    client.setInstagram(instagram);
                                    clientProfile.setClient(client);
                                    sendAnyRemind(clientId, clientFirestoreId, true, clientProfile);
                                } else {
                                    // Needs the clients and notes models from the user emission.
                                    // The active subscription check above does not guarantee they
                                    // are present.
                                    ClientProfile clientProfile = MigratedHelper
                                            .getClientProfile(clientId,
                                                    mClientsModel.getClientsMigrated().getClients(),
                                                    mClientsModel.getClientsMigrated().getGroups(),
                                                    mNotesModel.getMonthNotesMigrated());
                                    sendAnyRemind(clientId, clientFirestoreId, true, clientProfile);
                                }
                            } else {
                                // Non-migrated accounts get an empty profile with the flag set to
                                // false.
                                sendAnyRemind(clientId, clientFirestoreId, false, new ClientProfile());
                            }
                        } else {
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        dayAppointmentsAdapter.setOnDaySMSRemindClickListener(new DayAppointmentsAdapter.OnDaySMSRemindClickListener() {
            @Override
            public void onDaySMSRemindClick(String phoneNumber, String clientName) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Unlike the WhatsApp and generic reminders, SMS reminders have no loading or
                // subscription check.
                sendSMSRemind(phoneNumber, clientName);
            }
        });

        dayAppointmentsAdapter.setOnDayWhatsAppRemindClickListener(new DayAppointmentsAdapter.OnDayWhatsAppRemindClickListener() {
            @Override
            public void onDayWhatsAppRemindClick(String phoneNumber, String clientName) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            sendWhatsAppRemind(phoneNumber, clientName);
                        } else {
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        dayAppointmentsAdapter.setOnDayClientClickListener(new DayAppointmentsAdapter.OnDayClientClickListener() {
            @Override
            public void onDayClientClick(int clientId, String clientFirestoreId,
                                         String clientMasterFirestoreId,
                                         boolean isSaloonClient) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A null master model makes the tap do nothing.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // Migrated data: the master's own clients, or clients with no owner id,
                        // open the mini card. Another master's client opens the salon card only
                        // when this master has a non-empty salon id. In the migrated branch a
                        // salon client opens nothing.
                        if (clientMasterFirestoreId.length() > 0) {
                            if (clientMasterFirestoreId.equals(mMasterModel.getId())) {
                                if (!isSaloonClient) {
                                    startAlertDialogClientMini(clientId, clientFirestoreId);
                                }
                            } else {
                                if (mMasterModel.getSaloonId() != null) {
                                    if (mMasterModel.getSaloonId().length() > 0) {
                                        if (!isSaloonClient) {
                                            startAlertDialogClientMiniSaloon(clientId, clientMasterFirestoreId,
                                                    clientFirestoreId);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!isSaloonClient) {
                                startAlertDialogClientMini(clientId, clientFirestoreId);
                            }
                        }
                    } else {
                        // Non-migrated data always opens the mini card, whatever isSaloonClient
                        // is.
                        startAlertDialogClientMini(clientId, clientFirestoreId);
                    }
                }
            }
        });
        // Closes the dialog without posting anything to the host.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
        return view;
    }

}
