package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the saloon clients for the note dialog, either from the cache or from Firestore,
 * and shows or hides the loading indicators.
 */
public class AddNoteSMDialogFragment extends DialogFragment {

    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private FirebaseFirestore firebaseFirestore;
    private ProgressBar progressBar;
    private Handler handlerProgressBar;
    private Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private int reads = 0;

    private void loadClients(){
        // Fetch from Firestore only when fewer client sets are cached than there are masters;
        // otherwise build the list from the cache alone.
        if ((mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size())){
            // collect the masters whose clients are not cached yet
            List<String> masterIds = new ArrayList<>();
            // Keeps only the masters that have no cached client set, so the query skips data
            // already held.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                boolean isHave = false;
                for (int c = 0; c < mSaloonMastersEntityModel.getClients().size(); c++){
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(c).getMasterId())){
                        isHave = true;
                    }
                }
                if (!isHave){
                    masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // The progress bar appears only if the load takes more than 300 ms.
            showLoadingClients();
            // Starts at 1 so the query itself counts as a read; each returned document adds one
            // more. Three documents give a total of 4.
            reads=1;
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIds)
                    .whereEqualTo("type", "clients")
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()){
                                if (!task.getResult().isEmpty()){
                                    List<SaloonMasterClients> saloonMasterClientsList = new ArrayList<>();
                                    // This local counter shadows the field and is added to it at
                                    // the end.
                                    int reads = 0;
                                    for (QueryDocumentSnapshot doc : task.getResult()) {
                                        ClientsMigrated clientsMigrated = doc.toObject(ClientsMigrated.class);
                                        // Documents without a masterId, clients or groups are left
                                        // out of the list but still count as reads.
                                        if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null && clientsMigrated.getGroups() != null) {
                                            // Stays empty if no master in the model has this id;
                                            // if several match, the last one wins.
                                            String masterName = "";
                                            for (int i =0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clientsMigrated.getMasterId())){
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }
                                            saloonMasterClientsList.add(new SaloonMasterClients(clientsMigrated.getMasterId(), masterName, clientsMigrated.getClients(), clientsMigrated.getGroups()));
                                        }
                                        reads++;
                                    }

                                    // Appends the fetched sets to the cached list and stores it
                                    // back, so later calls see them.
                                    List<SaloonMasterClients> clients = mSaloonMastersEntityModel.getClients();
                                    clients.addAll(saloonMasterClientsList);
                                    mSaloonMastersEntityModel.setClients(clients);

                                    // Persists the merged model, so the next load can take the
                                    // cache branch.
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(clients);
                                    // Sorts by client name, ignoring case, to match the cache
                                    // branch below.
                                    saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                                        @Override
                                        public int compare(SaloonClientToNote o1, SaloonClientToNote o2) {
                                            return o1.getClientName().compareToIgnoreCase(o2.getClientName());
                                        }
                                    });
                                    saloonClientToNoteAdapter.setClients(saloonClientsToNote);

                                    hideLoadingClients();

                                    // The field keeps growing across loads, and the whole running
                                    // total is added to the stored stat each time.
                                    AddNoteSMDialogFragment.this.reads += reads;
                                    int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    // apply() writes to disk in the background and does not report
                                    // failure.
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (AddNoteSMDialogFragment.this.reads+lastStatReads)).apply();
                                }
                                else {
                                    // An empty result is shown as an error and nothing is cached,
                                    // so the next call queries again.
                                    hideLoadingClients();
                                    if (task.getException() != null) {
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                hideLoadingClients();
                                if (task.getException() != null) {
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());
                                }
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(mSaloonMastersEntityModel.getClients());
            saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                @Override
                public int compare(SaloonClientToNote o1, SaloonClientToNote o2) {
                    return o1.getClientName().compareToIgnoreCase(o2.getClientName());
                }
            });
            // Needs no loading indicator because the cached data is already in memory.
            saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        }
    }

    private void showLoadingClients(){
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void hideLoadingClients(){
        // Drops a pending show, so a load that finishes within 300 ms never makes the bar visible.
        if (handlerProgressBar != null){
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        // INVISIBLE keeps the bar's layout space, so the list does not shift.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoading(){
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    private void hideLoading(){
        // Cancels a pending show, so the dialog cannot appear after hiding.
        if (handlerCircleLoading != null){
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null){
            alertDialogProgressCircle.dismiss();
        }
    }
}
