/*
 * Shows a list of masters as RecyclerView rows, each with a photo, a name, an optional speciality
 * and a highlight when selected. The owner hands over the list with setFinanceMasters, which
 * redraws every row, and registers a listener that receives each row tap. Binding uses the Context
 * captured when the row views were created, which relies on RecyclerView creating a holder before
 * it binds one.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon.finance;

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
import com.sollatix.checkinbeauty.migrated.model.FinanceMaster;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FinanceMasterAdapter extends RecyclerView.Adapter<FinanceMasterAdapter.FinanceMasterViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and reused in onBindViewHolder for colours and
     * drawables.
     */
    private Context context;
    private List<FinanceMaster> financeMasters = new ArrayList<>();
    private OnFinanceMasterClickListener onFinanceMasterClickListener;

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list show up only
     * after another notify call.
     */
    public void setFinanceMasters(List<FinanceMaster> financeMasters) {
        this.financeMasters = financeMasters;
        notifyDataSetChanged();
    }
    public void setOnFinanceMasterClickListener (OnFinanceMasterClickListener listener) {
        this.onFinanceMasterClickListener = listener;
    }

    @NonNull
    @Override
    public FinanceMasterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored here for binding, which always comes after the holder is created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_finance_master, parent, false);
        return new FinanceMasterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinanceMasterViewHolder holder, int position) {
        RelativeLayout relativeLayoutMaster = holder.relativeLayoutMaster;
        ImageFilterView imageFilterViewPhoto = holder.imageFilterViewPhoto;
        TextView textViewName = holder.textViewName;
        TextView textViewSpeciality = holder.textViewSpeciality;

        // For a null entry every step below is skipped, so the row keeps whatever it showed from
        // an earlier bind.
        FinanceMaster financeMaster = financeMasters.get(position);

        if (financeMaster != null) {
            //Photo loading
            if (financeMaster.getThumbnailToken().length() > 0) {
                // A non-empty thumbnail token means a stored photo exists. Its download URL is
                // built from the master id and the token and loaded with Picasso; otherwise the
                // default account icon is shown.
                String photo = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/master-thumbnail%2F" + financeMaster.getId() + "?alt=media&token=" + financeMaster.getThumbnailToken();
                Picasso.get().load(photo).into(imageFilterViewPhoto);
            } else  {
                imageFilterViewPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
            }

            //Set texts
            textViewName.setText(financeMaster.getName());
            // Hidden with GONE rather than left empty, so the row keeps no space for a missing
            // speciality.
            if (financeMaster.getSpeciality().length() > 0) {
                textViewSpeciality.setVisibility(View.VISIBLE);
                textViewSpeciality.setText(financeMaster.getSpeciality());
            } else {
                textViewSpeciality.setVisibility(View.GONE);
            }

            //Check selected
            if (financeMaster.isSelected()) {
                // Both branches set the text colour and the background, so a recycled row never
                // keeps the selected look of the master it showed before.
                textViewName.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_primary));
                relativeLayoutMaster.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_finance_master_selected));
            } else {
                textViewName.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_bottom_menu));
                relativeLayoutMaster.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_finance_master_normal));
            }

            // The listener is replaced at each bind and reads isSelected at tap time, so it
            // reports the master's state at the moment of the click.
            relativeLayoutMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFinanceMasterClickListener != null) {
                        onFinanceMasterClickListener.onFinanceMasterClick(financeMaster.isSelected(), financeMaster.getId());
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return financeMasters.size();
    }


    /**
     * Looks up the row views once per holder, so binding does not repeat findViewById.
     */
    class FinanceMasterViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout relativeLayoutMaster;
        private ImageFilterView imageFilterViewPhoto;
        private TextView textViewName;
        private TextView textViewSpeciality;

        public FinanceMasterViewHolder(@NonNull View itemView) {
            super(itemView);

            relativeLayoutMaster = itemView.findViewById(R.id.relativeLayoutMaster);
            imageFilterViewPhoto = itemView.findViewById(R.id.imageFilterViewPhoto);
            textViewName = itemView.findViewById(R.id.textViewName);
            textViewSpeciality = itemView.findViewById(R.id.textViewSpeciality);
        }
    }

    //LISTENERS
    public interface OnFinanceMasterClickListener {
        /**
         * Receives whether the tapped master was selected and its id. The adapter changes no
         * selection itself; a new list must be set to redraw.
         */
        void onFinanceMasterClick(boolean isMasterSelected, String masterID);
    }
}
