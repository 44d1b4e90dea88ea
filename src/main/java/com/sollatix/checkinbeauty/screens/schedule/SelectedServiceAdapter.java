/*
 * Shows a list of selected services in a RecyclerView, one row per service with its name,
 * duration, price and a remove icon. The list and currency come in through the constructor or
 * setters. onCreateViewHolder inflates each row and keeps the parent's Context, which
 * onBindViewHolder then uses for unit strings. A tap on a row's remove icon goes to a listener
 * registered by the owner.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Service;

import java.util.List;

public class SelectedServiceAdapter extends RecyclerView.Adapter<SelectedServiceAdapter.SelectedServiceViewHolder> {

    private String currency;
    /**
     * Taken from the parent in onCreateViewHolder; binding relies on it, which works because
     * RecyclerView creates a holder before it binds one.
     */
    private Context context;
    private List<Service> services;

    public SelectedServiceAdapter(List<Service> services, String currency) {
        this.currency = currency;
        this.services = services;
    }

    /**
     * Keeps the caller's list reference rather than a copy and redraws every row.
     */
    public void setServices(List<Service> services) {
        this.services = services;
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the very list object the adapter holds, which is the one passed in by the
        // caller, so the caller's list is cleared too.
        services.clear();
        notifyDataSetChanged();
    }

    public void setCurrency(String currency) {
        // No refresh is triggered; rows show the new currency the next time they are bound.
        this.currency = currency;
    }

    public interface OnRemoveSelectedServiceClickListener {
        void onRemoveSelectedServiceClick(int serviceId, int position);
    }

    private OnRemoveSelectedServiceClickListener onRemoveSelectedServiceClickListener;

    public void setOnRemoveSelectedServiceClickListener(OnRemoveSelectedServiceClickListener onRemoveSelectedServiceClickListener) {
        this.onRemoveSelectedServiceClickListener = onRemoveSelectedServiceClickListener;
    }

    @Override
    public SelectedServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_selected_service, parent, false);
        return new SelectedServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SelectedServiceViewHolder holder, int position) {
        ImageFilterView removeServiceView = holder.imageFilterViewRemoveService;
        TextView nameView = holder.textViewServiceName;
        TextView timeView = holder.textViewServiceTime;
        TextView priceView = holder.textViewServicePrice;

        final Service service = services.get(position);
        if (service != null) {
            nameView.setText(service.getName());

            if (service.getTime().length() > 0) {
                // Time is stored as "HH:mm"
                String hours = service.getTime().substring(0, 2);
                String minutes = service.getTime().substring(3, 5);

                // replace removes every zero, not just the first, but only on a value that starts
                // with 0: "05" becomes "5" and "00" becomes "", while "10" is left alone.
                if (hours.startsWith("0")) {
                    hours = hours.replace("0", "");
                }

                if (minutes.startsWith("0")) {
                    // Drops only the leading zero, so "05" gives "5" and "00" gives "0".
                    minutes = minutes.substring(1);
                }

                String hoursAndMinutes = hours + " " + context.getString(R.string.hours) + "  " + minutes + " " + context.getString(R.string.minutes);
                // With no hours left, only minutes are shown: "00:45" shows 45 and the minutes
                // word, while "01:05" shows 1 hours 5 minutes.
                timeView.setText(hours.length() == 0 ? minutes + " " + context.getString(R.string.minutes) : hoursAndMinutes);
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setText("");
                timeView.setVisibility(View.GONE);
            }

            priceView.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(service.getPrice()));

            removeServiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRemoveSelectedServiceClickListener != null) {
                        // The position is read at tap time rather than captured at bind time, so
                        // it stays correct after earlier rows are removed; the service id is the
                        // one captured when the row was bound.
                        onRemoveSelectedServiceClickListener.onRemoveSelectedServiceClick(service.getId(), holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * Looks up the four views once per inflated row so that binding need not search the layout
     * again.
     */
    class SelectedServiceViewHolder extends RecyclerView.ViewHolder {
        private ImageFilterView imageFilterViewRemoveService;
        private TextView textViewServiceName;
        private TextView textViewServiceTime;
        private TextView textViewServicePrice;

        public SelectedServiceViewHolder(View itemView) {
            super(itemView);
            imageFilterViewRemoveService = (ImageFilterView) itemView.findViewById(R.id.imageFilterViewRemoveService);
            textViewServiceName = (TextView) itemView.findViewById(R.id.textViewServiceName);
            textViewServiceTime = (TextView) itemView.findViewById(R.id.textViewServiceTime);
            textViewServicePrice = (TextView) itemView.findViewById(R.id.textViewServicePrice);
        }
    }
}
