/*
 * Shows the icon choices of the category dialogs, each icon drawn from an index through Utils.
 * Each list entry carries an icon, a colour and a selected flag. A selected entry sits on the
 * background Utils gives for its colour, and the others sit on a plain background. The caller owns
 * the list, and a tap reports the icon, the flag and the adapter position so the caller can find
 * the tapped entry in that shared list.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.FinanceCategoryIconColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Icon picker of the category dialogs. The selected icon sits on its colour's background, the
 * others on a plain one. A tap reports the icon, its selected flag and its position.
 */
public class FinanceCategoryIconAdapter extends RecyclerView.Adapter<FinanceCategoryIconAdapter.FinanceCategoryIconViewHolder> {

    private Context context;
    /**
     * Empty until setIconsColors is called, so the grid shows nothing before then.
     */
    private List<FinanceCategoryIconColor> iconsColors = new ArrayList<>();
    private OnFinanceCategoryIconClickListener onFinanceCategoryIconClickListener;

    /**
     * Keeps a reference to the given list, not a copy: callers change its entries and notify.
     */
    public void setIconsColors(List<FinanceCategoryIconColor> iconsColors) {
        this.iconsColors = iconsColors;
        notifyDataSetChanged();
    }
    public void setOnFinanceCategoryIconClickListener(OnFinanceCategoryIconClickListener listener) {
        this.onFinanceCategoryIconClickListener = listener;
    }

    @NonNull
    @Override
    public FinanceCategoryIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_finance_category_icon, parent, false);
        return new FinanceCategoryIconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinanceCategoryIconViewHolder holder, int position) {
        FinanceCategoryIconColor iconColor = iconsColors.get(position);
        holder.imageFilterViewIcon.setImageDrawable(ContextCompat.getDrawable(context, Utils.getFinanceCategoryIcon(iconColor.getIcon())));
        // The background is set in both branches because a recycled view keeps its last one;
        // without the else branch, a row that lost its selection would still look selected.
        if (iconColor.isSelected()) {
            holder.imageFilterViewIcon.setBackground(ContextCompat.getDrawable(context, Utils.getFinanceCategoryBackground(iconColor.getColor())));
        } else {
            holder.imageFilterViewIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.background_finance_icon_normal));
        }
        holder.imageFilterViewIcon.setOnClickListener(v -> {
            if (onFinanceCategoryIconClickListener != null) {
                // getAdapterPosition is read at tap time rather than captured, so it follows moves
                // in the list, and it is NO_POSITION (-1) when the row has been removed but not
                // yet laid out again. The selected flag is also read from the entry when tapped.
                onFinanceCategoryIconClickListener.onFinanceCategoryIconClick(iconColor.getIcon(), iconColor.isSelected(), holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return iconsColors.size();
    }


    /**
     * Holds the single icon view.
     */
    class FinanceCategoryIconViewHolder extends RecyclerView.ViewHolder {
        private ImageFilterView imageFilterViewIcon;

        public FinanceCategoryIconViewHolder(@NonNull View itemView) {
            super(itemView);

            imageFilterViewIcon = itemView.findViewById(R.id.imageFilterViewIcon);
        }
    }

    //LISTENERS
    public interface OnFinanceCategoryIconClickListener {
        void onFinanceCategoryIconClick(int icon, boolean selectedIcon, int position);
    }
}
