/*
 * Dialog that shows every distinct service name in the database and leads to adding, editing and
 * deleting them. Names are read from checkin.service and servicepreferences.service4, skipping
 * empty values and merging both into one list for ServiceAdapter. onViewStateRestored does the
 * first load, wires the buttons and registers a listener for "requestKeyNotifyAdapter".
 * ServiceAddDialog, ServiceEditDialog and the adapter's delete all post that key on the parent
 * fragment manager, and the listener repeats the load with a fresh adapter. Delete-all blanks the
 * name columns in both tables rather than removing rows.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.Dialog;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.ArrayList;
import java.util.Objects;

public class ServiceListDialog extends DialogFragment {

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    Context context;

    View view;
    private SharedPreferences sharedPreferencesColor;

    /**
     * Label for the empty state: each load shows it first and hides it once either table returns a
     * name.
     */
    private TextView textViewServicesQuantity;
    private TextView textViewButtonOK;
    private ImageButton imageButtonDeleteAllServices;
    private Button buttonAddService;
    private ListView listViewServices;

    /**
     * Shared by reference with ServiceAdapter, which reads its rows from this same list, so
     * clearing it here empties what the adapter reports.
     */
    ArrayList<Object> list = new ArrayList<>();
    /**
     * Null until the first load; each reload replaces it with a new instance.
     */
    ServiceAdapter serviceAdapter;

    public ServiceListDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only "tiffany" selects the alternate layout; anything else gives the default.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_service_list, container, false);
        }
        else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_service_list_tiffany, container, false);
        }
        else {
            view = inflater.inflate(R.layout.dialog_service_list, container, false);
        }

        textViewServicesQuantity = (TextView) view.findViewById(R.id.textViewServicesQuantity);
        textViewButtonOK = (TextView) view.findViewById(R.id.textViewButtonOK);
        imageButtonDeleteAllServices = (ImageButton) view.findViewById(R.id.imageButtonDeleteAllServices);
        buttonAddService = (Button) view.findViewById(R.id.buttonAddService);

        Typeface bradleyHand = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(bradleyHand);

        listViewServices = (ListView) view.findViewById(R.id.listViewServices);

        return view;
    }

    /**
     * Called after onCreateView has built the views, so the fields found there can be used by the
     * load and the click handlers set up here.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The listener is tied to this dialog's lifecycle. The flag is read with a default of
        // true, so a result without the key still triggers a reload.
        getParentFragmentManager().setFragmentResultListener("requestKeyNotifyAdapter", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                if (result.getBoolean("notifyAdapter", true)){

                    // Reset before reloading so names from the previous load are not repeated; the
                    // adapter is cleared only once it exists.
                    list.clear();
                    if (serviceAdapter != null) serviceAdapter.clear();
                    textViewServicesQuantity.setVisibility(View.VISIBLE);
                    // Names already added; the contains check on this list keeps a name found in
                    // both tables from appearing twice.
                    ArrayList<String> names = new ArrayList<>();

                    DBHelper dbHelper = new DBHelper(context);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    String selection, parameter;

                    selection = "service != ''";
                    parameter = "service";
                    // DISTINCT collapses repeats within one table. The sorted checkin names come
                    // first, then the sorted servicepreferences names not listed yet, so a name
                    // stored in both tables is listed once.
                    Cursor cursor = db.rawQuery("SELECT DISTINCT " + parameter
                            + " FROM checkin"
                            + " WHERE " + selection
                            + " ORDER BY " + parameter + " ASC", null);

                    if (cursor.getCount() != 0){ //Have records in the database

                        // The label is hidden as soon as either table yields a name, and shown
                        // again whenever the list is emptied.
                        textViewServicesQuantity.setVisibility(View.GONE);

                        String serviceName;

                        if (cursor.moveToFirst()){
                            do {
                                serviceName = cursor.getString(0);

                                Service newService = new Service(serviceName);

                                if (!names.contains(serviceName)){
                                    names.add(serviceName);
                                    list.add(newService);
                                }
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    cursor.close();


                    // The second query adds servicepreferences names; any already taken from
                    // checkin are skipped by the names check.
                    selection = "service4 != ''";
                    parameter = "service4";
                    cursor = db.rawQuery("SELECT DISTINCT " + parameter
                            + " FROM servicepreferences"
                            + " WHERE " + selection
                            + " ORDER BY " + parameter + " ASC", null);

                    if (cursor.getCount() != 0){ //Have records in the database

                        textViewServicesQuantity.setVisibility(View.GONE);

                        String serviceName;

                        if (cursor.moveToFirst()){
                            do {
                                serviceName = cursor.getString(0);

                                Service newService = new Service(serviceName);

                                if (!names.contains(serviceName)){
                                    names.add(serviceName);
                                    list.add(newService);
                                }
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    dbHelper.close();

                    // The layout resource follows the theme and goes to the new adapter, whose
                    // getView also picks a theme layout when inflating rows.
                    int layout;
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
                        layout = R.layout.row_services;
                    }
                    else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
                        layout = R.layout.row_services_tiffany;
                    }
                    else {
                        layout = R.layout.row_services;
                    }

                    // A new adapter over the refreshed list; setAdapter makes the ListView redraw
                    // from it.
                    serviceAdapter = new ServiceAdapter(context, layout, list, getParentFragmentManager());
                    listViewServices.setAdapter(serviceAdapter);
                }
            }
        });

        // The initial load runs the same steps as the listener. Example: checkin service values
        // "Nails", "Cut", "", "Cut" and servicepreferences service4 values "Cut", "Brows". The
        // first query gives Cut, Nails (empty value skipped, repeat collapsed, ascending order).
        // The second adds only Brows, since Cut is already in names. Result: Cut, Nails, Brows.
        list.clear();
        if (serviceAdapter != null) serviceAdapter.clear();
        textViewServicesQuantity.setVisibility(View.VISIBLE);
        ArrayList<String> names = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection, parameter;

        selection = "service != ''";
        parameter = "service";
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + parameter
                + " FROM checkin"
                + " WHERE " + selection
                + " ORDER BY " + parameter + " ASC", null);

        if (cursor.getCount() != 0){ //Have records in the database

            textViewServicesQuantity.setVisibility(View.GONE);

            String serviceName;

            // moveToFirst returning false would skip the loop even though the count was nonzero,
            // so the cursor is never read before its first row.
            if (cursor.moveToFirst()){
                do {
                    serviceName = cursor.getString(0);

                    // A Service is built for every row, but only names not seen before are added
                    // to the list.
                    Service newService = new Service(serviceName);

                    if (!names.contains(serviceName)){
                        names.add(serviceName);
                        list.add(newService);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        cursor.close();


        selection = "service4 != ''";
        parameter = "service4";
        cursor = db.rawQuery("SELECT DISTINCT " + parameter
                + " FROM servicepreferences"
                + " WHERE " + selection
                + " ORDER BY " + parameter + " ASC", null);

        if (cursor.getCount() != 0){ //Have records in the database

            textViewServicesQuantity.setVisibility(View.GONE);

            String serviceName;

            if (cursor.moveToFirst()){
                do {
                    serviceName = cursor.getString(0);

                    Service newService = new Service(serviceName);

                    if (!names.contains(serviceName)){
                        names.add(serviceName);
                        list.add(newService);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        cursor.close();


        dbHelper.close();

        // The purple row resource is passed here regardless of theme; rows still follow the theme
        // because ServiceAdapter inflates by the saved preference.
        serviceAdapter = new ServiceAdapter(context, R.layout.row_services, list, getParentFragmentManager());
        listViewServices.setAdapter(serviceAdapter);


        // The add dialog is shown on the parent manager, the one this dialog listens on, so its
        // result reaches the listener above.
        buttonAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getParentFragmentManager();

                ServiceAddDialog dialog = new ServiceAddDialog();
                dialog.show(fragmentManager,"ServiceAddDialog");
            }
        });

        imageButtonDeleteAllServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tests the in-memory list, not the database; an empty list only shows a toast.
                if (list.size() != 0){
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int i) {
                            switch (i) {
                                case Dialog.BUTTON_POSITIVE:

                                    DBHelper dbHelper = new DBHelper(context);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                                    // Blanks every name in both tables. The rows stay, so
                                    // check-ins keep their other columns but no longer carry a
                                    // service, and both loads skip them.
                                    db.execSQL("UPDATE checkin SET service = ''");
                                    db.execSQL("UPDATE servicepreferences SET service4 = ''");

                                    dbHelper.close();

                                    // Cleared here instead of posting a reload, since with both
                                    // columns blank a reload would find no names anyway.
                                    list.clear();
                                    serviceAdapter.clear();
                                    textViewServicesQuantity.setVisibility(View.VISIBLE);

                                    break;
                            }
                        }
                    };

                    // The confirmation style follows the theme, falling back to the purple style.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
                        new AlertDialog.Builder(context, R.style.AlertDialog)
                                .setMessage(context.getResources().getString(R.string.delete_all_services))
                                .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), listener)
                                .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), listener)
                                .show();
                    }
                    else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
                        new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany)
                                .setMessage(context.getResources().getString(R.string.delete_all_services))
                                .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), listener)
                                .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), listener)
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(context, R.style.AlertDialog)
                                .setMessage(context.getResources().getString(R.string.delete_all_services))
                                .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), listener)
                                .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), listener)
                                .show();
                    }

                }
                else {
                    Toast.makeText(getContext(), context.getString(R.string.toast_nothing_to_delete), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // OK only closes the dialog; every add, edit and delete has already written to the
        // database.
        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();

            }
        });

    }

}
