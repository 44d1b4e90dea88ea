/*
 * Binds a list of Service items to rows of recycler_item_add_service and turns a row tap into a
 * call on one of two listeners, chosen by the final addMode flag. The adapter holds a reference to
 * whichever list it was last given, by the constructor, setServices or filter. getItemCount and
 * onBindViewHolder both read that one list, so a caller that changes the list must notify the
 * adapter itself. The context used for the currency label is taken in onCreateViewHolder, which
 * RecyclerView always calls before it binds a row.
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
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Services of the price list: name, duration and price. Built for the search under the service
 * field (addMode true) a row shows an add icon and a tap reports the service id; otherwise a row
 * shows its selected mark and a tap reports its position with the state before the tap.
 */
public class AddServicesAdapter extends RecyclerView.Adapter<AddServicesAdapter.AddServiceViewHolder> {
    /**
     * Set from the parent in onCreateViewHolder; onBindViewHolder passes it to Utils.getCurrency
     * to resolve the currency label.
     */
    private Context context;
    private List<Service> services;
    /**
     * Currency code read again on every bind, so each row shows whatever value the field holds
     * when that row is bound.
     */
    private String currency;
    /**
     * Fixed for the adapter's life: it picks the icon a row shows and which of the two listeners a
     * tap reaches.
     */
    private final boolean addMode;
    private OnServiceClickListener onServiceClickListener;
    private OnAddServiceClickListener onAddServiceClickListener;

    /**
     * Keeps the caller's list by reference, not a copy.
     */
    public AddServicesAdapter(List<Service> services, String currency, boolean addMode) {
        this.services = services;
        this.currency = currency;
        this.addMode = addMode;
    }

    /**
     * Replaces the shown list, including any filtered subset, and rebinds every row.
     */
    public void setServices(List<Service> services) {
        this.services = services;
        notifyDataSetChanged();
    }

    /** Redraws one row, e.g. after its selected flag changed. */
    public void updateService(int position) {
        notifyItemChanged(position);
    }

    /**
     * Calls no notify method, so rows already on screen keep the old label until they are bound
     * again.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Counts the list now shown, which after filter is the matched subset rather than the full
     * price list.
     */
    public int getServicesCount() {
        return services.size();
    }

    /**
     * Shows the services whose name contains the pattern, ignoring case. The given full list is
     * left as it is.
     */
    public void filter(String filterPattern, List<Service> services) {
        List<Service> temp = new ArrayList<>();
        for (Service service : services) {
            // Both sides are lower-cased, so "hair" matches "Haircut"; an empty pattern matches
            // every name and restores all services.
            if (service.getName().toLowerCase().contains(filterPattern.toLowerCase())) temp.add(service);
        }
        // From here the adapter holds only the matches, so the next filter needs the full list
        // passed in again.
        this.services = temp;
        notifyDataSetChanged();
    }

    public void setOnServiceClickListener(OnServiceClickListener onServiceClickListener) {
        this.onServiceClickListener = onServiceClickListener;
    }

    public void setOnAddServiceClickListener(OnAddServiceClickListener onAddServiceClickListener) {
        this.onAddServiceClickListener = onAddServiceClickListener;
    }

    @NonNull
    @Override
    public AddServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_add_service, parent, false);
        return new AddServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddServiceViewHolder holder, int position) {
        final Service service = services.get(position);
        // A null entry is skipped, so that row's views and click listener are not set during this
        // bind.
        if (service != null) {
            holder.textViewServiceName.setText(service.getName());
            // A missing time becomes "" and the time view is set to GONE, taking it out of the
            // row's layout.
            String time = service.getTime() == null ? "" : service.getTime();
            holder.textViewServiceTime.setText(time);
            holder.textViewServiceTime.setVisibility(time.length() > 0 ? View.VISIBLE : View.GONE);
            // Two spaces separate the currency label from the price grouped by thousands.
            holder.textViewServicePrice.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(service.getPrice()));
            holder.imageFilterViewAddService.setVisibility(addMode ? View.VISIBLE : View.GONE);
            // The selected mark never shows in add mode, even for a service whose flag is set.
            holder.imageFilterViewServiceSelected.setVisibility(!addMode && service.isSelected() ? View.VISIBLE : View.GONE);

            holder.relativeLayoutService.setOnClickListener(v -> {
                if (addMode) {
                    // Add mode reports the service's id, not a position, so the result does not
                    // depend on which filtered list is shown.
                    if (onAddServiceClickListener != null) onAddServiceClickListener.onAddServiceClick(service.getId());
                } else if (onServiceClickListener != null) {
                    // The position is read when the tap happens, so it stays correct if rows above
                    // were inserted or removed without this row being rebound.
                    onServiceClickListener.onServiceClick(holder.getAdapterPosition(), service.isSelected());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    public interface OnServiceClickListener {
        void onServiceClick(int position, boolean isSelected);
    }

    public interface OnAddServiceClickListener {
        void onAddServiceClick(int serviceId);
    }

    /**
     * Looks up the row's six views once, so each later bind reuses them.
     */
    class AddServiceViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout relativeLayoutService;
        private final TextView textViewServiceName;
        private final TextView textViewServiceTime;
        private final TextView textViewServicePrice;
        private final ImageFilterView imageFilterViewAddService;
        private final ImageFilterView imageFilterViewServiceSelected;

        public AddServiceViewHolder(@NonNull View itemView) {
            super(itemView);
            relativeLayoutService = itemView.findViewById(R.id.relativeLayoutService);
            textViewServiceName = itemView.findViewById(R.id.textViewServiceName);
            textViewServiceTime = itemView.findViewById(R.id.textViewServiceTime);
            textViewServicePrice = itemView.findViewById(R.id.textViewServicePrice);
            imageFilterViewAddService = itemView.findViewById(R.id.imageFilterViewAddService);
            imageFilterViewServiceSelected = itemView.findViewById(R.id.imageFilterViewServiceSelected);
        }
    }
}
