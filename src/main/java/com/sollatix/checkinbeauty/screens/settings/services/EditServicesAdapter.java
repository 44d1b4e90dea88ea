/*
 * Binds a list of Service objects to rows showing name, optional length and a formatted price.
 * Taps on the edit and remove icons are passed to the listeners with the service id and the row's
 * position at tap time. The caller acts on them, and remove() then updates only this adapter. The
 * list is the caller's own object, not a copy, so remove() also shortens the caller's list.
 */
package com.sollatix.checkinbeauty.screens.settings.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Service;

import java.util.List;

/**
 * The master's services in the services settings: name, length and price in the chosen currency,
 * with edit and remove buttons that report the service id and row position.
 */
public class EditServicesAdapter extends RecyclerView.Adapter<EditServicesAdapter.EditServicesViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used while binding to look up the currency
     * symbol.
     */
    private Context context;
    private List<Service> services;
    /**
     * Fixed for the adapter's lifetime; a currency change needs a new adapter.
     */
    private final String currency;
    private OnRemoveServiceClickListener onRemoveServiceClickListener;
    private OnEditServiceClickListener onEditServiceClickListener;

    public EditServicesAdapter(List<Service> services, String currency) {
        this.services = services;
        this.currency = currency;
    }

    public void setServices(List<Service> services) {
        this.services = services;
        // Redraws every row, because the new list may differ in any row.
        notifyDataSetChanged();
    }

    /** Drops the row at position from the shown list. */
    public void remove(int position) {
        // Out-of-range positions are ignored, including RecyclerView.NO_POSITION (-1), which a tap
        // during removal can report.
        if (position >= 0 && position < services.size()) {
            services.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setOnRemoveServiceClickListener(OnRemoveServiceClickListener onRemoveServiceClickListener) {
        this.onRemoveServiceClickListener = onRemoveServiceClickListener;
    }

    public void setOnEditServiceClickListener(OnEditServiceClickListener onEditServiceClickListener) {
        this.onEditServiceClickListener = onEditServiceClickListener;
    }

    @NonNull
    @Override
    public EditServicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_edit_service, parent, false);
        return new EditServicesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EditServicesViewHolder holder, int position) {
        Service service = services.get(position);
        holder.textViewServiceName.setText(service.getName());
        // A null length is treated as empty, and the length view is hidden instead of showing a
        // blank line.
        String time = service.getTime() == null ? "" : service.getTime();
        holder.textViewServiceTime.setText(time);
        holder.textViewServiceTime.setVisibility(time.length() > 0 ? View.VISIBLE : View.GONE);
        // The symbol and the thousand-formatted price are joined by two spaces.
        holder.textViewServicePrice.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(service.getPrice()));
        holder.imageFilterViewEditService.setOnClickListener(v -> {
            if (onEditServiceClickListener != null) {
                // The position is read at tap time rather than bind time, so it stays correct
                // after earlier rows were removed.
                onEditServiceClickListener.onEditServiceClick(service.getId(), holder.getAbsoluteAdapterPosition());
            }
        });
        holder.imageFilterViewRemoveService.setOnClickListener(v -> {
            if (onRemoveServiceClickListener != null) {
                onRemoveServiceClickListener.onRemoveServiceClick(service.getId(), holder.getAbsoluteAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * Holds the row's views, found once per row.
     */
    class EditServicesViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewServiceName, textViewServiceTime, textViewServicePrice;
        private final ImageFilterView imageFilterViewEditService, imageFilterViewRemoveService;

        public EditServicesViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewServiceName = itemView.findViewById(R.id.textViewServiceName);
            textViewServiceTime = itemView.findViewById(R.id.textViewServiceTime);
            textViewServicePrice = itemView.findViewById(R.id.textViewServicePrice);
            imageFilterViewEditService = itemView.findViewById(R.id.imageFilterViewEditService);
            imageFilterViewRemoveService = itemView.findViewById(R.id.imageFilterViewRemoveService);
        }
    }

    //LISTENERS
    public interface OnRemoveServiceClickListener {
        void onRemoveServiceClick(int serviceId, int position);
    }

    public interface OnEditServiceClickListener {
        void onEditServiceClick(int serviceId, int position);
    }
}
