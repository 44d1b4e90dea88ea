/*
 * Shows one swatch for each colour value in the given list and marks the selected position by
 * opacity. selectedColor holds a list position, not a colour value. The caller changes it through
 * setSelectedColor, which rebinds every swatch. A tap reports the swatch's current adapter
 * position to an optional listener, and the adapter itself doesn't change the selection on a tap.
 */
package com.sollatix.checkinbeauty.screens.clients.groups;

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
 * The colours a client group can take, each drawn as a group label background; the selected one
 * is opaque, the others faded. A tap reports the position, which the caller stores as the group's
 * colour.
 */
public class GroupColorAdapter extends RecyclerView.Adapter<GroupColorAdapter.GroupColorViewHolder> {

    private Context context;
    private final List<Integer> colors;
    /**
     * Position in colors of the opaque swatch; a value outside 0 to size-1 leaves every swatch
     * faded.
     */
    private int selectedColor;
    private OnGroupColorClickListener onGroupColorClickListener;

    public GroupColorAdapter(List<Integer> colors, int selectedColor) {
        this.colors = colors;
        this.selectedColor = selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        // Rebinds every item, so both the old and the new selection redraw with their new opacity.
        notifyDataSetChanged();
    }

    public void setOnGroupColorClickListener(OnGroupColorClickListener onGroupColorClickListener) {
        this.onGroupColorClickListener = onGroupColorClickListener;
    }

    @NonNull
    @Override
    public GroupColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Used by onBindViewHolder for the drawable lookup; it is null until a holder has been
        // created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_group_color, parent, false);
        return new GroupColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupColorViewHolder holder, int position) {
        // Each colour value maps through Utils.getClientGroupBackground to the same kind of
        // drawable that a group label uses.
        holder.imageFilterViewColor.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(colors.get(position))));
        // With selectedColor 2, only the third swatch is drawn at full opacity and every other
        // swatch at 0.3.
        holder.imageFilterViewColor.setAlpha(position == selectedColor ? 1f : 0.3f);
        holder.imageFilterViewColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGroupColorClickListener != null) {
                    // Reads the position at tap time instead of the bound position, so the
                    // reported position stays correct if items shifted after binding.
                    onGroupColorClickListener.onGroupColorClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public interface OnGroupColorClickListener {
        void onGroupColorClick(int position);
    }

    static class GroupColorViewHolder extends RecyclerView.ViewHolder {
        private final ImageFilterView imageFilterViewColor;

        GroupColorViewHolder(@NonNull View itemView) {
            super(itemView);
            imageFilterViewColor = itemView.findViewById(R.id.imageFilterViewColor);
        }
    }
}
