/*
 * Binds each client group to a row showing its display name on a background chosen by its colour
 * value, with edit and delete icons. The context comes from the parent in onCreateViewHolder, and
 * binding needs it for the name and drawable lookups. An edit tap reports the group's id, name and
 * colour, and a delete tap reports only the id. Both go to listeners that the host may set at any
 * time. The group with id 1 is bound with its delete icon hidden.
 */
package com.sollatix.checkinbeauty.screens.clients.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.ClientGroup;

import java.util.List;

/**
 * Rows of the client groups dialog: each group's name on its colour, with an edit and a delete
 * icon reporting to their own listeners. Group 1 has no delete icon, as the clients of a deleted
 * group move to it.
 */
public class ClientGroupAdapter extends RecyclerView.Adapter<ClientGroupAdapter.ClientGroupViewHolder> {

    /**
     * Set in onCreateViewHolder; it stays null until the first holder exists.
     */
    private Context context;
    private List<ClientGroup> clientGroups;
    /**
     * Both listeners are optional; each click reads its field at tap time and is ignored while
     * that field is null.
     */
    private OnEditClientGroupClickListener onEditClientGroupClickListener;
    private OnDeleteClientGroupClickListener onDeleteClientGroupClickListener;

    public ClientGroupAdapter(List<ClientGroup> clientGroups) {
        this.clientGroups = clientGroups;
    }

    /**
     * Keeps the list by reference and rebinds every row.
     */
    public void setClientGroups(List<ClientGroup> clientGroups) {
        // The adapter reads this list directly, so later in-place changes to it need their own
        // notify call.
        this.clientGroups = clientGroups;
        notifyDataSetChanged();
    }

    public void setOnEditClientGroupClickListener(OnEditClientGroupClickListener onEditClientGroupClickListener) {
        this.onEditClientGroupClickListener = onEditClientGroupClickListener;
    }

    public void setOnDeleteClientGroupClickListener(OnDeleteClientGroupClickListener onDeleteClientGroupClickListener) {
        this.onDeleteClientGroupClickListener = onDeleteClientGroupClickListener;
    }

    @NonNull
    @Override
    public ClientGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_client_group, parent, false);
        return new ClientGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientGroupViewHolder holder, int position) {
        final ClientGroup clientGroup = clientGroups.get(position);
        // The row shows what Utils.getClientGroupName returns for the stored name, not the stored
        // name itself.
        holder.textViewClientGroup.setText(Utils.getClientGroupName(clientGroup.getName(), context));
        // The group's colour value is mapped through Utils.getClientGroupBackground to a drawable
        // resource.
        holder.textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(clientGroup.getColor())));
        // Visibility is set on both branches because holders are reused, so a holder that showed
        // group 1 gets its icon back for any other group; INVISIBLE keeps the icon's space, so
        // rows line up.
        holder.imageFilterViewDeleteClientGroup.setVisibility(clientGroup.getId() == 1 ? View.INVISIBLE : View.VISIBLE);
        // Handlers are replaced on every bind and capture this row's group.
        holder.imageFilterViewEditClientGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEditClientGroupClickListener != null) {
                    // Passes the id, stored name and colour that the group had when this row was
                    // last bound.
                    onEditClientGroupClickListener.onEditClientGroupClick(clientGroup.getId(), clientGroup.getName(), clientGroup.getColor());
                }
            }
        });
        holder.imageFilterViewDeleteClientGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteClientGroupClickListener != null) {
                    // Only the id is reported; the listener must look up anything else it needs.
                    onDeleteClientGroupClickListener.onDeleteClientGroupClickListener(clientGroup.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return clientGroups.size();
    }

    public interface OnEditClientGroupClickListener {
        void onEditClientGroupClick(int idGroup, String name, int color);
    }

    public interface OnDeleteClientGroupClickListener {
        void onDeleteClientGroupClickListener(int idGroup);
    }

    /**
     * Looks up the row's views once per holder, so each bind reuses them.
     */
    static class ClientGroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewClientGroup;
        private final ImageFilterView imageFilterViewEditClientGroup, imageFilterViewDeleteClientGroup;

        ClientGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            imageFilterViewEditClientGroup = itemView.findViewById(R.id.imageFilterViewEditClientGroup);
            imageFilterViewDeleteClientGroup = itemView.findViewById(R.id.imageFilterViewDeleteClientGroup);
        }
    }
}
