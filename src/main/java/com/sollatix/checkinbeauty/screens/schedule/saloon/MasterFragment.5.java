package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.DayMigratedAdapter;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the days of the selected month for one master and keeps that master's Firestore
 * month-notes documents in step with them.
 */
public class MasterFragment extends Fragment{

    private Context context;

    private String masterId = "";
    private boolean edit = false;
    private boolean masterIsOnline = false;

    private ZonedDateTime zonedDateTimeCurrentMonth;

    private ZonedDateTime zonedDateTimeSelectedMonth;
    private RecyclerView recyclerViewDays;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;

    private DayMigratedAdapter dayMigratedAdapter;
    private NotesModel mNotesModel;

    private String currentMonthName = "";
    private String currentMonthNumber = "";
    private String currentMonthYear = "";

    private List<ZonedDateTime> daysMigrated = new ArrayList<>();

    /**
     * Notes waiting to be copied into the selected month; copyScheduleMigrated renumbers them in
     * place before writing.
     */
    private List<NoteMigrated> migratedNotesForCopySchedule = new ArrayList<>();

    private void createDaysMigrated() {
        currentMonthName = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        currentMonthNumber = DateTimeFormatter.ofPattern("MM").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        // Two-digit month, a dash and a four-digit year; this must match the month document ids
        // compared below and the document path in Firestore.
        currentMonthYear = DateTimeFormatter.ofPattern("MM-yyyy").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);

        daysMigrated.clear();
        dayMigratedAdapter.notifyDataSetChanged();

        LocalDate date = LocalDate.from(zonedDateTimeSelectedMonth);
        int lengthOfMonth = date.lengthOfMonth();
        boolean monthDocumentMissing = true;
        for (int i = 1; i <= lengthOfMonth; i++) {
            ZonedDateTime zonedDateTime = zonedDateTimeSelectedMonth.withDayOfMonth(i);
            daysMigrated.add(zonedDateTime);
        }
        // Zero-based index of the day in the selected date, handed to the adapter together with
        // the current month.
        int currentDayIndex = date.getDayOfMonth() - 1;
        dayMigratedAdapter.setCurrentDate(currentDayIndex, zonedDateTimeCurrentMonth);

        if (zonedDateTimeCurrentMonth.getYear() == zonedDateTimeSelectedMonth.getYear() && zonedDateTimeCurrentMonth.getMonth().getValue() == zonedDateTimeSelectedMonth.getMonth().getValue()) {
            // Aims three rows past today's day so a few following days stay visible. Day 10 gives
            // 13; day 30 of a 30-day month gives 33, which is clamped to the list size of 30.
            int scrollTarget = date.getDayOfMonth() + 3;
            int targetPosition = daysMigrated.size() < scrollTarget ? daysMigrated.size() : scrollTarget;
            // Jumps to the top first, then smooth-scrolls after a 200 ms delay.
            recyclerViewDays.scrollToPosition(0);
            final int finalTargetDate = targetPosition;
            recyclerViewDays.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerViewDays.smoothScrollToPosition(finalTargetDate);
                }
            }, 200);
        } else {
            recyclerViewDays.smoothScrollToPosition(0);
        }

        // Only loaded, error-free notes are matched; otherwise an empty list would be taken as a
        // missing month and trigger a create.
        if (mNotesModel != null && !mNotesModel.isLoading() && !mNotesModel.isError()) {
            List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
            for (int i = 0; i < monthNotesMigrated.size(); i++) {
                if (monthNotesMigrated.get(i).getId().equals(currentMonthYear)) {
                    dayMigratedAdapter.setNotes(monthNotesMigrated.get(i).getNotes(), masterIsOnline);
                    dayMigratedAdapter.setWeekends(monthNotesMigrated.get(i).getWeekends());
                    monthDocumentMissing = false;
                }
            }
            // No loaded month carries this id, so the month document is created on the server.
            if (monthDocumentMissing) {
                createMonthYearDocument();
            }
        }
    }

    private void createMonthYearDocument() {
        DocumentReference documentReferenceMonthYear = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("notes").collection("notes").document(currentMonthYear);

        // Reads before writing because set() replaces the whole document; an existing month, whose
        // notes may simply not be loaded yet, is left untouched.
        documentReferenceMonthYear.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            Log.d("FS", "monthYearDocument is exists");
                        } else {
                            Log.d("FS", "monthYearDocument not exists, create new");
                            MonthNotesMigrated monthNotesMigrated = new MonthNotesMigrated();
                            monthNotesMigrated.setId(currentMonthYear);
                            monthNotesMigrated.setNotes(new ArrayList<>());
                            monthNotesMigrated.setMasterReminders(new ArrayList<>());
                            monthNotesMigrated.setClientReminders(new ArrayList<>());
                            monthNotesMigrated.setWeekends(new ArrayList<>());
                            monthNotesMigrated.setMasterId(masterId);
                            // A new month starts with empty lists and a start-of-month value
                            // derived from the selected month.
                            monthNotesMigrated.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(Utils.getTimestampFromZonedDateTime(zonedDateTimeSelectedMonth)));
                            documentReferenceMonthYear.set(monthNotesMigrated)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "monthYearDocument created");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "monthYearDocument create error: " + e.getMessage());
                                        }
                                    });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "read monthYearDocument error: " + e.getMessage());
                    }
                });
    }

    private void copyScheduleMigrated() {
        // An empty copy list does nothing and shows no loading state.
        if (migratedNotesForCopySchedule.size() > 0) {
            showLoading();
            DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId).
                    collection("database").document("notes");
            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId).
                    collection("database").document("notes").collection("notes").document(currentMonthYear);

            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                        @Nullable
                        @Override
                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                            NotesMigrated notesMigrated = transaction.get(documentReferenceNotes).toObject(NotesMigrated.class);
                            // If the counter document is missing, no write is queued and the
                            // transaction still reports success.
                            if (notesMigrated != null) {
                                // Ids are allocated from the shared lastId counter inside the
                                // transaction, so concurrent copies cannot reuse an id. With
                                // lastId 41 and three notes, the notes get 42, 43 and 44, and
                                // lastId becomes 44.
                                int newId = notesMigrated.getLastId() + 1;
                                for (int i = 0; i < migratedNotesForCopySchedule.size(); i++) {
                                    NoteMigrated noteMigrated = migratedNotesForCopySchedule.get(i);
                                    noteMigrated.setA(newId + i);
                                }
                                int newLastId = newId + migratedNotesForCopySchedule.size() - 1;

                                // arrayUnion adds only elements not already equal to an entry in
                                // the notes array.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(migratedNotesForCopySchedule.toArray()));
                                transaction.update(documentReferenceNotes, "lastId", newLastId);

                                // Statistics counters: one read and two writes, matching the get
                                // and the two updates above.
                                int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + 1).apply();
                                int lastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastWrites + 2).apply();
                            }
                            return null;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("FS", "Transaction success!");
                            hideLoading();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "Transaction failure.", e);
                            hideLoading();
                            // On failure neither update is applied, so the notes and lastId stay
                            // as they were.
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }
}
