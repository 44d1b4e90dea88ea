/*
 * Binds ClientToNote entries to rows of recycler_item_client_to_note and passes a tapped client's
 * id, Firestore id, name and phone number to one listener. The list starts empty and is replaced
 * by reference, never copied, either by setClients or by filter, which narrows a full list that
 * the caller supplies. The context is taken in onCreateViewHolder and used during binding to
 * resolve the group's display name and background drawable.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.ClientToNote;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the master's clients to choose for a note or the waiting list: name, group, an online
 * marker and, optionally, the phone number. A tap reports the client.
 */
public class ClientToNoteAdapter extends RecyclerView.Adapter<ClientToNoteAdapter.ClientToNoteViewHolder> {
    /**
     * Starts as an empty list, so both counts are zero before setClients is called.
     */
    private List<ClientToNote> clients = new ArrayList<>();
    private Context context;
    /**
     * Fixed at construction; even when true, a row still hides an empty phone number.
     */
    private final boolean showPhoneNumber;
    private OnClientToNoteClickListener onClientToNoteClickListener;

    public ClientToNoteAdapter(boolean showPhoneNumber) {
        this.showPhoneNumber = showPhoneNumber;
    }

    /**
     * Keeps the list by reference and rebinds every row.
     */
    public void setClients(List<ClientToNote> clients) {
        this.clients = clients;
        notifyDataSetChanged();
    }

    /**
     * Counts the list now shown, which after filter holds only the matches.
     */
    public int getClientsCount() {
        return clients.size();
    }

    public void setOnClientToNoteClickListener(OnClientToNoteClickListener onClientToNoteClickListener) {
        this.onClientToNoteClickListener = onClientToNoteClickListener;
    }

    @NonNull
    @Override
    public ClientToNoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_client_to_note, parent, false);
        return new ClientToNoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientToNoteViewHolder holder, int position) {
        final ClientToNote client = clients.get(position);
        // A null entry is skipped, so that row's views and click listener are not set during this
        // bind.
        if (client != null) {
            holder.textViewClientName.setText(client.getClientName());
            // The group name and colour both pass through Utils: the name to display text, the
            // colour to a drawable resource id.
            holder.textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroupName(), context));
            holder.textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroupColor())));
            holder.textViewClientPhoneNumber.setText(client.getClientPhoneNumber());
            // The phone number shows only when this adapter was built to show phones and the
            // number is non-empty.
            holder.textViewClientPhoneNumber.setVisibility(showPhoneNumber && client.getClientPhoneNumber().length() > 0 ? View.VISIBLE : View.GONE);
            // A non-empty Firestore id is what shows the online marker; an empty id hides it.
            holder.imageFilterViewClientOnline.setVisibility(client.getClientFirestoreId().length() > 0 ? View.VISIBLE : View.GONE);

            // The listener captures the client bound here; each rebind installs a new listener for
            // that row's current client.
            holder.relativeLayoutClient.setOnClickListener(v -> {
                if (onClientToNoteClickListener != null) {
                    onClientToNoteClickListener.onClientToNoteClick(client.getClientId(), client.getClientFirestoreId(),
                            client.getClientName(), client.getClientPhoneNumber());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }

    /**
     * Shows the clients whose name contains the pattern, ignoring case; when no name matches, those
     * whose phone number contains it. The given full list is left as it is.
     */
    public void filter(String filterPattern, List<ClientToNote> clients) {
        List<ClientToNote> temp = new ArrayList<>();
        for (ClientToNote client : clients) {
            // Names match case-insensitively, so "ann" matches "Anna".
            if (client.getClientName().toLowerCase().contains(filterPattern.toLowerCase())) temp.add(client);
        }
        // The phone pass runs only when no name matched: "900" matches no name, so clients whose
        // number contains "900" are shown instead.
        if (temp.size() == 0) {
            for (ClientToNote client : clients) {
                // Phone numbers are compared as typed, with no case folding or removal of spaces.
                if (client.getClientPhoneNumber().contains(filterPattern)) temp.add(client);
            }
        }
        // From here getClientsCount and getItemCount report the number of matches.
        this.clients = temp;
        notifyDataSetChanged();
    }

    public interface OnClientToNoteClickListener {
        void onClientToNoteClick(int clientId, String clientFirestoreId, String clientName, String clientPhoneNumber);
    }

    /**
     * Finds the five row views once per created row, so each bind reuses them.
     */
    class ClientToNoteViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout relativeLayoutClient;
        private final TextView textViewClientGroup;
        private final TextView textViewClientName;
        private final TextView textViewClientPhoneNumber;
        private final ImageFilterView imageFilterViewClientOnline;

        public ClientToNoteViewHolder(@NonNull View itemView) {
            super(itemView);
            relativeLayoutClient = itemView.findViewById(R.id.relativeLayoutClient);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewClientPhoneNumber = itemView.findViewById(R.id.textViewClientPhoneNumber);
            imageFilterViewClientOnline = itemView.findViewById(R.id.imageFilterViewClientOnline);
        }
    }
}
