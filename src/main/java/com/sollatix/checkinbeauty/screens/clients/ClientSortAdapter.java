/*
 * Binds ClientSort rows and formats the column chosen by sortType. setClients replaces both the
 * list and the sort type. filter narrows the shown rows from a full list that the caller keeps, so
 * that full list must be passed again on every filter call. Taps go through a listener that may be
 * left null.
 */
package com.sollatix.checkinbeauty.screens.clients;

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
import com.sollatix.checkinbeauty.models.ClientSort;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the clients list: group, name, phone number, an online marker and the value the list is
 * sorted by (income, tips, appointment count or last appointment; nothing for name order). A tap
 * reports the client's id.
 */
public class ClientSortAdapter extends RecyclerView.Adapter<ClientSortAdapter.ClientSortViewHolder> {

    /**
     * Set in onCreateViewHolder, which runs before any new holder is bound, so onBindViewHolder
     * can use it for strings and drawables.
     */
    private Context context;
    private final String currency;
    private List<ClientSort> clients;
    /**
     * Compared with the Utils.CLIENT_SORT_TYPE_ constants in onBindViewHolder; any other value
     * shows no sort value.
     */
    private int sortType;
    private OnClientClickListener onClientClickListener;

    public ClientSortAdapter(String currency, List<ClientSort> clients, int sortType) {
        this.currency = currency;
        this.clients = clients;
        this.sortType = sortType;
    }

    /**
     * Keeps the list by reference and rebinds every row with the given sort type.
     */
    public void setClients(List<ClientSort> clients, int sortType) {
        this.clients = clients;
        this.sortType = sortType;
        notifyDataSetChanged();
    }

    public void setOnClientClickListener(OnClientClickListener onClientClickListener) {
        this.onClientClickListener = onClientClickListener;
    }

    /**
     * Shows the clients whose name contains the pattern, ignoring case; when no name matches, those
     * whose phone number contains it. The given full list is left as it is.
     */
    public void filter(String filterPattern, List<ClientSort> clients) {
        // A new list is built, so the caller's full list is left unchanged and can be filtered
        // again with another pattern.
        List<ClientSort> temp = new ArrayList<>();
        for (ClientSort client : clients) {
            // Both sides are lower-cased, so "stu" matches "Studio"; an empty pattern matches
            // every name and so shows all clients.
            if (client.getName().toLowerCase().contains(filterPattern.toLowerCase())) {
                temp.add(client);
            }
        }
        // Phone numbers are searched only when no name matched, so a pattern that hits one name
        // hides the phone matches of other clients.
        if (temp.size() == 0) {
            for (ClientSort client : clients) {
                // A plain case-sensitive contains: "0501" finds "0501234567".
                if (client.getPhoneNumber().contains(filterPattern)) {
                    temp.add(client);
                }
            }
        }
        this.clients = temp;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClientSortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_client_sort, parent, false);
        return new ClientSortViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientSortViewHolder holder, int position) {
        final ClientSort client = clients.get(position);
        holder.textViewClientName.setText(client.getName());
        holder.textViewClientPhoneNumber.setText(client.getPhoneNumber());
        // An empty number hides the text view so it takes no space in the row.
        holder.textViewClientPhoneNumber.setVisibility(client.getPhoneNumber().length() > 0 ? View.VISIBLE : View.GONE);
        holder.textViewClientGroup.setText(Utils.getClientGroupName(client.getGroupName(), context));
        holder.textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getGroupColor())));
        // The online marker shows only when the client's Firestore id is non-empty.
        holder.imageFilterViewClientOnline.setVisibility(client.getClientFirestoreId().length() > 0 ? View.VISIBLE : View.GONE);
        // Starts empty so that a recycled row sorted by name clears the value it showed before.
        String sortValue = "";
        if (sortType == Utils.CLIENT_SORT_TYPE_INCOME) {
            // Built as the currency symbol for the currency passed to the constructor, a space,
            // and the amount in thousand format.
            sortValue = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(client.getIncome());
        } else if (sortType == Utils.CLIENT_SORT_TYPE_TIPS) {
            sortValue = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(client.getTips());
        } else if (sortType == Utils.CLIENT_SORT_TYPE_APPOINTMENTS) {
            sortValue = String.valueOf(client.getAppointments());
        } else if (sortType == Utils.CLIENT_SORT_TYPE_LAST_APPOINTMENT) {
            sortValue = client.getLastAppointment();
        }
        holder.textViewSortValue.setText(sortValue);
        // Set on every bind so that a recycled row reports the client it shows now.
        holder.relativeLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a listener set after binding still takes effect, and
                // while it is null taps are ignored.
                if (onClientClickListener != null) {
                    onClientClickListener.onClientClick(client.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }

    public interface OnClientClickListener {
        void onClientClick(int id);
    }

    static class ClientSortViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout relativeLayoutClient;
        private final TextView textViewClientGroup, textViewClientName, textViewClientPhoneNumber, textViewSortValue;
        private final ImageFilterView imageFilterViewClientOnline;

        ClientSortViewHolder(@NonNull View itemView) {
            super(itemView);
            relativeLayoutClient = itemView.findViewById(R.id.relativeLayoutClient);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewClientPhoneNumber = itemView.findViewById(R.id.textViewClientPhoneNumber);
            textViewSortValue = itemView.findViewById(R.id.textViewSortValue);
            imageFilterViewClientOnline = itemView.findViewById(R.id.imageFilterViewClientOnline);
        }
    }
}
