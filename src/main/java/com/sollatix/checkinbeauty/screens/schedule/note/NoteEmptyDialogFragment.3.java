package com.sollatix.checkinbeauty.screens.schedule.note;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for editing an empty note: loads the note into the form and handles client selection.
 */
public class NoteEmptyDialogFragment extends DialogFragment {
    private View view;
    private Context context;
    private Note note;

    private int noteId = 0;
    private long timestamp = 0;
    /**
     * The start time picker opens at 10:00 until a note's time replaces it.
     */
    private int startPickerHours = 10, startPickerMinutes = 0;
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0;
    private int selectedClientId = 0;
    private int personalEvent = 0;
    private int income = 0, tips = 0, expenses = 0;
    private boolean newClient = false;
    private boolean onlineState = false;
    private boolean savedOnlineState = false;
    private boolean timeError = false;
    private boolean monthYearCreated = false;
    private boolean createNewService = false;
    private boolean setReloadModel = false;
    private boolean setNote = true;
    private String date = "";
    private String savedTime = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String monthYear = "";
    private String selectedClientName = "";
    private String serviceTime = "00:00";
    private List<ClientToNote> clients = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    private TextView
            textViewDate,
            textViewTime,
            textViewNameDescription,
            textViewPhoneNumberDescription,
            textViewTimeError,
            textViewPersonalEvent,
            textViewClientComment,
            textViewServiceDescription,
            textViewServiceTime,
            textViewAddFinance,
            textViewClientName,
            textViewClientGroup;
    private AppCompatEditText
            appCompatEditTextName,
            appCompatEditTextPhoneNumber,
            appCompatEditTextClientComment,
            appCompatEditTextNoteComment,
            appCompatEditTextService;
    private AppCompatButton appCompatButtonOk;
    private ImageFilterView
            imageFilterViewOnline,
            imageFilterViewClientOnline,
            imageFilterViewClientPhoto,
            imageFilterViewRemoveName,
            imageFilterViewAddFromClients;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private ConstraintLayout constraintLayoutClientPhotoBackground, constraintLayoutClient;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private RecyclerView recyclerViewClients, recyclerViewSelectedServices, recyclerViewServices;
    private ClientToNoteAdapter clientToNoteAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;

    @Override
    public void onResume() {
        super.onResume();
        // The window exists only once the dialog is shown, so the size is applied here. The width
        // fills the screen and the height follows the content. requireNonNull throws if there is
        // no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // setNote sets this flag only when it has already published a month-notes reload and
        // dismissed itself. In that case the ads flag is neither set nor republished here.
        if (!setReloadModel) {
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    private void setNote(){
        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key gives 0 for ints and false for booleans. monthYear becomes null and
            // then matches no month.
            noteId = args.getInt("noteId");
            onlineState = args.getBoolean("onlineState");
            // Both fields read the same key. savedOnlineState keeps the value the note was loaded
            // with, and the icon below reflects it.
            savedOnlineState = args.getBoolean("onlineState");
            monthYear = args.getString("monthYear");
            monthYearCreated = args.getBoolean("monthYearCreated");

            // If several months share the id, the last match wins. If none matches, notesMigrated
            // keeps its previous value.
            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesList = mNotesModel.getMonthNotesMigrated();
                for (int i = 0; i < monthNotesList.size(); i++) {
                    if (monthNotesList.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesList.get(i).getNotes();
                    }
                }
            }

            if (mMasterModel.isDbMigrated()) {
                note = MigratedHelper.getNoteEmpty(noteId, mNotesModel.getMonthNotesMigrated(), monthYear);
            } else {
                note = SQLiteHelper.getInstance(context).getNote(noteId);
            }

            // A note without a time is treated as gone. The dialog asks for the month notes to
            // reload and closes instead of filling the form.
            if (note.getTime() != null) {
                if (savedOnlineState) {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
                } else {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
                }
                timestamp = note.getTimestamp();
                date = note.getDate();
                textViewDate.setText(Utils.getDateFromDBDate(date));
                savedTime = note.getTime();
                selectedTime = note.getTime();
                // The time must be "HH:mm": characters 0–1 are hours and 3–4 are minutes. For
                // "09:45", hours is 9, minutes is 45, the total is 585, and the picker starts at 9
                // and 45. Shorter or non-numeric text throws.
                int hours = Integer.parseInt(selectedTime.substring(0, 2));
                int minutes = Integer.parseInt(selectedTime.substring(3, 5));
                int selectedTimeMinutes = hours * 60 + minutes;
                startPickerHours = selectedTimeMinutes / 60;
                startPickerMinutes = selectedTimeMinutes % 60;
                textViewTime.setText(selectedTime);
                // The past-day check applies only to notes without a client. It compares epoch
                // seconds, so the end-of-day value must also be in seconds.
                if (note.getClientId() == 0) {
                    long currentTimestamp = System.currentTimeMillis() / 1000L;
                    long currentNoteTimestamp = Utils.getEndOfDayTimestampFromDate(date);
                    if (currentTimestamp > currentNoteTimestamp) {
                        timeError = true;
                        textViewTimeError.setVisibility(View.VISIBLE);
                        textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                    }
                }
                // The default description states that saving creates an empty seat.
                textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                textViewNameDescription.setVisibility(View.VISIBLE);

                int clientsCount;
                if (mMasterModel.isDbMigrated()) {
                    if (mClientsModel != null) {
                        clientsCount = mClientsModel.getClientsMigrated().getClients().size();
                    } else {
                        clientsCount = 0;
                    }
                } else {
                    clientsCount = SQLiteHelper.getInstance(context).getClientsCount();
                }

                // With no clients to pick from, the add-from-clients button is hidden. A missing
                // migrated clients model counts as zero.
                if (clientsCount == 0) {
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                }

                serviceTime = note.getServiceTime();
                // An empty service time falls back to "00:00" so the fixed-position parse below
                // cannot fail. A null value would throw on length().
                if (serviceTime.length() == 0) {
                    serviceTime = "00:00";
                }
                int serviceHours = Integer.parseInt(serviceTime.substring(0, 2));
                int serviceMinutes = Integer.parseInt(serviceTime.substring(3, 5));
                int selectedServiceTimeTotalMinutes = serviceHours * 60 + serviceMinutes;
                startPickerServiceHours = selectedServiceTimeTotalMinutes / 60;
                startPickerServiceMinutes = selectedServiceTimeTotalMinutes % 60;

                textViewServiceTime.setText(serviceTime);

                // Only the migrated list is handed to addServicesAdapter, and it is sorted before
                // that. Names must be non-null for compareToIgnoreCase.
                if (mMasterModel.isDbMigrated()) {
                    services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                    services.sort(new Comparator<Service>() {
                        @Override
                        public int compare(Service s1, Service s2) {
                            return s1.getName().compareToIgnoreCase(s2.getName());
                        }
                    });
                    if (addServicesAdapter != null) {
                        addServicesAdapter.setServices(services);
                    }
                } else {
                    services = SQLiteHelper.getInstance(context).getServiceList();
                }

                // Both sources end up in case-insensitive name order.
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service s1, Service s2) {
                        return s1.getName().compareToIgnoreCase(s2.getName());
                    }
                });

                personalEvent = note.getPersonalEvent();
                // personalEvent is 1-based, and 0 means none. Event 1 asks the color helper for
                // index 0.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            } else {
                mReloadModel.setMonthNotes(true);
                sharedReload.setReloadModel(mReloadModel);
                setReloadModel = true;
                this.dismiss();
            }
        } else {
            // Without arguments there is no note to edit, so the OK button is hidden and the form
            // cannot be confirmed.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * This restores the full client list to the adapter and re-shows the controls that the search
     * results hide.
     */
    private void resetLiveSearch(){
        clientToNoteAdapter.setClients(clients);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * The name and phone text are cleared, but the client comment only loses visibility and keeps
     * its text.
     */
    private void hideEdit(){
        appCompatEditTextName.setText("");
        appCompatEditTextName.setVisibility(View.GONE);
        textViewNameDescription.setVisibility(View.GONE);
        appCompatEditTextPhoneNumber.setText("");
        appCompatEditTextPhoneNumber.setVisibility(View.GONE);
        textViewPhoneNumberDescription.setVisibility(View.GONE);
        appCompatEditTextClientComment.setVisibility(View.GONE);
        relativeLayoutNoteComment.setVisibility(View.GONE);
        imageFilterViewAddFromClients.setVisibility(View.GONE);
        imageFilterViewRemoveName.setVisibility(View.GONE);
    }

    private void selectClient(int clientId){
        // An existing client is being chosen, so no new client will be created.
        newClient = false;
        selectedClientId = clientId;
        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        Client client;

        // Any missing model falls back to the SQLite lookup. The result and its client group must
        // be non-null, because both are dereferenced below.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    client = MigratedHelper.getClientToNote(
                            clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups()
                    );
                } else {
                    client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
                }
            } else {
                client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
            }
        } else {
            client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
        }

        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        if (client.getComment().length() > 0){
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        clientFirestoreId = client.getFirestoreId();

        // A client with a Firestore id gets its photo asynchronously. The local thumbnail path is
        // used only when the Firestore record has no token.
        if (client.getFirestoreId().length() > 0){
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            getFirestoreClient(
                    clientFirestoreId,
                    client
            );
        } else {
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F"
                        + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * The callbacks run after the request completes, possibly after the dialog has closed. They
     * use the context field captured at setup. A missing document and a failed request each show a
     * long toast.
     */
    private void getFirestoreClient(String firestoreId, Client client){
        firebaseFirestore.collection("clients")
                .document(firestoreId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String token = firestoreClient.getThumbnailToken();
                                // A null token would throw here, so FirestoreClient must supply an
                                // empty string when there is none.
                                if (token.length() > 0) {
                                    String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F"
                                            + firestoreClient.getId()
                                            + "?alt=media&token="
                                            + token;
                                    Picasso.get().load(url).into(imageFilterViewClientPhoto);
                                } else if (client.getThumbnailPath().length() > 0) {
                                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F"
                                            + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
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

    /**
     * This returns the form to the empty-seat state. Every piece of client-specific state set by
     * selectClient or later, including services and finance amounts, is cleared so that nothing
     * carries over to the next selection.
     */
    private void removeClient(){
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.GONE);
        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);
        selectedClientId = 0;
        clientFirestoreId = "";
        recyclerViewSelectedServices.setVisibility(View.GONE);
        selectedServices.clear();
        selectedServicesIds.clear();
        selectedServiceAdapter.clear();
        textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
        textViewNameDescription.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
        recyclerViewServices.setVisibility(View.GONE);
        appCompatEditTextService.setText("");
        createNewService = false;
        income = 0;
        tips = 0;
        expenses = 0;
        selectedClientName = "";
    }

    /**
     * The keyboard is hidden before focus is dropped, and the services suggestion list is closed
     * along with it.
     */
    private void clearFocusEditText(){
        Utils.hideKeyboard(context, view);
        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }
}
