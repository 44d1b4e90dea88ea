package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Schedule screen for one master in a saloon. It copies or deletes that master's empty seats for
 * the selected month and shows the related dialogs.
 */
public class MasterFragment extends Fragment {
    private Context context;
    private View view;

    private FirebaseFirestore firebaseFirestore;

    private boolean edit = false;
    private long timeButtonClick = 0;

    private AlertDialog alertDialogNoPermissions, alertDialogNoSubscription, alertDialogConfirmDeleteEmptySeatsMonth,
            alertDialogNoteNotExistsError, alertDialogNoteChangeError;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Handler handlerCircleLoading;

    private String masterId = "", currentMonthNumber = "", currentMonthYear = "";

    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSchedule;

    private SharedReloadSM sharedReloadSM;
    private ReloadSMModel mReloadSMModel;

    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    private ZonedDateTime zonedDateTimeSelectedMonth;

    private List<ZonedDateTime> daysMigrated = new ArrayList<>();

    private void showAlertNoteChangeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the OK button is the only way to dismiss it.
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView
                textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoteChangeError = builder.create();
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 200 ms of the previous guarded tap are ignored. timeButtonClick is
                // shared by every dialog in this fragment, so a tap on one dialog also blocks the
                // next one briefly.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteChangeError.dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView
                textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteNotExistsError.dismiss();
            }
        });
    }

    private void startAlertNoPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_permissions, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoPermissions = builder.create();
        Objects.requireNonNull(alertDialogNoPermissions.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoPermissions.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoPermissions.dismiss();
            }
        });
    }

    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription_selected_master, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoSubscription.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoSubscription.dismiss();
            }
        });
    }

    private void startAlertDeleteEmptySeatsMonth() {
        // "LLLL" is the stand-alone full month name. The first letter is then upper-cased and the
        // rest lower-cased.
        String selectedMonthZone = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        String monthDisplayName1 = selectedMonthZone.substring(0, 1).toUpperCase() + selectedMonthZone.substring(1).toLowerCase();

        String textQuestion = context.getString(R.string.dialog_confirm_delete_empty_seats_month_for) + " " + monthDisplayName1 + "?";

        boolean haveAnyEmptySeats = false;

        // This scan of the local model only decides whether to open the dialog. The deletion
        // itself re-reads the server document in the transaction.
        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
            if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId().equals(masterId)) {
                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().size(); k++) {
                    if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getId().equals(currentMonthYear)) {
                        List<NoteMigrated> localNotes = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes();

                        for (int p = 0; p < localNotes.size(); p++) {
                            // A seat counts as empty only when all four fields hold their zero or
                            // empty values. The transaction below uses the same test.
                            if (localNotes.get(p).getE() == 0 &&
                                    localNotes.get(p).getF().equals("") &&
                                    localNotes.get(p).getG().equals("") &&
                                    localNotes.get(p).getK() == 0) {
                                haveAnyEmptySeats = true;
                            }
                        }

                    }
                }
            }
        }

        if (!haveAnyEmptySeats) {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(textQuestion);

        builder.setView(view);
        alertDialogConfirmDeleteEmptySeatsMonth = builder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsMonth.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeatsMonth.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This confirm dialog uses a 250 ms window instead of 200 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteEmptySeatsMonth.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The dialog closes before the network check, so offline the user sees only the
                // toast and must reopen the dialog.
                alertDialogConfirmDeleteEmptySeatsMonth.dismiss();

                if (Utils.isNetworkAvailable(context)) {
                    // Must pair with hideLoading on both the success and the failure path, or the
                    // progress dialog stays up.
                    showLoading();

                    final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                            .document(masterId).collection("database").document("notes")
                            .collection("notes").document(currentMonthYear);

                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                        @Override
                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                            MonthNotesMigrated monthNotesMigrated = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);

                            // A missing month document gives null here. Nothing is written, and
                            // the transaction still reports success.
                            if (monthNotesMigrated != null) {
                                List<NoteMigrated> localNotes = monthNotesMigrated.getNotes();

                                List<NoteMigrated> deleteEmptySeats = new ArrayList<>();

                                for (int i = 0; i < localNotes.size(); i++) {
                                    if (localNotes.get(i).getE() == 0 &&
                                            localNotes.get(i).getF().equals("") &&
                                            localNotes.get(i).getG().equals("") &&
                                            localNotes.get(i).getK() == 0) {
                                        deleteEmptySeats.add(localNotes.get(i));
                                    }
                                }

                                // arrayRemove drops every element equal to any listed note. The
                                // list is built from the copy read inside this transaction, so
                                // only seats still empty on the server at commit time are removed,
                                // not those in the local model scanned above.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(deleteEmptySeats.toArray()));

                                // Firestore may run this function again if the document changes
                                // before commit, and each run adds one read and one write to these
                                // counters, before the outcome is known.
                                int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + 1).apply();

                                int statWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statWrites + 1).apply();
                            }

                            return null;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("FS", "Transaction success!");

                            hideLoading();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FS", "Transaction failure.", e);

                            hideLoading();

                            Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    private void copyEmptySeats() {
        String selectedMonthZone = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        String monthDisplayName1 = selectedMonthZone.substring(0, 1).toUpperCase() + selectedMonthZone.substring(1).toLowerCase();
        // monthDisplayName1 goes in the header line. monthDisplayName2 is the form used inside day
        // labels.
        String monthDisplayName2 = Utils.setLocalizedMonthName(monthDisplayName1);

        // Seconds, not milliseconds. getB() is compared against the start-of-day value derived
        // from this.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long currentDateFromTimestamp = Utils.getStartOfDayFromTimestamp(currentTimestamp);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getString(R.string.empty_seats_on)).append(" ").append(monthDisplayName1).append("\n");

        boolean anyEmptySeatsOnMonth = false;
        List<NoteMigrated> localNotes = new ArrayList<>();
        List<String> weekends = new ArrayList<>();

        // If several entries match, the last one wins. If none match, both lists stay empty and
        // the copy reports no empty seats.
        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
            if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId().equals(masterId)) {
                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().size(); k++) {
                    if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getId().equals(currentMonthYear)) {

                        localNotes = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes();
                        weekends = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getWeekends();

                    }
                }
            }
        }

        // One output line per entry of daysMigrated, in that list's order. The notes are filtered
        // again for each day.
        for (int i = 0; i < daysMigrated.size(); i++) {
            String displayName = daysMigrated.get(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            String dayWeekDisplayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1).toLowerCase();

            String formatDayMonth = DateTimeFormatter.ofPattern("dd").withZone(ZoneId.systemDefault()).format(daysMigrated.get(i));

            // Strips the leading zero for days 1–9, e.g. "07" → "7". Days 10–31 never start with
            // "0", so "20" keeps its zero.
            if (formatDayMonth.startsWith("0")) {
                formatDayMonth = formatDayMonth.replace("0", "");
            }

            String insertDayWithLabelText;

            // Label formats, with the weekday added unless that setting is off: "7 <month name>
            // <weekday>:" when the month-name setting is on, otherwise "7.<currentMonthNumber>
            // <weekday>:".
            if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false)) {
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                    insertDayWithLabelText = formatDayMonth + " " + monthDisplayName2 + " " + dayWeekDisplayName + ":";
                } else {
                    insertDayWithLabelText = formatDayMonth + " " + monthDisplayName2 + ":";
                }
            } else {
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                    insertDayWithLabelText = formatDayMonth + "." + currentMonthNumber + " " + dayWeekDisplayName + ":";
                } else {
                    insertDayWithLabelText = formatDayMonth + "." + currentMonthNumber + ":";
                }
            }

            StringBuilder stringBuilderTimes = new StringBuilder();
            stringBuilderTimes.append(insertDayWithLabelText);

            List<Note> mLocalNotes = new ArrayList<>();

            for (int j = 0; j < localNotes.size(); j++) {
                // Only notes whose getB() is later than the start of today (seconds) are listed,
                // so earlier days in the month produce no times.
                if (localNotes.get(j).getB() > currentDateFromTimestamp) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault());
                    // D must be "yyyy-MM-dd", or parse throws DateTimeParseException and the copy
                    // aborts.
                    LocalDate formattedLocalDateFromString = LocalDate.parse(localNotes.get(j).getD(), formatter);

                    if (LocalDate.from(daysMigrated.get(i)).equals(formattedLocalDateFromString)) {
                        Note note = new Note();

                        note.setTime(localNotes.get(j).getC());
                        note.setDate(localNotes.get(j).getD());
                        note.setClientId(localNotes.get(j).getE());
                        note.setPersonalEvent(localNotes.get(j).getK());
                        // Sort key from "HH:mm" with the colon removed, e.g. "09:30" → 930 and
                        // "14:00" → 1400, so integer order matches clock order. Any character
                        // other than digits and the colon throws NumberFormatException.
                        note.setSort(Integer.parseInt(localNotes.get(j).getC().replace(":", "")));

                        mLocalNotes.add(note);
                    }
                }
            }

            Log.d("FS", "localNotes size " + mLocalNotes.size());

            mLocalNotes.sort(new Comparator<Note>() {
                @Override
                public int compare(Note o1, Note o2) {
                    int result;
                    result = Integer.compare(o1.getSort(), o2.getSort());
                    return result;
                }
            });

            boolean anyEmptySeatsOnDay = false;

            for (int k = 0; k < mLocalNotes.size(); k++) {
                // With the default true, empty seats are listed on every day. With false, seats
                // whose date string is in this month's weekends list are skipped.
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_copy_empty_seats_on_weekday", true)) {
                    // Here a seat is empty when both mapped fields are 0. F and G are not checked,
                    // unlike the delete test.
                    if (mLocalNotes.get(k).getClientId() == 0 && mLocalNotes.get(k).getPersonalEvent() == 0) {
                        stringBuilderTimes.append("  ").append(mLocalNotes.get(k).getTime());
                        anyEmptySeatsOnDay = true;
                    }
                } else {
                    if (mLocalNotes.get(k).getClientId() == 0 && mLocalNotes.get(k).getPersonalEvent() == 0 && !weekends.contains(mLocalNotes.get(k).getDate())) {
                        stringBuilderTimes.append("  ").append(mLocalNotes.get(k).getTime());
                        anyEmptySeatsOnDay = true;
                    }
                }
            }

            stringBuilderTimes.append("\n");

            // A day line is added only if it has at least one time, so days with no empty seats
            // leave no bare label.
            if (anyEmptySeatsOnDay) {
                stringBuilder.append(stringBuilderTimes);
                anyEmptySeatsOnMonth = true;
            }
        }

        // The header line alone never reaches the clipboard. At least one day must have
        // contributed.
        if (anyEmptySeatsOnMonth) {

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is empty. Only the text is meant to be pasted.
            ClipData clip = ClipData.newPlainText("", stringBuilder.toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Mutates the shared model in place and then republishes it, so observers of sharedReloadSM
     * see copy mode turned off with no date and no times.
     */
    private void cancelCopyScheduleState() {
        mReloadSMModel.setCopyScheduleModeOff(true);
        mReloadSMModel.setCopyScheduleDate("");
        mReloadSMModel.setTimesForCopySchedule(new ArrayList<>());
        sharedReloadSM.setReloadSMModel(mReloadSMModel);
    }

    /**
     * Resets every transfer field to 0, "" or an empty list before republishing, so no earlier
     * transfer's data survives into the next one.
     */
    private void cancelTransferNoteState() {
        mReloadSMModel.setTransferNoteDeleteEmptySeat(false);
        mReloadSMModel.setTransferNoteModeOff(true);
        mReloadSMModel.setTransferNoteId(0);
        mReloadSMModel.setTransferNoteClientPersonalId(0);
        mReloadSMModel.setTransferNoteTimestampFrom(0);
        mReloadSMModel.setTransferNoteClientFirestoreId("");
        mReloadSMModel.setTransferNoteTime("");
        mReloadSMModel.setTransferNoteTimeFrom("");
        mReloadSMModel.setTransferNoteDateFrom("");
        mReloadSMModel.setTransferNoteMonthYearFrom("");
        mReloadSMModel.setTransferNoteSelectedServicesIds(new ArrayList<>());
        sharedReloadSM.setReloadSMModel(mReloadSMModel);
    }

    /**
     * The progress dialog appears only if the work takes longer than 300 ms, so quick transactions
     * never flash it. alertDialogProgressCircle must be non-null when this runnable fires.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    private void hideLoading() {
        // Removing the pending callback keeps a delayed show from firing after the work has
        // already finished.
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}
