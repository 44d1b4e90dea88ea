/*
 * Lists the clients stored in the waitinglist table inside a dialog themed purple or tiffany, and
 * lets the user toggle a stored on/off flag, add a client, or clear every entry. onCreateView
 * picks the layout from the color preference and binds the views. onViewStateRestored then
 * registers fragment-result listeners, does a first load and wires the controls. A result from the
 * add dialog, either source-string result, and a confirmed clear each end in loadList, which
 * rereads the table and builds a fresh adapter. Pressing OK posts a result under
 * "requestKeyWaitingList" before dismissing.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.ArrayList;
import java.util.Objects;

public class WaitingListDialog extends DialogFragment {

    /**
     * Preferences file and key holding the switch state as a boolean, read with a default of
     * false.
     */
    public static final String WAITING_LIST_PREFERENCES = "waiting_list";
    public static final String LIST_STATE = "list_state";

    /**
     * Theme preferences: a stored value of "tiffany" selects the tiffany layouts and styles;
     * "purple", a missing key or any other value selects the purple ones.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Starts empty and is overwritten by whichever of the event-dialog or settings results arrives
     * last; it is handed to every adapter that loadList creates.
     */
    private String fromEventDialog = "";

    private Context context;
    private SharedPreferences sharedPreferencesWaitingList;
    private SharedPreferences sharedPreferencesColor;

    private SwitchCompat switchCompatWaitingList;
    private ImageButton imageButtonClearWaitingList;
    private Button buttonAddClient;
    private TextView textViewClientsQuantity;
    private ListView listViewClients;
    private TextView textViewButtonOK;

    /**
     * Reused across loads: loadList empties it and refills it from the table, so it always mirrors
     * the latest query.
     */
    private ArrayList<ClientWaitingList> arrayList = new ArrayList<>();
    private ClientWaitingListAdapter clientWaitingListAdapter;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog and its window must already exist at this point, otherwise requireNonNull
        // throws; the window background is made transparent.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context
                .getSharedPreferences(SHARED_PREFERENCES_COLOR,
                        Context.MODE_PRIVATE);

        // Example: a stored "tiffany" fails the first test and inflates
        // dialog_waiting_list_tiffany, while an unknown value such as "red" fails both tests and
        // falls back to dialog_waiting_list.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater
                    .inflate(R.layout.dialog_waiting_list, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater
                    .inflate(R.layout.dialog_waiting_list_tiffany, container, false);
        } else {
            view = inflater
                    .inflate(R.layout.dialog_waiting_list, container, false);
        }

        sharedPreferencesWaitingList = context
                .getSharedPreferences(WAITING_LIST_PREFERENCES, Context.MODE_PRIVATE);

        // Both layouts must define these ids, since the listeners set up later call methods on
        // each view without a null check.
        switchCompatWaitingList = view.findViewById(R.id.switchCompatWaitingList);
        imageButtonClearWaitingList = view.findViewById(R.id.imageButtonClearWaitingList);
        buttonAddClient = view.findViewById(R.id.buttonAddClient);
        textViewClientsQuantity = view.findViewById(R.id.textViewClientsQuantity);
        listViewClients = view.findViewById(R.id.listViewClients);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        // Only the OK text gets the asset font; the font is loaded again each time the view is
        // created.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(typeface);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Registered with this fragment as lifecycle owner on the parent manager, the same manager
        // the add dialog is shown on, so its result reaches here; a missing or false "added" flag
        // skips the reload.
        getParentFragmentManager().setFragmentResultListener("requestKeyAddToWaitingList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                boolean bool = result.getBoolean("added", false);
                if (bool) {
                    loadList();
                }
            }
        });

        // The source string is stored before loadList runs so the new adapter is built with it; a
        // missing value resets it to empty.
        getParentFragmentManager().setFragmentResultListener("requestKeyFromEventDialog", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                fromEventDialog = result.getString("fromEventDialog", "");
                loadList();
            }
        });

        // The settings result writes the same field as the event-dialog result, under the key
        // "fromActivitySettings".
        getParentFragmentManager().setFragmentResultListener("requestKeyFromActivitySettings", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                fromEventDialog = result.getString("fromActivitySettings", "");
                loadList();
            }
        });

        // The first load runs when the view state is restored, so the list shows even if no
        // fragment result ever arrives.
        loadList();

        // The switch is set from the stored flag before its listener is attached, so restoring the
        // state does not write the preference back.
        if (sharedPreferencesWaitingList.getBoolean(LIST_STATE, false)) {
            switchCompatWaitingList.setChecked(true);
        } else {
            switchCompatWaitingList.setChecked(false);
        }
        switchCompatWaitingList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // apply persists the new flag asynchronously.
                    sharedPreferencesWaitingList.edit().putBoolean(LIST_STATE, true).apply();
                } else {
                    sharedPreferencesWaitingList.edit().putBoolean(LIST_STATE, false).apply();
                }
            }
        });

        buttonAddClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getParentFragmentManager();
                AddToWaitingListDialog addToWaitingListDialog = new AddToWaitingListDialog();
                addToWaitingListDialog.show(fragmentManager, "AddToWaitingListDialog");
            }
        });

        imageButtonClearWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBHelper dbHelper = new DBHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // The query only serves to count rows; the cursor is closed in both branches.
                final Cursor cursor = database
                        .rawQuery("select * from waitinglist", null);

                // An empty table skips the confirmation and shows a toast instead.
                if (cursor.getCount() != 0) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only the positive button clears; the negative button does
                                // nothing and the alert just closes.
                                case DialogInterface.BUTTON_POSITIVE:
                                    clearWaitingList();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder;
                    // Same theme rule as the layouts: tiffany style for "tiffany", the default
                    // AlertDialog style otherwise.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
                    } else {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                    }
                    builder
                            .setMessage(getResources()
                                    .getString(R.string.question_clear_waiting_list))
                            .setPositiveButton(getResources()
                                    .getString(R.string.delete_answer_yes), dialogClickListener)
                            .setNegativeButton(getResources()
                                    .getString(R.string.delete_answer_no), dialogClickListener)
                            .show();
                    // The cursor and helper are closed right after the alert is shown, before the
                    // user answers; clearWaitingList opens its own helper.
                    cursor.close();
                    dbHelper.close();

                } else {
                    cursor.close();
                    dbHelper.close();
                    Toast.makeText(context, R.string.toast_nothing_to_delete, Toast.LENGTH_SHORT).show();
                }
            }
        });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tells the listener on "requestKeyWaitingList" that this dialog was closed with
                // OK.
                Bundle result = new Bundle();
                result.putBoolean("bool", true);
                getParentFragmentManager().setFragmentResult("requestKeyWaitingList", result);

                dismiss();
            }
        });
    }

    /**
     * Rebuilds the list from scratch: empties the list and any old adapter, reads all rows ordered
     * by dateinseconds ascending (smallest value first), then creates and sets a new adapter. With
     * an empty table the quantity text is shown instead, and an adapter over the empty list is
     * still set.
     */
    private void loadList() {
        arrayList.clear();

        // On the first call no adapter exists yet, hence the null check.
        if (clientWaitingListAdapter != null) {
            clientWaitingListAdapter.clear();
        }

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor;
        cursor = database
                .rawQuery("SELECT * FROM waitinglist ORDER BY dateinseconds ASC", null);

        if (cursor.getCount() != 0) {
            // The quantity text works as an empty-list notice, so it is hidden whenever rows
            // exist.
            textViewClientsQuantity.setVisibility(View.GONE);

            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by fixed position, so these indexes must match the table
                    // layout. Column 1 is never read, and comment (6) is read before clientDetails
                    // (5) to match the constructor order.
                    long id = cursor.getLong(0);
                    String name = cursor.getString(2);
                    String phone = cursor.getString(3);
                    String service = cursor.getString(4);
                    String comment = cursor.getString(6);
                    String clientDetails = cursor.getString(5);
                    int messenger = cursor.getInt(7);
                    String instagramLink = cursor.getString(8);

                    ClientWaitingList clients = new ClientWaitingList(id, name, phone, service, comment, clientDetails, messenger, instagramLink);
                    arrayList.add(clients);
                } while (cursor.moveToNext());
            }
        } else {
            textViewClientsQuantity.setVisibility(View.VISIBLE);
        }

        // Each row is already copied into a ClientWaitingList, so closing the cursor and helper
        // here leaves the list intact.
        cursor.close();
        dbHelper.close();

        // Row layout follows the same color rule as the dialog layout.
        int adapterRowLayout;
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            adapterRowLayout = R.layout.row_waiting_list;
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            adapterRowLayout = R.layout.row_waiting_list_tiffany;
        } else {
            adapterRowLayout = R.layout.row_waiting_list;
        }

        // A new adapter is created on each load with the current source string, the parent
        // fragment manager and a reference to this dialog.
        clientWaitingListAdapter = new ClientWaitingListAdapter(context, arrayList, adapterRowLayout, getParentFragmentManager(), fromEventDialog, WaitingListDialog.this);
        listViewClients.setAdapter(clientWaitingListAdapter);
    }

    /**
     * Deletes every row through DBHelper, then reloads so the list empties and the quantity text
     * appears.
     */
    private void clearWaitingList() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        dbHelper.clearWaitingList(database);
        dbHelper.close();
        loadList();
    }
}
