package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Dialog for adding a schedule note on one date. Each data step reads either the migrated
 * in-memory models or SQLite, chosen by mMasterModel.isDbMigrated(). timeError records whether the
 * chosen time was rejected: the day is past or the time is taken.
 */
public class AddNoteDialogFragment extends DialogFragment {
    private long timestamp = 0;
    private int startPickerHours = 10, startPickerMinutes = 0;
    private int selectedClientId = 0, income = 0, tips = 0, expenses = 0;
    private boolean newClient = false, onlineCreate = false, timeError = false, monthYearCreated = false, createNewService = false, setReloadModel = false, setNote = true;
    private String date = "", selectedTime = "", selectedClientName = "", monthYear = "", clientFirestoreId = "", serviceTime = "00:00";
    private List<ClientToNote> clients = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    private Context context;
    private AppCompatButton appCompatButtonOk;
    private RecyclerView recyclerViewClients;
    private RecyclerView recyclerViewServices;
    private RecyclerView recyclerViewSelectedServices;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextNoteComment, appCompatEditTextClientComment, appCompatEditTextService;
    private ImageFilterView imageFilterViewRemoveName, imageFilterViewAddFromClients, imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewClientPhoto;
    private TextView textViewDate, textViewTime, textViewNameDescription, textViewPhoneNumberDescription, textViewTimeError, textViewPersonalEvent, textViewClientName, textViewClientGroup, textViewClientComment, textViewServiceTime, textViewServiceDescription, textViewAddFinance;
    private ConstraintLayout constraintLayoutClient, constraintLayoutClientPhotoBackground;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private AddServicesAdapter addServicesAdapter;
    private ClientToNoteAdapter clientToNoteAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private SharedPreferences sharedPreferencesOnline, sharedPreferencesSchedule;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Fills the dialog from the arguments "timestamp", "date", "monthYear" and "monthYearCreated".
     * With no arguments, the dialog shows a date error and hides the OK button, so no note can be
     * confirmed.
     */
    private void setNote() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            timestamp = bundle.getLong("timestamp");
            date = bundle.getString("date");
            monthYear = bundle.getString("monthYear");
            monthYearCreated = bundle.getBoolean("monthYearCreated");

            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                // There is no break, so if several months share the id, the last match wins. If
                // none matches, notesMigrated keeps its current list.
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
            }

            onlineCreate = sharedPreferencesOnline.getBoolean("sp_online_create", false);
            if (onlineCreate) {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            } else {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            }

            String dateToShow = Utils.getDateFromDBDate(date);
            textViewDate.setText(dateToShow);

            // The start time is stored as minutes from midnight. The default 600 gives 600 / 60 =
            // 10 and 600 % 60 = 0, shown as "10:00".
            int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
            startPickerHours = startTime / 60;
            startPickerMinutes = startTime % 60;
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);

            boolean insertTimePreviousDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);
            if (insertTimePreviousDay) {
                // The last two characters of date are taken as the day of month. On "01" the
                // previous-day lookup is skipped and the time falls back to the same-day rule.
                String monthDay = date.substring(date.length() - 2);
                if (!monthDay.equals("01")) {
                    String checkTime;
                    if (mMasterModel.isDbMigrated()) {
                        checkTime = MigratedHelper.getNoteTimePreviousDay(date, notesMigrated);
                    } else {
                        //sqlite
                        checkTime = SQLiteHelper.getInstance(context).getNoteTimePreviousDay(date);
                    }


                    // An empty result means no time was found. A non-empty one is parsed as
                    // "HH:mm", e.g. "14:30" gives 14 * 60 + 30 = 870, so the picker shows 14 and
                    // 30.
                    if (checkTime.length() > 0) {
                        selectedTime = checkTime;
                        int timeInMinutes = Integer.parseInt(selectedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5));

                        startPickerHours = timeInMinutes / 60;
                        startPickerMinutes = timeInMinutes % 60;
                    } else {
                        repeatPreviousNoteTime();
                    }
                } else {
                    repeatPreviousNoteTime();
                }
            } else {
                repeatPreviousNoteTime();
            }

            textViewTime.setText(selectedTime);

            // The end of the selected day is compared with the current time in seconds, so both
            // must be on that scale.
            long selectedDateEnd = Utils.getEndOfDayTimestampFromDate(date);
            boolean checkTime;
            if (mMasterModel.isDbMigrated()) {
                checkTime = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);
            } else {
                //sqlite
                checkTime = SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime);
            }


            // A past day takes priority over a clash with an existing note. Either error sets
            // timeError, and only a free time on a current or future day clears it.
            if (System.currentTimeMillis() / 1000 > selectedDateEnd) {
                textViewTimeError.setVisibility(View.VISIBLE);
                textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                timeError = true;
            } else {
                if (checkTime) {
                    timeError = true;
                    textViewTimeError.setVisibility(View.VISIBLE);
                    textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                } else {
                    timeError = false;
                    textViewTimeError.setVisibility(View.GONE);
                    textViewTimeError.setText("");
                }
            }

            int clientsCount;
            if (mMasterModel.isDbMigrated()) {
                // A missing clients model counts as no clients, which hides the add-from-clients
                // button below.
                if (mClientsModel != null) {
                    clientsCount = mClientsModel.getClientsMigrated().getClients().size();
                } else {
                    clientsCount = 0;
                }
            } else {
                //sqlite
                clientsCount = SQLiteHelper.getInstance(context).getClientsCount();
            }

            if (clientsCount == 0) {
                imageFilterViewAddFromClients.setVisibility(View.GONE);
            }

            textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
            textViewNameDescription.setVisibility(View.VISIBLE);

            textViewServiceTime.setText(serviceTime);

            //Services
            if (mMasterModel.isDbMigrated()) {
                services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });

                if (addServicesAdapter != null) {
                    addServicesAdapter.setServices(services);
                }
            } else {
                //sqlite
                services = SQLiteHelper.getInstance(context).getServiceList();
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });
            }
        } else {
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Sets selectedTime from the last note of the same day plus "sp_schedule_additional_time"
     * (default 120 minutes). The caller must already have set startPickerHours and
     * startPickerMinutes, because the branch with the setting off only reformats them.
     */
    private void repeatPreviousNoteTime() {
        boolean insertTimeCurrentDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);
        if (insertTimeCurrentDay) {
            String checkTime;
            if (mMasterModel.isDbMigrated()) {
                checkTime = MigratedHelper.getPreviousNoteTime(date, notesMigrated);
            } else {
                //sqlite
                checkTime = SQLiteHelper.getInstance(context).getPreviousNoteTime(date);
            }

            if (checkTime.length() > 0) {
                // Same "HH:mm" parsing as for the previous-day time, e.g. "18:00" + 120 gives 1200
                // minutes, which is "20:00".
                int timeInMinutes = Integer.parseInt(checkTime.substring(0, 2)) * 60 + Integer.parseInt(checkTime.substring(3, 5));
                timeInMinutes = timeInMinutes + sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 120);

                // clamp to 23:59
                if (timeInMinutes > 1439) {
                    timeInMinutes = 1439;
                }

                startPickerHours = timeInMinutes / 60;
                startPickerMinutes = timeInMinutes % 60;

                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            } else {
                // With no earlier note that day, the configured start time is used, as in setNote.
                int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;
                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            }
        } else {
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
        }
    }

    /**
     * Ends a live client search. It puts the full client list back into the adapter and brings
     * back the controls hidden while results were shown.
     */
    private void resetLiveSearch() {
        clientToNoteAdapter.setClients(clients);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * Empties and hides the name, phone and comment inputs together with the buttons that act on
     * them.
     */
    private void hideEdit() {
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

    /**
     * The position is used directly as the client id and is stored in selectedClientId. Choosing a
     * client makes the note, service and finance sections visible.
     */
    private void selectClient(int position) {
        newClient = false;
        selectedClientId = position;
        constraintLayoutClient.setVisibility(View.VISIBLE);

        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);

        textViewAddFinance.setVisibility(View.VISIBLE);

        Client client;
        // If either model is missing, the client is read from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    client = MigratedHelper.getClientToNote(position, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
                } else {
                    client = SQLiteHelper.getInstance(context).getClientToNote(position);
                }
            } else {
                client = SQLiteHelper.getInstance(context).getClientToNote(position);
            }
        } else {
            client = SQLiteHelper.getInstance(context).getClientToNote(position);
        }

        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));
        if (client.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        clientFirestoreId = client.getFirestoreId();
        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        // A client with a Firestore id is loaded again from Firestore to get the shared thumbnail.
        // Otherwise the personal thumbnail path, when present, is loaded straight from storage.
        if (client.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            getFirestoreClient(clientFirestoreId, client);
        } else {
            if (client.getThumbnailPath().length() > 0) {
                String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath();
                Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * Runs asynchronously, and the listeners fire after the Firestore read completes. A thumbnail
     * token from the document wins. Without one, the local client's personal thumbnail path is
     * used. A missing document, a failed mapping or a failed read shows a toast and loads no
     * photo.
     */
    private void getFirestoreClient(String clientId, final Client client) {
        firebaseFirestore.collection("clients").document(clientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot.exists()) {
                    FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                    if (firestoreClient != null) {
                        Log.d("FS", "firestoreClient loaded");
                        String thumbnailToken = firestoreClient.getThumbnailToken();
                        if (thumbnailToken.length() > 0) {
                            String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                            Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
                        } else {
                            if (client.getThumbnailPath().length() > 0) {
                                String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath();
                                Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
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
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Undoes selectClient. It clears the client id, Firestore id and name, the selected services
     * and the service search, and sets income, tips and expenses back to 0. The dialog then
     * describes the note again as an empty seat.
     */
    private void removeClient() {
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);

        textViewAddFinance.setVisibility(View.GONE);

        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);

        selectedClientId = 0;
        clientFirestoreId = "";

        recyclerViewSelectedServices.setVisibility(View.GONE);
        // The list, the id list and the adapter are cleared together so they stay in step.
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

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window is resized only after super.onResume(), so the window exists by then.
        // requireNonNull throws if the dialog or its window is absent.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When setReloadModel is false, the reload model is marked to show ads and then published
        // through sharedReload.
        if (!setReloadModel) {
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }
}
