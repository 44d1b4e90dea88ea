/*
 * Lays out colour swatches for the category dialogs, each a drawable that Utils picks from a
 * colour index. The list starts empty, so nothing shows until setColors supplies indexes and
 * rebinds. A tap passes the swatch's index to the listener, which may be unset.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Colour picker of the category dialogs: one swatch per colour index (Utils.getFinanceColorList).
 * A tap reports the colour index.
 */
public class FinanceCategoryColorAdapter extends RecyclerView.Adapter<FinanceCategoryColorAdapter.FinanceCategoryColorViewHolder> {

    private Context context;
    /**
     * Starts as an empty list, so getItemCount returns 0 rather than failing before setColors is
     * called.
     */
    private List<Integer> colors = new ArrayList<>();
    private OnFinanceCategoryColorClickListener onFinanceCategoryColorClickListener;

    public void setColors(List<Integer> colors) {
        this.colors = colors;
        notifyDataSetChanged();
    }
    public void setOnFinanceCategoryColorClickListener(OnFinanceCategoryColorClickListener listener) {
        this.onFinanceCategoryColorClickListener = listener;
    }

    @NonNull
    @Override
    public FinanceCategoryColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_finance_category_color, parent, false);
        return new FinanceCategoryColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinanceCategoryColorViewHolder holder, int position) {
        // Unboxes the stored Integer; a null entry would throw here.
        int color = colors.get(position);
        // The swatch uses the same Utils background as a category card, so a picked index looks
        // the same on the saved category.
        holder.imageFilterViewColor.setImageDrawable(ContextCompat.getDrawable(context, Utils.getFinanceCategoryBackground(color)));
        // Captures the colour index, not the position, so the tap reports the colour shown on that
        // swatch.
        holder.imageFilterViewColor.setOnClickListener(v -> {
            if (onFinanceCategoryColorClickListener != null) {
                onFinanceCategoryColorClickListener.onFinanceCategoryColorClick(color);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }


    /**
     * Holds the swatch row's only view.
     */
    class FinanceCategoryColorViewHolder extends RecyclerView.ViewHolder {
        private ImageFilterView imageFilterViewColor;

        public FinanceCategoryColorViewHolder(@NonNull View itemView) {
            super(itemView);

            imageFilterViewColor = itemView.findViewById(R.id.imageFilterViewColor);
        }
    }

    //LISTENERS
    public interface OnFinanceCategoryColorClickListener {
        void onFinanceCategoryColorClick(int color);
    }
}
