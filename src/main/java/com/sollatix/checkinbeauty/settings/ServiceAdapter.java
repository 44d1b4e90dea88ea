/*
 * Lists service names in a ListView and makes each row the way in to editing or blanking that
 * name. getView inflates a row whose layout follows the saved colour theme and fills it from a
 * backing list of Service objects. Clicks on a row pass its name to ServiceEditDialog through the
 * fragment result "requestKeyServiceName". The delete path clears that name in both database
 * tables, then posts "requestKeyNotifyAdapter" so the hosting list reloads. getCount and getItem
 * read the backing list held here, not the ArrayAdapter's own storage.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.ArrayList;

public class ServiceAdapter extends ArrayAdapter {

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Backing rows, each expected to be a Service: getView casts list.get(position) to Service, so
     * an element of any other type fails there.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private int mResourse;
    /**
     * Used both to show ServiceEditDialog and to post results; the edit dialog and the hosting
     * list dialog both listen for their request keys on this same manager.
     */
    private FragmentManager fragmentManager;

    Context context;

    private LayoutInflater layoutInflater;

    private SharedPreferences sharedPreferencesColor;

    /**
     * The super constructor gets no item list, so the count and items come only from the list
     * passed here, through the getCount and getItem overrides.
     */
    public ServiceAdapter(Context context, int layoutResource, ArrayList<Object> list, final FragmentManager fragmentManager) {
        super(context, layoutResource);
        this.list = list;
        this.mResourse = layoutResource;
        this.fragmentManager = fragmentManager;

        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Context and preferences are refetched on every bind; the delete dialog and the database
        // helper below read these fields when a click happens.
        context = layoutInflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // The theme layout is chosen only when a new row is inflated, so a recycled convertView
        // keeps the layout it was built with. Any value other than "tiffany", including a missing
        // key (read as "purple"), gives the purple row layout.
        if (convertView == null){
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
                convertView = layoutInflater.inflate(R.layout.row_services, parent, false);
            }
            else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
                convertView = layoutInflater.inflate(R.layout.row_services_tiffany, parent, false);
            }
            else {
                convertView = layoutInflater.inflate(R.layout.row_services, parent, false);
            }
        }

        final TextView textViewServiceName = (TextView) convertView.findViewById(R.id.textViewServiceName);
        final ImageView imageViewEditService = (ImageView) convertView.findViewById(R.id.imageViewButtonEditService);
        final ImageView imageViewDeleteService = (ImageView) convertView.findViewById(R.id.imageViewButtonDeleteService);
        final ConstraintLayout constraintLayout = (ConstraintLayout) convertView.findViewById(R.id.constraintLayoutRowSrvices);

        textViewServiceName.setText(((Service)list.get(position)).getService());

        // The listeners are reattached on every bind, so a recycled row acts on the name it now
        // shows. The name, the edit icon and the row background all run the same steps. The result
        // is set before the dialog is shown: the fragment result API keeps the latest Bundle per
        // key until a listener registers, and ServiceEditDialog registers in onResume, so it
        // receives the name as it opens.
        textViewServiceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle result = new Bundle();
                result.putString("serviceName", textViewServiceName.getText().toString());
                fragmentManager.setFragmentResult("requestKeyServiceName", result);

                ServiceEditDialog dialog = new ServiceEditDialog();
                dialog.show(fragmentManager,"ServiceEditDialog");
            }
        });

        imageViewEditService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle result = new Bundle();
                result.putString("serviceName", textViewServiceName.getText().toString());
                fragmentManager.setFragmentResult("requestKeyServiceName", result);

                ServiceEditDialog dialog = new ServiceEditDialog();
                dialog.show(fragmentManager,"ServiceEditDialog");

            }
        });

        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle result = new Bundle();
                result.putString("serviceName", textViewServiceName.getText().toString());
                fragmentManager.setFragmentResult("requestKeyServiceName", result);

                ServiceEditDialog dialog = new ServiceEditDialog();
                dialog.show(fragmentManager,"ServiceEditDialog");
            }
        });

        imageViewDeleteService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty name leaves nothing to delete, so only a toast is shown.
                if (!textViewServiceName.getText().toString().equals("")){

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int i) {

                            String serviceName;

                            // Only BUTTON_POSITIVE does any work; the negative button shares this
                            // listener and falls through the switch with no effect.
                            switch (i) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    ContentValues row;

                                    DBHelper dbHelper = new DBHelper(context);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                                    serviceName = textViewServiceName.getText().toString();

                                    row = new ContentValues();
                                    // No rows are removed. The name becomes '' in every checkin
                                    // row and servicepreferences row that holds it, and
                                    // ServiceListDialog skips empty names when it loads. For
                                    // example, deleting "Cut" leaves its check-in rows in place
                                    // with service set to ''.
                                    row.put("service", "");
                                    db.update("checkin", row, "service = ?", new String[]{serviceName});

                                    row = new ContentValues();
                                    row.put("service4", "");
                                    db.update("servicepreferences", row, "service4 = ?", new String[]{serviceName});

                                    dbHelper.close();

                                    // ServiceListDialog listens for this key on the same manager
                                    // and rebuilds its list from the database when it arrives.
                                    Bundle result = new Bundle();
                                    result.putBoolean("notifyAdapter", true);
                                    fragmentManager.setFragmentResult("requestKeyNotifyAdapter", result);

                                    break;
                            }
                        }
                    };

                    // The confirmation style follows the theme preference, with the same fallback
                    // to purple as the row layout.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
                        new AlertDialog.Builder(context, R.style.AlertDialog)
                                .setMessage(context.getResources().getString(R.string.delete_service))
                                .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), listener)
                                .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), listener)
                                .show();
                    }
                    else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
                        new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany)
                                .setMessage(context.getResources().getString(R.string.delete_service))
                                .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), listener)
                                .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), listener)
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(context, R.style.AlertDialog)
                                .setMessage(context.getResources().getString(R.string.delete_service))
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

        return convertView;
    }

    /**
     * Every position is reported as disabled, so ListView does not treat rows as clickable items;
     * clicks reach only the listeners set on the row's views in getView.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Sized from the list given to the constructor, so changes to that shared list show up on the
     * next layout pass.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

}
