package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for filling a note. Fields hold the selected client, services and finance state. Zero and
 * empty strings mean "nothing selected", which is the state removeClient returns to.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {

    private boolean createNewService = false;
    /**
     * 0 means no personal event colour. A positive value is the 1-based index into
     * Utils.getAppColorList(), so colour position 2 is stored as 3.
     */
    private int personalEvent = 0;
    private int selectedClientId = 0;
    private int income = 0, tips = 0, expenses = 0;
    private int reads = 0;
    private String clientFirestoreId = "";
    private String selectedClientName = "";
    private String selectedClientMasterId = "";
    private String selectedClientMasterName = "";
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();


    private AppCompatEditText appCompatEditTextClientComment;
    private TextView textViewPersonalEvent;
    private AlertDialog alertDialogPersonalEvent;
    private PersonalEventColorAdapter personalEventColorAdapter;
    private ImageFilterView imageFilterViewAddFromClients;
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextService;
    private RecyclerView recyclerViewClients;
    private RecyclerView recyclerViewSelectedServices;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private RecyclerView recyclerViewServices;
    private LinearLayoutCompat linearLayoutCompatServiceTime;

    private AppCompatEditText appCompatEditTextNoteComment;
    private RelativeLayout relativeLayoutNoteComment;

    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;

    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private ProgressBar progressBar;
    private Handler handlerCircleLoading;
    private Handler handlerProgressBar;
    private ConstraintLayout constraintLayoutClient;
    private AppCompatEditText appCompatEditTextName;
    private TextView textViewNameDescription;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private TextView textViewPhoneNumberDescription;
    private ImageFilterView imageFilterViewRemoveName;

    private RelativeLayout relativeLayoutService;
    private TextView textViewServiceDescription;
    private TextView textViewAddFinance;

    private SaloonCommentAdapter commentAdapter;
    private AlertDialog alertDialogCommentHistory;

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;

    private SharedPreferences sharedPreferencesMaster;
    /**
     * Shared by every button in this fragment and its dialogs, so a tap on any button within 200
     * ms of another tap on any of them is ignored.
     */
    private long timeButtonClick = 0L;

    /**
     * Opens the colour picker for the personal event. The choice is stored in personalEvent right
     * away, but the label colour only changes when Ok is pressed.
     */
    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);
        RecyclerView recyclerViewPersonalEventColors = customLayout.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = customLayout.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = customLayout.findViewById(R.id.appCompatButtonOk);

        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);

        // Restores the earlier choice by converting back to the adapter's 0-based position, for
        // example personalEvent 3 selects position 2.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }

        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        dialogBuilder.setView(customLayout);
        alertDialogPersonalEvent = dialogBuilder.create();
        // A transparent window background lets only the custom layout's own background show.
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int position) {
                // Drops taps that come less than 200 ms after the last recorded tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Stored 1-based so that 0 stays free for "no colour".
                personalEvent = position + 1;
                personalEventColorAdapter.setSelectedColor(position);
            }
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Clearing sets 0 and deselects with -1, which matches the check personalEvent > 0
                // used elsewhere.
                personalEvent = 0;
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();
                // Uses the same 1-based to 0-based shift as the picker. With no colour the label
                // falls back to the unchecked switch colour.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    /**
     * Shows the comment history for the selected client and master. If some saloon masters have no
     * notes loaded yet, only those masters are fetched first. Meanwhile the dialog opens with an
     * empty list that is filled when the query completes.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerViewCommentHistory = customLayout.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = customLayout.findViewById(R.id.appCompatButtonOk);

        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        recyclerViewCommentHistory.setAdapter(commentAdapter);

        // Fewer loaded entries than masters means some masters' notes are missing. This compares
        // counts only, not ids.
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> idList = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean exist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    idList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId()); //not full load masters
                }
            }

            // One read is counted for the query itself. Each returned document is added later
            // through size.
            reads += 1;
            firebaseFirestore.collectionGroup("notes").whereIn("masterId", idList)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {

                                    // Counts every returned document, including ones dropped below
                                    // for a missing masterId or notes, because each still counts
                                    // as a read.
                                    int size = 0;
                                    List<MonthNotesMigrated> listLoad = new ArrayList<>();
                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                        MonthNotesMigrated mN = documentSnapshot.toObject(MonthNotesMigrated.class);
                                        if (mN.getMasterId() != null && mN.getNotes() != null) {
                                            listLoad.add(mN);
                                        }
                                        size += 1;
                                    }

                                    // Builds an entry for every requested master, even one with no
                                    // matching documents. That empty entry still raises
                                    // getMonthNotes().size() on the next open.
                                    List<SaloonMasterNotes> newMasterNotesList = new ArrayList<>();
                                    for (int i = 0; i < idList.size(); i++) {
                                        // create model to add to main list
                                        String nameId = "";
                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(idList.get(i))) {
                                                // Stays "" if the id is not in the saloon masters
                                                // list.
                                                nameId = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                            }
                                        }

                                        List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                        for (int k = 0; k < listLoad.size(); k++) {
                                            if (listLoad.get(k).getMasterId().equals(idList.get(i))) {
                                                monthNotesMigratedList.add(listLoad.get(k));
                                            }
                                        }

                                        SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(idList.get(i), //master id
                                                nameId, //master name
                                                monthNotesMigratedList); //list of months with notes

                                        newMasterNotesList.add(saloonMasterNotes);
                                    }

                                    // Appends to the shared model and saves it back, so later
                                    // openings skip masters already loaded.
                                    List<SaloonMasterNotes> mN = mSaloonMastersEntityModel.getMonthNotes();
                                    mN.addAll(newMasterNotesList);
                                    mSaloonMastersEntityModel.setMonthNotes(mN);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    // Example: reads was 0 and 5 documents came back, so reads
                                    // becomes 1 + 5 = 6. The stored statistic then grows by the
                                    // whole running value of reads.
                                    reads += size;
                                    int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp + reads).apply();

                                    // History is built only after the merge, so it covers the
                                    // masters just loaded.
                                    comments = MigratedHelper.getSaloonCommentsHistory(
                                            selectedClientId,
                                            selectedClientMasterId,
                                            mSaloonMastersEntityModel.getMonthNotes()
                                    );
                                    commentAdapter.setComments(comments);

                                } else {
                                    // A successful but empty result lands here. It has no
                                    // exception, so only the toast is shown and the list stays
                                    // empty.
                                    if (task.getException() != null)
                                        Log.d("FS", "load notes error: " + task.getException().getMessage());
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (task.getException() != null)
                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        } else {
            // All masters are already loaded, so the history is built at once without a read.
            comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, selectedClientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }

        dialogBuilder.setView(customLayout);
        alertDialogCommentHistory = dialogBuilder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * Returns the form to the "empty seat" state. It clears client identity, selected services,
     * the note comment and finance totals, and shows the name field and add-from-clients button
     * again.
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
        selectedClientName = "";
        selectedClientMasterId = "";
        selectedClientMasterName = "";

        recyclerViewSelectedServices.setVisibility(View.GONE);
        selectedServices.clear();
        selectedServicesIds.clear();
        // The adapter's own list is cleared as well as the two local lists, so the shown services
        // match selectedServices.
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
    }

    /**
     * Ends a client search. The adapter gets the full saloonClientsToNote list back, and the
     * controls hidden during the search are shown again.
     */
    private void resetLiveSearch() {
        saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the description's space in the layout while it is hidden.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides and empties the manual client input fields, such as name and phone. The name and phone
     * text are cleared so they are not left over when the fields reappear.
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
     * The progress bar appears only if loading takes longer than 300 ms, so fast loads never flash
     * it.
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

    /**
     * Removes a still-pending show, so the bar cannot appear after loading has already finished.
     */
    private void hideLoadingClients() {
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress dialog appears only if work lasts longer than 300 ms.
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
     * Cancels the delayed show before dismissing. Without this, a show posted earlier could open
     * the dialog after hideLoading ran.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}
