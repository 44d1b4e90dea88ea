/*
 * Dialog that adds one service name. onCreateView inflates the layout matching the theme and gives
 * the OK button a bundled font. onResume focuses the text field and wires OK, which inserts a
 * servicepreferences row with the trimmed text in service4, closes the dialog, and posts
 * "requestKeyNotifyAdapter" so ServiceListDialog reloads.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Objects;

public class ServiceAddDialog extends DialogFragment {

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    Context context;

    View view;
    private SharedPreferences sharedPreferencesColor;

    private EditText editTextServiceName;
    private TextView textViewButtonOK;

    public ServiceAddDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A transparent window background lets the inflated layout supply the dialog's visible
        // background.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only "tiffany" selects the alternate layout; any other value, or no saved value, gives
        // the default.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_service_add, container, false);
        }
        else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_service_add_tiffany, container, false);
        }
        else {
            view = inflater.inflate(R.layout.dialog_service_add, container, false);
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

        editTextServiceName.requestFocus();

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The insert does not check whether the name already exists. The list dialog's
                // DISTINCT query and names check still show a repeated name once.
                DBHelper dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues row;

                row = new ContentValues();
                // A blank entry trims to "" and is stored, but the list query skips rows where
                // service4 = '', so it never appears.
                row.put("service4", editTextServiceName.getText().toString().trim());
                db.insert("servicepreferences", null, row);
                db.close();

                dismiss();

                // Posted on the parent manager, the same one ServiceListDialog listens on, since
                // both dialogs are shown through it.
                Bundle result = new Bundle();
                result.putBoolean("notifyAdapter", true);
                getParentFragmentManager().setFragmentResult("requestKeyNotifyAdapter", result);

            }
        });

    }
}
