/*
 * Waits for the shared user model, then reads the phone contacts once, asking first for the
 * contacts permission when it is not granted, and shows them through ImportClientsAdapter. The
 * import button is guarded against double taps and passes the ticked contacts to importClients,
 * which picks Firestore or SQLite by the master's migration flag. On success both paths call
 * finishImport, which sets the reload flag on the shared reload model and pops this screen.
 * Failures show a toast and leave the screen open.
 */
package com.sollatix.checkinbeauty.screens.clients;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.models.ContactToSave;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports clients from the phone's contacts (name and number, read with the contacts permission).
 * Contacts whose name a client already has are marked as imported. The chosen ones are saved to
 * SQLite, or for a migrated master added to the Firestore clients document in one transaction, as
 * ClientsFragment adds a client; then the client list is asked to reload and the screen closes.
 */
public class ImportClientsFragment extends Fragment {

    private Context context;
    private View view;
    private RecyclerView recyclerViewContacts;
    private TextView textViewNoContacts;
    private ImportClientsAdapter importClientsAdapter;
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;
    /**
     * True until the first non-null user model arrives, so the contacts are read once per fragment
     * instance even though the observer fires on every update.
     */
    private boolean setContacts = true;
    /**
     * Time of the last accepted tap, taken from elapsedRealtime so that wall-clock changes don't
     * affect the guard.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_import_clients, container, false);
        context = inflater.getContext();
        recyclerViewContacts = view.findViewById(R.id.recyclerViewContacts);
        textViewNoContacts = view.findViewById(R.id.textViewNoContacts);
        AppCompatButton appCompatButtonImport = view.findViewById(R.id.appCompatButtonImport);
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // Registered during onCreateView, before the fragment is started, as
        // registerForActivityResult requires; a refusal shows the empty-list text.
        ActivityResultLauncher<String> requestPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                setContacts();
            } else {
                textViewNoContacts.setVisibility(View.VISIBLE);
            }
        });

        // Activity-scoped, so this screen shares the user model with other screens; each update
        // refreshes the master and clients models that the import uses.
        new ViewModelProvider(requireActivity()).get(SharedUser.class).getUserModel().observe(getViewLifecycleOwner(), userModel -> {
            if (userModel != null) {
                mMasterModel = userModel.getMasterModel();
                mClientsModel = userModel.getClientsModel();
                if (setContacts) {
                    setContacts = false;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        setContacts();
                    } else {
                        requestPermission.launch(Manifest.permission.READ_CONTACTS);
                    }
                }
            }
        });

        appCompatButtonImport.setOnClickListener(v -> {
            // Taps within Utils.TIME_BUTTON_CLICK_PREVENT milliseconds of the last accepted one
            // are dropped, so a double tap can't import the same contacts twice.
            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Nothing happens before the contacts are loaded or when no contact is ticked.
            if (importClientsAdapter != null && importClientsAdapter.getChosenContacts().size() > 0) {
                importClients(importClientsAdapter.getChosenContacts());
            }
        });
        return view;
    }

    /**
     * Reads the contacts and shows them, marking those already imported.
     */
    private void setContacts() {
        List<String> importedNames;
        // The Firestore client list is used only once it is loaded; otherwise the imported names
        // come from SQLite, even for a migrated master.
        if (mMasterModel.isDbMigrated() && mClientsModel != null && mClientsModel.getClientsMigrated() != null) {
            importedNames = MigratedHelper.getImportedClients(mClientsModel.getClientsMigrated().getClients());
        } else {
            importedNames = SQLiteHelper.getInstance(context).getImportedClients();
        }
        List<ContactToSave> contacts = new ArrayList<>();
        // The query returns one row per phone number, sorted by display name, so a contact with
        // two numbers appears twice with the same name and the same imported mark.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The same characters are removed as when a client is created by hand.
                String name = cursor.getString(0) == null ? "" : cursor.getString(0).trim().replace("'", "");
                // A null column becomes an empty string. From the number, quotes, dashes and
                // spaces are stripped, so "050 123-45-67" becomes "0501234567".
                String number = cursor.getString(1) == null ? "" : cursor.getString(1).trim().replace("'", "").replace("-", "").replace(" ", "");
                // Rows without a name are skipped, but a named contact with no number is kept with
                // an empty number.
                if (name.length() > 0) {
                    ContactToSave contact = new ContactToSave();
                    contact.setName(name);
                    contact.setPhoneNumber(number);
                    contacts.add(contact);
                }
            }
            cursor.close();
        }
        textViewNoContacts.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        importClientsAdapter = new ImportClientsAdapter(contacts, importedNames);
        recyclerViewContacts.setAdapter(importClientsAdapter);
    }

    private void importClients(List<ContactToSave> chosen) {
        if (mMasterModel.isDbMigrated()) {
            SharedPreferences sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                    .collection("database").document("clients");
            // The read and the update run in one Firestore transaction, which the SDK may rerun on
            // contention, so the ids are worked out afresh from the stored last id on each run.
            firebaseFirestore.runTransaction(transaction -> {
                ClientsMigrated clientsMigrated = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);
                if (clientsMigrated != null) {
                    // The new ids follow the stored last id: with clientLastId 41 and three
                    // contacts, the ids 42, 43 and 44 are used and 44 is written back.
                    int lastId = clientsMigrated.getClientLastId();
                    List<ClientMigrated> newClients = new ArrayList<>();
                    for (ContactToSave contact : chosen) {
                        ClientMigrated clientMigrated = new ClientMigrated();
                        clientMigrated.setA(++lastId);
                        clientMigrated.setB(1);
                        clientMigrated.setC("");
                        clientMigrated.setD(contact.getName());
                        clientMigrated.setE(contact.getPhoneNumber());
                        clientMigrated.setF("");
                        clientMigrated.setG("");
                        clientMigrated.setH("");
                        clientMigrated.setI("");
                        clientMigrated.setJ("");
                        clientMigrated.setK("");
                        clientMigrated.setL("");
                        clientMigrated.setM(false);
                        newClients.add(clientMigrated);
                    }
                    // One update writes the new last id and adds all the new clients with
                    // arrayUnion, so the counter and the list change together.
                    transaction.update(documentReferenceClients, "clientLastId", lastId, "clients", FieldValue.arrayUnion(newClients.toArray()));
                    return true;
                }
                // With no clients document nothing is written and null is returned; the success
                // listener then counts no read or write but still closes the screen.
                return null;
            }).addOnSuccessListener(updated -> {
                        if (Boolean.TRUE.equals(updated)) {
                            // Each transaction that wrote adds one read and one write to the
                            // counters in shared_preferences_master.
                            int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();
                            int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                        }
                        finishImport();
                    })
                    .addOnFailureListener(e -> {
                        // On failure the screen stays open with the ticked contacts, so the import
                        // can be tried again.
                        Log.d("FS", "Import transaction failure.", e);
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    });
        } else {
            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
            // The screen closes only when importClients returns true; otherwise a toast shows and
            // the ticks stay.
            if (sqLiteHelper.importClients(sqLiteHelper.getWritableDatabase(), chosen)) {
                finishImport();
            } else {
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the client list to reload and goes back to it.
     */
    private void finishImport() {
        SharedReload sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        // When no reload model has been set yet, no reload is requested, but the screen still
        // closes.
        ReloadModel reloadModel = sharedReload.getReloadModel().getValue();
        if (reloadModel != null) {
            reloadModel.setReloadClients(true);
            sharedReload.setReloadModel(reloadModel);
        }
        Navigation.findNavController(view).popBackStack();
    }
}
