package com.sollatix.checkinbeauty.screens.schedule.day;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one schedule day. It builds the day's appointments from the month notes and the salon
 * masters' clients, sends reminders through messengers and removes the day's empty seat notes.
 */
public class DayDialogFragment extends DialogFragment {

    private MasterModel mMasterModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ServicesModel mServicesModel;

    private FirebaseFirestore firebaseFirestore;

    private DayAppointmentsAdapter dayAppointmentsAdapter;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private Context context;

    /**
     * One timestamp shared by all four reminder buttons, so a tap on any of them blocks taps on
     * every button for the next 200 ms.
     */
    private long timeButtonClick;

    private ProgressBar progressBar;
    private Handler handlerProgressBar;

    private Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    private AlertDialog alertDialogAnyRemind;

    // Stats variables
    private int reads = 0;

    /**
     * These start as empty strings, so the reminder text and the note filter never see null.
     */
    private String date = "", noteDateWhatsApp = "", monthYear = "";

    private List<DayAppointment> dayAppointments = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    /**
     * Builds and shows the reminder dialog for a single appointment. Each button opens its
     * messenger with the same prepared text.
     */
    private void sendAnyRemind(int clientId, String dateAndTime, boolean isNoClient, ClientProfile clientProfileLocal) {

        // Dynamic create any dialog!
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View any_dialog = getLayoutInflater().inflate(R.layout.dialog_any_remind, null);

        ImageFilterView buttonViber = any_dialog.findViewById(R.id.imageFilterViewViber);
        ImageFilterView buttonTelegram = any_dialog.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView buttonFacebook = any_dialog.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView buttonInstagram = any_dialog.findViewById(R.id.imageFilterViewInstagram);

        // Without a client the passed profile is used, otherwise it is loaded from the local database
        ClientProfile clientProfile;

        // An appointment with a client reads the profile from the local database by id. Otherwise
        // the profile passed in is used, and it must not be null.
        if (!isNoClient)
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        else
            clientProfile = clientProfileLocal;

        // An empty contact only dims its button to 0.2 alpha. The click listener is still attached
        // below.
        if (clientProfile.getClient().getPhoneNumber().length() == 0)
            buttonViber.setAlpha(0.2f);
        else
            buttonViber.setAlpha(1.0f);

        if (clientProfile.getClient().getTelegram().length() == 0)
            buttonTelegram.setAlpha(0.2f);
        else
            buttonTelegram.setAlpha(1.0f);

        if (clientProfile.getClient().getFacebook().length() == 0)
            buttonFacebook.setAlpha(0.2f);
        else
            buttonFacebook.setAlpha(1.0f);

        if (clientProfile.getClient().getInstagram().length() == 0)
            buttonInstagram.setAlpha(0.2f);
        else
            buttonInstagram.setAlpha(1.0f);

        // Parts are joined with single spaces. For example, parts "A", "B", "C", "D" and an unset
        // third template give "A B C D " with a trailing space.
        String textReminders = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1))
                + " " + noteDateWhatsApp + " "
                + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2))
                + " " + dateAndTime + " "
                + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");

        buttonViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap within 200 ms of the previous accepted tap on any of the four
                // buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Viber is opened by phone number. Telegram gets both the phone number and the
                // Telegram handle.
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), textReminders, context);
            }
        });

        buttonTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), textReminders, context);
            }
        });

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(clientProfile.getClient().getFacebook(), textReminders, context);
            }
        });

        buttonInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getClient().getInstagram(), textReminders, context);
            }
        });

        builder.setView(any_dialog);
        alertDialogAnyRemind = builder.create();
        // Throws if the dialog has no window. The transparent background lets the inflated layout
        // draw its own edges.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * The circle only appears if loading lasts longer than 300 ms, so short operations never flash
     * it.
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

    /**
     * Cancels a pending show first, so a circle scheduled by showLoading cannot pop up after
     * loading has finished.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null)
            handlerCircleLoading.removeCallbacksAndMessages(null);

        if (alertDialogProgressCircle != null)
            alertDialogProgressCircle.dismiss();
    }

    /**
     * Removes every note of the current date that has no content, in one transaction on the month
     * document. On success the dialog closes. On failure it stays open and shows a toast.
     */
    private void deleteEmptySeatsMigrated() {

        showLoading();

        // Create a reference to the month notes document
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters")
                .document(mMasterModel.getId())
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);

        // Start transaction
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {

                    @Override
                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                        // Read the month notes
                        MonthNotesMigrated monthNotesMigrated = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);

                        // If the month document does not exist, nothing is written and the
                        // transaction still succeeds, which closes the dialog.
                        if (monthNotesMigrated != null) {

                            final List<NoteMigrated> notes = monthNotesMigrated.getNotes();

                            final List<NoteMigrated> notesMigration = new ArrayList<>();

                            for (int i = 0; i < notes.size(); i++) {
                                // A note counts as an empty seat only if its date matches and e
                                // and k are 0 and f and g are empty. All five must hold.
                                if (notes.get(i).getD().equals(date) && notes.get(i).getE() == 0 && notes.get(i).getF().equals("") && notes.get(i).getG().equals("") && notes.get(i).getK() == 0)
                                    notesMigration.add(notes.get(i));
                            }

                            // Remove empty seat notes of the day
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(notesMigration.toArray()));

                            // Save stats reads
                            int mLastStatTransactionReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                            // Stats count one read and one write for each run of this function.
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mLastStatTransactionReads + 1).apply();

                            // Save stats writes
                            int mLastStatTransactionWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", mLastStatTransactionWrites + 1).apply();
                        }

                        // Success
                        return null;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d("FS", "Transaction success!");

                        hideLoading();

                        dismiss();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("FS", "Transaction failure.", e);

                        hideLoading();

                        Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadClients() {
        // Having fewer client entries than salon masters means at least one master's clients are
        // not loaded yet. Only those masters are fetched.
        if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> masterIdsWithoutClients = new ArrayList<>();

            for (int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean isMasterHasClients = false;
                // This scans every cached entry without stopping early. A single match is enough
                // to mark the master as having clients.
                for (int j=0; j<mSaloonMastersEntityModel.getClients().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                        isMasterHasClients = true;
                    }
                }

                if (!isMasterHasClients) {
                    masterIdsWithoutClients.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            showLoadingClients();

            // One read is counted for the query itself. Each returned document is added later, so
            // 3 documents record 4 reads.
            reads = 1;

            // This is a collection group query across all "database" collections, narrowed to the
            // client documents of the missing masters.
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIdsWithoutClients)
                    .whereEqualTo("type", "clients")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result is handled like a failure: the progress bar is
                                // hidden and an error toast is shown.
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterClients> saloonMastersClients = new ArrayList<>();

                                    int masterCount = 0;
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        ClientsMigrated clients = document.toObject(ClientsMigrated.class);

                                        // Documents missing the master id, clients or groups are
                                        // skipped, but masterCount below still counts them as
                                        // reads.
                                        if (clients.getMasterId() != null && clients.getClients() != null && clients.getGroups() != null) {
                                            String masterName = "";

                                            // If the master id matches no salon master, the name
                                            // stays empty.
                                            for (int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clients.getMasterId())) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }

                                            saloonMastersClients.add(new SaloonMasterClients(
                                                    clients.getMasterId(),
                                                    masterName,
                                                    clients.getClients(),
                                                    clients.getGroups()
                                            ));
                                        }

                                        masterCount = masterCount + 1;
                                    }

                                    // Update current data
                                    List<SaloonMasterClients> saloonMastersClientsNew = mSaloonMastersEntityModel.getClients();
                                    // Fetched clients are appended after those already held. The
                                    // result is stored on both the model and the shared entity.
                                    saloonMastersClientsNew.addAll(saloonMastersClients);

                                    // Save
                                    mSaloonMastersEntityModel.setClients(saloonMastersClientsNew);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    // Build appointments
                                    dayAppointments = MigratedHelper.getDayAppointmentsWhileInSaloon(date,
                                            mMasterModel.getId(),
                                            notesMigrated,
                                            mSaloonMastersEntityModel.getClients(),
                                            mServicesModel.getServicesMigrated().getServices(),
                                            mServicesModel.getServicesMigrated().getSelectedServices());

                                    // The adapter is only updated after the merge, so the list
                                    // shows every fetched master's appointments at once.
                                    dayAppointmentsAdapter.setDayAppointments(dayAppointments);

                                    // Hide progress bar
                                    hideLoadingClients();

                                    // Save stats reads
                                    reads = reads + masterCount;

                                    int mLastStatTransactionReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mLastStatTransactionReads + reads).apply();

                                } else {
                                    hideLoadingClients();

                                    if (task.getException() != null)
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());

                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                hideLoadingClients();

                                if (task.getException() != null)
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());

                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {

            // Every master already has clients, so appointments are built from cached data without
            // a query.
            dayAppointments = MigratedHelper.getDayAppointmentsWhileInSaloon(date,
                    mMasterModel.getId(),
                    notesMigrated,
                    mSaloonMastersEntityModel.getClients(),
                    mServicesModel.getServicesMigrated().getServices(),
                    mServicesModel.getServicesMigrated().getSelectedServices());

            dayAppointmentsAdapter.setDayAppointments(dayAppointments);

        }
    }

    /**
     * Same 300 ms delay as showLoading, so fast loads never show the bar.
     */
    private void showLoadingClients() {
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void hideLoadingClients() {
        if (handlerProgressBar != null)
            handlerProgressBar.removeCallbacksAndMessages(null);

        // INVISIBLE keeps the bar's layout space, so the views around it do not shift.
        progressBar.setVisibility(View.INVISIBLE);
    }

}
