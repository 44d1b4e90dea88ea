/*
 * Dialog that renames a service everywhere it is stored. The old name arrives as the
 * "requestKeyServiceName" fragment result that ServiceAdapter posts before showing this dialog.
 * The listener registered in onResume stores that name in serviceName and fills the text field
 * with it. OK updates every checkin and servicepreferences row holding the old name to the trimmed
 * new text, dismisses the dialog, and posts "requestKeyNotifyAdapter" so the list reloads.
 * onResume must run before OK works, since it both registers the listener and attaches the click
 * handler.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Objects;

public class ServiceEditDialog extends DialogFragment {

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    View view;

    Context context;

    private SharedPreferences sharedPreferencesColor;

    private EditText editTextServiceName;
    private TextView textViewButtonOK;

    /**
     * The old name, used as the match key when OK is pressed. Because it is static, every instance
     * shares one value, which stays until the next result arrives.
     */
    private static String serviceName;

    public ServiceEditDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_service_edit, container, false);
        }
        else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_service_edit_tiffany, container, false);
        }
        else {
            view = inflater.inflate(R.layout.dialog_service_edit, container, false);
        }

        editTextServiceName = (EditText) view.findViewById(R.id.editTextServiceName);
        textViewButtonOK = (TextView) view.findViewById(R.id.textViewButtonOK);

        Typeface bradleyHand = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(bradleyHand);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result was set before this dialog opened. The fragment result API holds it until
        // this listener registers with a started owner, then delivers it. Passing this dialog as
        // lifecycle owner removes the listener when the dialog is destroyed.
        getParentFragmentManager().setFragmentResultListener("requestKeyServiceName", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                serviceName = result.getString("serviceName");
                editTextServiceName.setText(serviceName);
            }
        });

        editTextServiceName.requestFocus();

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DBHelper dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues row;

                // Each table is checked first and updated only if it holds the old name. Renaming
                // "Cut" to "Haircut" turns every checkin service "Cut" and every
                // servicepreferences service4 "Cut" into "Haircut"; rows with other names are left
                // alone.
                if (isExistsServiceNameTable(serviceName, db)){
                    row = new ContentValues();
                    // Trimmed like ServiceAddDialog's input, so " Haircut " is stored as
                    // "Haircut".
                    row.put("service", editTextServiceName.getText().toString().trim());
                    db.update("checkin", row, "service = ?", new String[]{String.valueOf(serviceName)});
                }

                if (isExistsServiceNameTable4(serviceName, db)){
                    row = new ContentValues();
                    row.put("service4", editTextServiceName.getText().toString().trim());
                    db.update("servicepreferences", row, "service4 = ?", new String[]{String.valueOf(serviceName)});
                }

                dbHelper.close();

                dismiss();

                Bundle result = new Bundle();
                result.putBoolean("notifyAdapter", true);
                getParentFragmentManager().setFragmentResult("requestKeyNotifyAdapter", result);

            }
        });

    }

    /**
     * True when at least one checkin row has service equal to name; the cursor is counted and
     * closed before the method returns.
     */
    private boolean isExistsServiceNameTable(String name, SQLiteDatabase db){

        String selection = "service = ?";
        Cursor cursor = db.rawQuery("SELECT * FROM checkin WHERE " + selection, new String[]{String.valueOf(name)});

        boolean isExists = cursor.getCount() > 0;

        cursor.close();

        return isExists;
    }

    /**
     * The same test, run against servicepreferences.service4.
     */
    private boolean isExistsServiceNameTable4(String name, SQLiteDatabase db){

        String selection = "service4 = ?";
        Cursor cursor = db.rawQuery("SELECT * FROM servicepreferences WHERE " + selection, new String[]{String.valueOf(name)});

        boolean isExists = cursor.getCount() > 0;

        cursor.close();

        return isExists;
    }

}
