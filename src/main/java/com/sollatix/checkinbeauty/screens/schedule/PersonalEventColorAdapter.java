/*
 * Binds colour indexes to swatch rows and marks the single row whose position equals
 * selectedColor. Each swatch's drawable comes from Utils.getPersonalEventBackground for its index.
 * A tap reports the row's adapter position, not the colour value, so the caller maps it back
 * through its own list. Both setColors and setSelectedColor rebind every row.
 */
package com.sollatix.checkinbeauty.screens.schedule;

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

import java.util.List;

/**
 * Colour picker of a personal event: one swatch per colour index (Utils.getAppColorList), the
 * selected one marked. A tap reports the swatch's position; -1 selects none.
 */
public class PersonalEventColorAdapter extends RecyclerView.Adapter<PersonalEventColorAdapter.PersonalEventColorViewHolder> {
    private Context context;
    private List<Integer> colors;
    /**
     * A position in colors, not a colour value; the starting -1 equals no row, so no swatch is
     * marked.
     */
    private int selectedColor = -1;
    private OnPersonalEventColorClickListener onPersonalEventColorClickListener;

    public PersonalEventColorAdapter(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
        notifyDataSetChanged();
    }

    /**
     * A value with no matching row, such as -1 or colors.size(), clears the mark without any
     * error.
     */
    public void setSelectedColor(int position) {
        this.selectedColor = position;
        notifyDataSetChanged();
    }

    public void setOnPersonalEventColorClickListener(OnPersonalEventColorClickListener listener) {
        this.onPersonalEventColorClickListener = listener;
    }

    @NonNull
    @Override
    public PersonalEventColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_personal_event_color, parent, false);
        return new PersonalEventColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PersonalEventColorViewHolder holder, int position) {
        // context is set in onCreateViewHolder, which always runs before a bind; the drawable is
        // resolved from the index at this position.
        holder.imageFilterViewColor.setImageDrawable(ContextCompat.getDrawable(context, Utils.getPersonalEventBackground(colors.get(position))));
        holder.imageFilterViewSelected.setVisibility(position == selectedColor ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (onPersonalEventColorClickListener != null) {
                // The position is read at tap time; it is RecyclerView.NO_POSITION (-1) when the
                // row has been removed but not yet laid out again.
                onPersonalEventColorClickListener.onPersonalEventColorClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public interface OnPersonalEventColorClickListener {
        void onPersonalEventColorClick(int position);
    }

    class PersonalEventColorViewHolder extends RecyclerView.ViewHolder {
        private final ImageFilterView imageFilterViewColor;
        private final ImageFilterView imageFilterViewSelected;

        public PersonalEventColorViewHolder(@NonNull View itemView) {
            super(itemView);
            imageFilterViewColor = itemView.findViewById(R.id.imageFilterViewColor);
            imageFilterViewSelected = itemView.findViewById(R.id.imageFilterViewSelected);
        }
    }
}
