/*
 * List adapter for waiting-list entries that inflates rows in the stored theme, fills name (phone
 * when the name is empty), service and comment, and turns taps into fragment results. Tapping the
 * row body passes the entry's id to EditWaitingListDialog. The caller marker decides the row
 * button: from the event dialog it sends the entry to the event dialog and closes the host dialog;
 * from settings it is hidden; from any other caller it posts the entry to both the check-in view
 * and main activity keys, switches the waiting-list flag on, and closes the host dialog.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;

public class ClientWaitingListAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<ClientWaitingList> arrayList;
    private LayoutInflater layoutInflater;
    private int resource;
    /**
     * Caller marker compared with "fromEventDialog" and "fromActivitySettings"; it must not be
     * null, because equals is called on it.
     */
    private String fromEventDialog;
    private FragmentManager fragmentManager;
    private WaitingListDialog waitingListDialog;

    //SHARED PREFERENCES FOR WAITING LIST
    public static final String WAITING_LIST_PREFERENCES = "waiting_list";
    /**
     * Boolean key set to true when an entry is handed to the check-in view from a caller other
     * than the two named ones.
     */
    public static final String WAITING_LIST_SWITCH = "waiting_list_switch";
    SharedPreferences sharedPreferencesWaitingList;

    SharedPreferences sharedPreferencesColor;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    public ClientWaitingListAdapter (Context context, ArrayList<ClientWaitingList> arrayList, int resource, FragmentManager fragmentManager, String fromEventDialog, WaitingListDialog waitingListDialog) {
        // Only context and resource go to the super constructor; the list is kept here, and
        // getCount and getItem read it directly, so the base adapter's own storage stays empty.
        super(context, resource);
        this.context = context;
        this.arrayList = arrayList;
        this.fromEventDialog = fromEventDialog;
        this.fragmentManager = fragmentManager;
        this.waitingListDialog = waitingListDialog;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reads the caller's list itself, so changes to it show up after the adapter is notified
        // of them.
        return arrayList.size();
    }
    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }
    @Override
    public long getItemId(int i) {
        // The row position doubles as the id; the database id lives in the item and is read in the
        // click listeners.
        return i;
    }

    /**
     * Caches child-view lookups on the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView textViewName, textViewService, textViewComment;
        ImageView imageViewButtonNoteClient;
        ConstraintLayout constraintLayoutRowClient;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Both preference files are fetched on each call; the waiting-list file is needed later by
        // the button listener.
        sharedPreferencesWaitingList = context.getSharedPreferences(WAITING_LIST_PREFERENCES, Context.MODE_PRIVATE);
        ViewHolder viewHolder;
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // The theme is read only when a new row is inflated, so recycled rows keep the layout they
        // were first inflated with. Inflating with a null parent ignores the root's layout params.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");

            if (selectedColor.equals("purple")) {
                convertView = layoutInflater.inflate(R.layout.row_waiting_list,null);
            } else if (selectedColor.equals("tiffany")) {
                convertView = layoutInflater.inflate(R.layout.row_waiting_list_tiffany,null);
            } else {
                convertView = layoutInflater.inflate(R.layout.row_waiting_list,null);
            }

            viewHolder.textViewName = convertView.findViewById(R.id.textViewName);
            viewHolder.textViewService = convertView.findViewById(R.id.textViewService);
            viewHolder.textViewComment = convertView.findViewById(R.id.textViewComment);
            viewHolder.imageViewButtonNoteClient = convertView.findViewById(R.id.imageViewButtonNoteClient);
            // The button's look is set once per inflated row. Because the marker is fixed for the
            // adapter's lifetime, recycled rows already carry the right icon or visibility.
            if (fromEventDialog.equals("fromEventDialog")) {
                viewHolder.imageViewButtonNoteClient.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.transfered_event));
            } else if (fromEventDialog.equals("fromActivitySettings")) {
                viewHolder.imageViewButtonNoteClient.setVisibility(View.INVISIBLE);
            }
            viewHolder.constraintLayoutRowClient = convertView.findViewById(R.id.constraintLayoutRowClient);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        final ClientWaitingList clientWaitingList = (ClientWaitingList) getItem(position);

        // An entry saved with an empty name is listed under its phone number instead.
        if (!clientWaitingList.getName().equals("")) {
            viewHolder.textViewName.setText(clientWaitingList.getName());
        } else {
            viewHolder.textViewName.setText(clientWaitingList.getPhone());
        }

        viewHolder.textViewService.setText(clientWaitingList.getService());
        viewHolder.textViewComment.setText(clientWaitingList.getComment());

        // Listeners are reattached on every call so that each one captures the entry now at this
        // position; a recycled row would otherwise act on a stale item.
        viewHolder.constraintLayoutRowClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putLong("idFromDB", clientWaitingList.getId());
                // The id is set as a result before the dialog is shown, and FragmentManager holds
                // it until EditWaitingListDialog registers a listener for
                // "requestKeyEditWaitingList".
                fragmentManager.setFragmentResult("requestKeyEditWaitingList", bundle);
                new EditWaitingListDialog().show(fragmentManager, "EditWaitingListDialog");
            }
        });

        viewHolder.imageViewButtonNoteClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromEventDialog.equals("fromEventDialog")) {
                    Bundle bundle = new Bundle();
                    // Copies every field the event dialog needs to prefill a booking, including
                    // the waiting-list id, then closes the waiting-list dialog.
                    bundle.putLong("idFromWaitingList", clientWaitingList.getId());
                    bundle.putString("name", clientWaitingList.getName());
                    bundle.putString("phone", clientWaitingList.getPhone());
                    bundle.putString("service", clientWaitingList.getService());
                    bundle.putString("clientDetails", clientWaitingList.getClientDetails());
                    bundle.putInt("messenger", clientWaitingList.getMessenger());
                    bundle.putString("instagramLink", clientWaitingList.getInstagramLink());
                    fragmentManager.setFragmentResult("requestKeyToEventDialog", bundle);
                    waitingListDialog.dismiss();
                } else if (!fromEventDialog.equals("fromActivitySettings")) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("idFromWaitingList", clientWaitingList.getId());
                    bundle.putString("name", clientWaitingList.getName());
                    bundle.putString("phone", clientWaitingList.getPhone());
                    bundle.putString("service", clientWaitingList.getService());
                    bundle.putString("clientDetails", clientWaitingList.getClientDetails());
                    bundle.putInt("messenger", clientWaitingList.getMessenger());
                    bundle.putString("instagramLink", clientWaitingList.getInstagramLink());
                    fragmentManager.setFragmentResult("requestKeyToCheckInView", bundle);
                    // The same bundle goes to two keys, so whichever of the check-in view and the
                    // main activity is listening receives the entry.
                    fragmentManager.setFragmentResult("requestKeyToMainActivity", bundle);
                    // apply writes in the background and does not wait, so the flag is set without
                    // blocking the tap.
                    sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, true).apply();
                    waitingListDialog.dismiss();
                }
            }
        });
        return convertView;
    }

}
