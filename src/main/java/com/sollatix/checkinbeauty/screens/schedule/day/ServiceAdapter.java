/*
 * Lists the services of one appointment inside a day row, one row per service with name, duration
 * and price. The day adapter creates a fresh instance on each bind with the currency, then passes
 * the appointment's list through setServices. The context captured in onCreateViewHolder is used
 * afterwards to format each price.
 */
package com.sollatix.checkinbeauty.screens.schedule.day;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list of an appointment's services (name, duration and price) inside a day row.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    private Context context;
    private final String currency;
    /**
     * Starts empty so an appointment with no services list shows no rows.
     */
    private List<Service> services = new ArrayList<>();

    public ServiceAdapter(String currency) {
        this.currency = currency;
    }

    public void setServices(List<Service> services) {
        // Adopts the appointment's own list without copying it.
        this.services = services;
        notifyDataSetChanged();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the currency lookup during binding.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_day_service, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        Service service = services.get(position);
        // A null entry leaves that row's views unset.
        if (service != null) {
            holder.textViewServiceName.setText(service.getName());
            // Durations are stored as "HH:mm"; an empty one hides the time.
            String time = service.getTime() == null ? "" : service.getTime();
            holder.textViewServiceTime.setText(time);
            holder.textViewServiceTime.setVisibility(time.length() > 0 ? View.VISIBLE : View.GONE);
            // Same format as the day row total: the currency, two spaces, then the price with
            // thousands grouping.
            holder.textViewServicePrice.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(service.getPrice()));
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    class ServiceViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewServiceName;
        private final TextView textViewServiceTime;
        private final TextView textViewServicePrice;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            textViewServiceName = itemView.findViewById(R.id.textViewServiceName);
            textViewServiceTime = itemView.findViewById(R.id.textViewServiceTime);
            textViewServicePrice = itemView.findViewById(R.id.textViewServicePrice);
        }
    }
}
