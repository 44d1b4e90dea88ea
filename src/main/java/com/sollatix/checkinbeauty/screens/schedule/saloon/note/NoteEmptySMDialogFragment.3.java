package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for an empty seat in a saloon schedule. It loads the note picked by the "noteId" and
 * "monthYear" arguments and lets the user pick a client from any saloon master's client list.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {

    private View view;
    private ConstraintLayout constraintLayoutClient;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private TextView textViewAddFinance, textViewClientName, textViewClientGroup, textViewClientComment, textViewMasterName;
    private TextView textViewDate, textViewTime, textViewTimeError, textViewNameDescription, textViewServiceTime, textViewPersonalEvent;
    private ImageFilterView imageFilterViewClientPhoto, imageFilterViewClientOnline, imageFilterViewOnline;
    private AppCompatEditText appCompatEditTextClientComment;
    private RelativeLayout relativeLayoutNoteComment,relativeLayoutService;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextNoteComment, appCompatEditTextService;
    private AppCompatButton appCompatButtonOk;
    private List<Service> services = new ArrayList<>();
    private RecyclerView recyclerViewServices;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private SaloonMastersModel mSaloonMastersModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    private long timestamp = 0;
    private String currency = "USD";
    private String serviceTime = "00:00";
    private String monthYear= "";
    private String masterId = "", masterName = "", date = "";
    private String savedTime = "", selectedTime = "";
    private String clientFirestoreId = "";
    private String selectedClientName = "", selectedClientMasterId = "", selectedClientMasterName = "";
    private String masterTimeZone = "";
    private boolean setNote = true;
    private boolean newClient = false;
    private boolean onlineState = false;
    private boolean savedOnlineState = false;
    private boolean masterIsReminders = false;
    private int noteId = 0, masterRemindersTime = 0;
    private int startPickerHours = 10, startPickerMinutes = 0;
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0;
    private int personalEvent = 0;
    private int selectedClientId = 0;
    private int reads = 0;
    private Note note;
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private FirebaseFirestore firebaseFirestore;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedPreferences sharedPreferencesMaster;
    private Context context;

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window only exists after the dialog is shown, so its size is set here: full
        // width, and height that wraps the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills the dialog from its arguments. It needs mSaloonMastersModel, both currency adapters
     * and every view to be set up before it is called. Both onlineState and savedOnlineState come
     * from the same "onlineState" key. savedOnlineState keeps the starting value for the icon,
     * while onlineState is the one the user toggles.
     */
    private void setNote() {
        Bundle bundleArguments = getArguments();
        if (bundleArguments != null) {
            noteId = bundleArguments.getInt("noteId");
            masterId = bundleArguments.getString("masterId");
            onlineState = bundleArguments.getBoolean("onlineState");
            savedOnlineState = bundleArguments.getBoolean("onlineState");
            monthYear = bundleArguments.getString("monthYear");

            // There is no break, so if ids repeat, the last matching master wins. If no master
            // matches, currency stays "USD" and the adapters keep their own currency.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                    masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                    masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                    currency = mSaloonMastersModel.getSaloonMasters().get(i).getCurrency();
                    addServicesAdapterEditText.setCurrency(currency);
                    selectedServiceAdapter.setCurrency(currency);
                }
            }
            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                // The last entry matching monthYear wins. If none match, notesMigrated keeps its
                // previous list.
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
                // note is only assigned here, so the note.getTime() check below relies on
                // mNotesModel being non-null.
                note = MigratedHelper.getNoteEmpty(noteId,
                        mNotesModel.getMonthNotesMigrated(),
                        monthYear);
            }


            // A null time means no note was found for noteId in that month, so the dialog closes.
            if (note.getTime() != null) {
                if (savedOnlineState) {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
                } else {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
                }

                timestamp = note.getTimestamp();

                date = note.getDate();
                String dMY = Utils.getDateFromDBDate(date);
                textViewDate.setText(dMY);

                savedTime = note.getTime();
                selectedTime = note.getTime();
                // The time is "HH:mm", turned into minutes since midnight and split back for the
                // picker. For example, "09:30" gives 9 * 60 + 30 = 570, so hours 9 and minutes 30.
                int time = Integer.parseInt(selectedTime.substring(0, 2)) * 60 +
                        Integer.parseInt(selectedTime.substring(3, 5));
                startPickerHours = time / 60;
                startPickerMinutes = time % 60;
                textViewTime.setText(selectedTime);

                // The past-day warning only applies to notes with no client (clientId 0). It shows
                // once the current time is past the end of the note's day.
                if (note.getClientId() == 0) {
                    long todayDayEnd = Utils.getEndOfDayTimestampFromDate(date);
                    // Divided by 1000 so the current time is in seconds, the same unit it is
                    // compared against.
                    long timestampNow = System.currentTimeMillis() / 1000;
                    if (timestampNow > todayDayEnd) {
                        textViewTimeError.setVisibility(View.VISIBLE);
                        textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                    }
                }
                textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                textViewNameDescription.setVisibility(View.VISIBLE);
                serviceTime = note.getServiceTime();
                // An empty service time falls back to "00:00" so the substring parsing below does
                // not fail. For example, "01:15" gives 75 minutes, shown on the picker as 1 hour
                // 15 minutes.
                if (serviceTime.length() == 0) serviceTime = "00:00";
                int serviceTimeInt = Integer.parseInt(serviceTime.substring(0, 2)) * 60 +
                        Integer.parseInt(serviceTime.substring(3, 5));
                startPickerServiceHours = serviceTimeInt / 60;
                startPickerServiceMinutes = serviceTimeInt % 60;
                textViewServiceTime.setText(serviceTime);

                services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                // Services are sorted by name, ignoring case, so "nails" comes before "Pedicure".
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });
                // The adapter may not exist yet. In that case the sorted list stays in services
                // only.
                if (addServicesAdapter != null) addServicesAdapter.setServices(services);

                personalEvent = note.getPersonalEvent();
                // 0 means no personal event. Positive values are 1-based, so 1 maps to colour
                // index 0.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context,
                            Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            } else {
                dismiss();
            }
        } else {
            // Without arguments there is no note to edit. The OK button is hidden so nothing can
            // be saved.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Flips only the live onlineState. savedOnlineState keeps the value the dialog opened with.
     */
    private void changeOnlineState() {
        onlineState = !onlineState;
        if (onlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard, drops focus from every input and closes the service suggestion list, so
     * no field stays in edit mode.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }

    /**
     * Fetches clients only for masters that have no entry in the cached entity model. The cache is
     * treated as complete when it holds at least as many entries as there are masters. For
     * example, with 3 masters and 1 cached, the ids of the other 2 are queried.
     */
    private void loadClients() {
        if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> masterIds = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean hasClients = false;
                for (int i2 = 0; i2 < mSaloonMastersEntityModel.getClients().size(); i2++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(i2).getMasterId())) {
                        hasClients = true;
                    }
                }
                if (!hasClients) {
                    masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            showLoadingClients();
            // load from Firestore
            reads = 1;
            // One collection-group query over every "database" collection, filtered to client
            // documents of the missing masters. Firestore limits how many values whereIn accepts.
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIds)
                    .whereEqualTo("type", "clients")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result is handled like a failure: the spinner is hidden
                                // and an error toast is shown. On a successful task getException()
                                // is null, so nothing is logged.
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterClients> clients = new ArrayList<>();
                                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                        ClientsMigrated clientsMigrated = queryDocumentSnapshot.toObject(ClientsMigrated.class);
                                        // Documents missing masterId, clients or groups are
                                        // skipped but still counted in reads.
                                        if (clientsMigrated.getMasterId() != null
                                                && clientsMigrated.getClients() != null
                                                && clientsMigrated.getGroups() != null) {
                                            // This local name hides the field masterName. It stays
                                            // "" if the master is not in the loaded master list.
                                            String masterName = "";
                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clientsMigrated.getMasterId())) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }
                                            clients.add(new SaloonMasterClients(clientsMigrated.getMasterId(),
                                                    masterName,
                                                    clientsMigrated.getClients(),
                                                    clientsMigrated.getGroups()));
                                        }
                                        reads++;
                                    }
                                    // New clients are appended to the cached list and the model is
                                    // handed back to the shared holder. Later opens then satisfy
                                    // the size check and take the cached branch without a query.
                                    List<SaloonMasterClients> currentClients = mSaloonMastersEntityModel.getClients();
                                    currentClients.addAll(clients);
                                    mSaloonMastersEntityModel.setClients(currentClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(currentClients);
                                    saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                                        @Override
                                        public int compare(SaloonClientToNote client1, SaloonClientToNote client2) {
                                            return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                                        }
                                    });
                                    saloonClientToNoteAdapter.setClients(saloonClientsToNote);

                                    hideLoadingClients();

                                    // WRITE STATISTIC
                                    int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + statReads).apply();
                                } else {
                                    hideLoadingClients();
                                    if (task.getException() != null) {
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                hideLoadingClients();
                                if (task.getException() != null) {
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());
                                }
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Everything is cached, so the list is built locally and no reads are counted.
            saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(mSaloonMastersEntityModel.getClients());
            saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                @Override
                public int compare(SaloonClientToNote client1, SaloonClientToNote client2) {
                    return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                }
            });
            saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        }
    }

    /**
     * Switches the dialog from new-client entry to an existing client. It stores the id together
     * with its master, and shows the client, comment, service and finance sections.
     */
    private void selectClient(int id, String masterId, String masterName) {
        newClient = false;
        selectedClientId = id;
        selectedClientMasterId = masterId;
        selectedClientMasterName = masterName;

        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        // The client is looked up by both its id and its master id, so the same numeric id under
        // two masters resolves to the right one.
        Client client = MigratedHelper.getSaloonClientToNote(id, masterId, mSaloonMastersEntityModel.getClients());
        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());

        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        // The client comment row is hidden when the comment is empty, so no blank line is shown.
        if (client.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(masterName);
        linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);

        clientFirestoreId = client.getFirestoreId();

        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        // A non-empty Firestore id marks an online client. Its photo comes from the shared client
        // document. Otherwise the locally stored thumbnail path is used, if there is one.
        if (client.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            // load thumbnail
            getFirestoreClient(clientFirestoreId, client);
        } else {
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }
    /**
     * Loads the shared client document to build its thumbnail address from the stored token.
     * Without a token it falls back to the personal thumbnail path. A missing document, an
     * unreadable one or a failed request each show a long error toast.
     */
    private void getFirestoreClient(String clientFirestoreId, Client client) {
        firebaseFirestore.collection("clients")
                .document(clientFirestoreId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // An empty token means no shared photo, so the personal thumbnail
                                // is tried instead.
                                if (thumbnailToken.length() > 0) {
                                    String thumbnail = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F" +
                                            firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get()
                                            .load(thumbnail)
                                            .into(imageFilterViewClientPhoto);
                                } else {
                                    if (client.getThumbnailPath().length() > 0) {
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                                                .into(imageFilterViewClientPhoto);
                                    }
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });
    }

}
