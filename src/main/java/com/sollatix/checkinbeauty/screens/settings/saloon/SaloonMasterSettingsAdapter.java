/*
 * Fills a RecyclerView with the saloon's masters, one row each showing photo, name and speciality,
 * and passes a tapped row's data to a listener. The owner supplies the list through setMasters and
 * registers the listener. Rows are created from one layout and rebound as they scroll, so every
 * bind resets the photo, the speciality visibility and the click handler. Photos load through
 * Picasso from a Firebase Storage URL built from the master id and thumbnail token, with a default
 * account icon when there is no token.
 */
package com.sollatix.checkinbeauty.screens.settings.saloon;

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
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SaloonMasterSettingsAdapter extends RecyclerView.Adapter<SaloonMasterSettingsAdapter.SaloonMastersSettingsViewHolder> {
    private List<SaloonMaster> masters = new ArrayList<>();
    private Context context;

    public void setMasters(List<SaloonMaster> masters) {
        // Keeps the given list itself and redraws every row, with no per-item diff.
        this.masters = masters;
        notifyDataSetChanged();
    }

    private OnSaloonMasterSettingsClickListener onSaloonMasterSettingsClickListener;

    public interface OnSaloonMasterSettingsClickListener {
        void onMasterClick(String id, String thumbnailToken, String name, String speciality);
    }

    public void setOnSaloonMasterSettingsClickListener(OnSaloonMasterSettingsClickListener onSaloonMasterSettingsClickListener) {
        this.onSaloonMasterSettingsClickListener = onSaloonMasterSettingsClickListener;
    }

    @NonNull
    @Override
    public SaloonMastersSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Context is captured here and reused in binding; RecyclerView creates a holder before it
        // binds one, so it is set by the time binding needs it.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_saloon_master_settings, parent, false);
        return new SaloonMastersSettingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SaloonMastersSettingsViewHolder holder, int position) {
        RelativeLayout relativeLayoutMaster = holder.relativeLayoutMaster;
        ImageFilterView imageFilterViewPhoto = holder.imageFilterViewPhoto;
        TextView textViewName = holder.textViewName, textViewSpeciality = holder.textViewSpeciality;

        SaloonMaster saloonMaster = masters.get(position);
        if (saloonMaster != null) {
            // A non-empty token means there is an uploaded thumbnail; the object path is the
            // master id under the master-thumbnail folder, with the slash encoded as %2F.
            if (saloonMaster.getThumbnailToken().length() > 0) {
                String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/master-thumbnail%2F"
                        + saloonMaster.getId() + "?alt=media&token=" + saloonMaster.getThumbnailToken();
                Picasso.get().load(url).into(imageFilterViewPhoto);
            } else {
                // Cancels any load still pending from the row's previous master, which could
                // otherwise finish later and replace the default icon.
                Picasso.get().cancelRequest(imageFilterViewPhoto);
                imageFilterViewPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
            }
            textViewName.setText(saloonMaster.getName());
            if (saloonMaster.getSpeciality().length() > 0) {
                // Visibility is set in both branches because a recycled row may have been hidden
                // for an earlier master without a speciality.
                textViewSpeciality.setVisibility(View.VISIBLE);
                textViewSpeciality.setText(saloonMaster.getSpeciality());
            } else {
                textViewSpeciality.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind, so a tap reports the master shown now, not
            // the one the holder first showed; with no listener registered, taps do nothing.
            relativeLayoutMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onSaloonMasterSettingsClickListener != null) {
                        onSaloonMasterSettingsClickListener.onMasterClick(saloonMaster.getId(), saloonMaster.getThumbnailToken(),
                                saloonMaster.getName(), saloonMaster.getSpeciality());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return masters.size();
    }

    class SaloonMastersSettingsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayoutMaster;
        private ImageFilterView imageFilterViewPhoto;
        private TextView textViewName, textViewSpeciality;

        public SaloonMastersSettingsViewHolder(@NonNull View itemView) {
            super(itemView);
            relativeLayoutMaster = itemView.findViewById(R.id.relativeLayoutMaster);
            imageFilterViewPhoto = itemView.findViewById(R.id.imageFilterViewPhoto);
            textViewName = itemView.findViewById(R.id.textViewName);
            textViewSpeciality = itemView.findViewById(R.id.textViewSpeciality);
        }
    }
}
