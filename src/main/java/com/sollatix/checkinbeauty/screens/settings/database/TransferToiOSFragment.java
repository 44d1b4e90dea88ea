/*
 * Uploads this device's local SQLite data to Firestore when an authenticated master taps the save
 * button. The current master comes from the activity-scoped SharedUser view model: onCreateView
 * observes it and keeps it in mMasterModel, and the click handler reads that field. An
 * authenticated tap collects every table's export list from SQLiteHelper, packs all of them into
 * one FirestoreSQLiteDatabase object and writes it as a single document. An unauthenticated tap
 * opens an auth-required dialog instead. While the write is pending the button is hidden and a
 * progress bar is shown; the success and failure callbacks each show a toast and restore both
 * views.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClient;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClientGroup;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteDatabase;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLitePhoto;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteQueue;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteSelectedService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteWeekend;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.List;
import java.util.Objects;

public class TransferToiOSFragment extends Fragment {

    private View view;
    private Context context;
    private SharedUser sharedUser;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private SharedPreferences sharedPreferencesAnimateFragments;
    /**
     * Time in SystemClock.elapsedRealtime() milliseconds of the last accepted tap. It starts at 0,
     * so the first tap passes as soon as the device has been up longer than
     * Utils.TIME_BUTTON_CLICK_PREVENT.
     */
    private long timeButtonClick = 0;


    private ImageFilterView imageFilterViewSignInOwnAccount;
    private AppCompatButton appCompatButtonSave;
    private ProgressBar progressBarUpload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transfer_toi_o_s, container, false);
        context = inflater.getContext();
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        firebaseFirestore = FirebaseFirestore.getInstance();

        imageFilterViewSignInOwnAccount = view.findViewById(R.id.imageFilterViewSignInOwnAccount);
        appCompatButtonSave = view.findViewById(R.id.appCompatButtonSave);
        progressBarUpload = view.findViewById(R.id.progressBarUpload);


        // The provider is scoped to the activity, so this fragment gets the same SharedUser
        // instance as other fragments of that activity. Observing with the view lifecycle owner
        // stops updates once this fragment's view is destroyed.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null user model leaves the previously stored master in place.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });


        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap that comes sooner than the threshold after the last accepted tap
                // returns without effect. The timestamp changes only for accepted taps, so rapid
                // tapping does not keep extending the block.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (!mMasterModel.isAuth()) {

                    try {
                        // The action runs only while this fragment is the current destination,
                        // because the action is defined from it. A null current destination makes
                        // requireNonNull throw, which the catch below handles.
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.transferToiOSFragment) {
                            Navigation.findNavController(v).navigate(R.id.action_transferToiOSFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        // After logging the navigation error, the whole app process is restarted
                        // through ProcessPhoenix.
                        ProcessPhoenix.triggerRebirth(context);
                    }

                } else {

                    // The button is hidden for the whole pending write so it cannot start a second
                    // upload. Both callbacks below make it visible again.
                    appCompatButtonSave.setVisibility(View.INVISIBLE);
                    progressBarUpload.setVisibility(View.VISIBLE);

                    // The path is masters/{id}/sqlite/{id}, using the master's id twice. Every
                    // upload from the same master therefore targets the same document.
                    DocumentReference documentReference = firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId())
                            .collection("sqlite")
                            .document(mMasterModel.getId());

                    FirestoreSQLiteDatabase firestoreSQLiteDatabase = new FirestoreSQLiteDatabase();
                    firestoreSQLiteDatabase.setId(mMasterModel.getId());

                    // Each table is read synchronously on the click thread from the SQLiteHelper
                    // singleton.
                    List<FirestoreSQLiteNote> firestoreSQLiteNotes = SQLiteHelper.getInstance(context).getFirestoreSQLiteNotes();
                    List<FirestoreSQLiteClient> firestoreSQLiteClients = SQLiteHelper.getInstance(context).getFirestoreSQLiteClients();
                    List<FirestoreSQLiteClientGroup> firestoreSQLiteClientGroups = SQLiteHelper.getInstance(context).getFirestoreSQLiteClientGroups();
                    List<FirestoreSQLiteService> firestoreSQLiteServices = SQLiteHelper.getInstance(context).getFirestoreSQLiteServices();
                    List<FirestoreSQLiteWeekend> firestoreSQLiteWeekends = SQLiteHelper.getInstance(context).getFirestoreSQLiteWeekends();
                    List<FirestoreSQLiteQueue> firestoreSQLiteQueues = SQLiteHelper.getInstance(context).getFirestoreSQLiteQueues();
                    List<FirestoreSQLiteCategoryIncome> firestoreSQLiteCategoryIncomes = SQLiteHelper.getInstance(context).getFirestoreSQLiteCategoryIncomes();
                    List<FirestoreSQLiteIncome> firestoreSQLiteIncomes = SQLiteHelper.getInstance(context).getFirestoreSQLiteIncomes();
                    List<FirestoreSQLiteCategoryExpense> firestoreSQLiteCategoryExpenses = SQLiteHelper.getInstance(context).getFirestoreSQLiteCategoryExpenses();
                    List<FirestoreSQLiteExpense> firestoreSQLiteExpenses = SQLiteHelper.getInstance(context).getFirestoreSQLiteExpenses();
                    List<FirestoreSQLiteSelectedService> firestoreSQLiteSelectedServices = SQLiteHelper.getInstance(context).getFirestoreSQLiteSelectedServices();
                    List<FirestoreSQLitePhoto> firestoreSQLitePhotos = SQLiteHelper.getInstance(context).getFirestoreSQLitePhotos();

                    firestoreSQLiteDatabase.setNote(firestoreSQLiteNotes);
                    firestoreSQLiteDatabase.setClient(firestoreSQLiteClients);
                    firestoreSQLiteDatabase.setClientGroup(firestoreSQLiteClientGroups);
                    firestoreSQLiteDatabase.setService(firestoreSQLiteServices);
                    firestoreSQLiteDatabase.setWeekend(firestoreSQLiteWeekends);
                    firestoreSQLiteDatabase.setQueue(firestoreSQLiteQueues);
                    firestoreSQLiteDatabase.setCategoryIncome(firestoreSQLiteCategoryIncomes);
                    firestoreSQLiteDatabase.setIncome(firestoreSQLiteIncomes);
                    firestoreSQLiteDatabase.setCategoryExpense(firestoreSQLiteCategoryExpenses);
                    firestoreSQLiteDatabase.setExpense(firestoreSQLiteExpenses);
                    firestoreSQLiteDatabase.setSelectedService(firestoreSQLiteSelectedServices);
                    firestoreSQLiteDatabase.setPhoto(firestoreSQLitePhotos);

                    // set() replaces the document's entire contents with the serialized object
                    // rather than merging fields. The Task listeners run on the main thread, so
                    // they can touch views directly.
                    documentReference.set(firestoreSQLiteDatabase).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Toast.makeText(context, context.getString(R.string.toast_database_uploaded), Toast.LENGTH_LONG).show();
                            progressBarUpload.setVisibility(View.INVISIBLE);
                            appCompatButtonSave.setVisibility(View.VISIBLE);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // On failure the exception message is also logged under the "FS" tag.
                            Toast.makeText(context, context.getString(R.string.toast_error_upload_database), Toast.LENGTH_LONG).show();
                            progressBarUpload.setVisibility(View.INVISIBLE);
                            appCompatButtonSave.setVisibility(View.VISIBLE);
                            Log.d("FS", "save db exception: " + e.getMessage());
                        }
                    });

                }

            }
        });


        return view;
    }
}
