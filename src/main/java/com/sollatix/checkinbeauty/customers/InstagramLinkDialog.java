/*
 * Lets the user edit a customer's Instagram link in a dialog. Once the view state is restored, it
 * listens for a fragment result with the current link and a row id and fills the text field with
 * them. Pressing OK writes the trimmed text to that checkin row when an id is known. In both cases
 * it then posts the text back under requestKeyInstagramLinkFromDialog and dismisses.
 */
package com.sollatix.checkinbeauty.customers;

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
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Objects;

public class InstagramLinkDialog extends DialogFragment {

    View view;
    Context context;
    private EditText editTextInstagramLink;
    private String instagramLink;
    private TextView textViewButtonOK;
    /**
     * Null until a requestKeyInstagramLink result arrives; Bundle.getLong returns 0 for a missing
     * key, so after any result this is non-null and OK takes the database branch.
     */
    private Long idFromDb;
    private SharedPreferences sharedPreferencesColor;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_instagram_link, container, false);}
        else {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                view = inflater.inflate(R.layout.dialog_instagram_link_tiffany, container, false);}
            else {
                view = inflater.inflate(R.layout.dialog_instagram_link, container, false);}}

        editTextInstagramLink = view.findViewById(R.id.editTextInstagramLink);

        textViewButtonOK = (TextView) view.findViewById(R.id.textViewButtonOK);
        // Loaded from assets each time the view is created; createFromAsset throws if the font
        // file is absent.
        Typeface typefaceOK = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(typefaceOK);

        return view;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Results are delivered once the fragment is started, which follows state restoration, so
        // the link from a result replaces any text the EditText restored.
        getParentFragmentManager().setFragmentResultListener("requestKeyInstagramLink", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, Bundle result) {
                instagramLink = result.getString("instagramLink");
                idFromDb = result.getLong("idFromDb");
                editTextInstagramLink.setText(instagramLink);
            }
        });

        editTextInstagramLink.requestFocus();

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (idFromDb != null) {

                    DBHelper appointmentsDatabaseHelper = new DBHelper(context);
                    SQLiteDatabase appointmentsDatabase = appointmentsDatabaseHelper.getWritableDatabase();
                    ContentValues cont = new ContentValues();

                    cont.put("instagramlink",editTextInstagramLink.getText().toString().trim());
                    // Changes only the instagramlink column of the row whose _id matches; an id
                    // with no row updates nothing.
                    appointmentsDatabase.update("checkin", cont, "_id = " + idFromDb, null);

                    appointmentsDatabaseHelper.close();

                    Bundle bundle = new Bundle();
                    bundle.putString("instagramLinkFromDialog", editTextInstagramLink.getText().toString().trim());
                    // The parent receives the same trimmed text whether or not the database was
                    // written.
                    getParentFragmentManager().setFragmentResult("requestKeyInstagramLinkFromDialog", bundle);

                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("instagramLinkFromDialog", editTextInstagramLink.getText().toString().trim());
                    getParentFragmentManager().setFragmentResult("requestKeyInstagramLinkFromDialog", bundle);
                }

                dismiss();
            }
        });
    }

}
