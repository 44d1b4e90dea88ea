/*
 * Shows salon clients with a group badge, name, optional phone number and master name, and lets
 * the user search and tap them. setClients replaces the list. filter builds a new list from a full
 * list that the caller supplies and swaps it in, so the caller must keep the unfiltered list and
 * pass it on every search. A tap hands the client's ids, name, phone and master to the optional
 * click listener. The Context captured in onCreateViewHolder is used during binding for group name
 * and badge lookups.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.content.Context;
import android.util.Log;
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
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;

import java.util.ArrayList;
import java.util.List;

public class SaloonClientToNoteAdapter
      extends RecyclerView.Adapter<SaloonClientToNoteAdapter.SaloonClientToNoteViewHolder> {
   private List<SaloonClientToNote> clients;
   private Context context;
   /**
    * Fixed at construction. When false, the phone number is hidden on every row whatever its
    * value.
    */
   private boolean showPhoneNumber;
   private OnSaloonClientToNoteClickListener onSaloonClientToNoteClickListener;
   
   public SaloonClientToNoteAdapter(boolean showPhoneNumber) {
      this.showPhoneNumber = showPhoneNumber;
      clients = new ArrayList<>();
   }
   
   /**
    * Keeps the list by reference and signals the whole data set as changed.
    */
   public void setClients(List<SaloonClientToNote> clients) {
      this.clients = clients;
      notifyDataSetChanged();
   }
   
   /**
    * Same value as getItemCount, so after filter it reports the filtered size.
    */
   public int getClientsCount() {
      return clients.size();
   }
   
   public void setOnSaloonClientToNoteClickListener(OnSaloonClientToNoteClickListener onSaloonClientToNoteClickListener) {
      this.onSaloonClientToNoteClickListener = onSaloonClientToNoteClickListener;
   }
   
   @NonNull
   @Override
   public SaloonClientToNoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Cached for the group name and background lookups in onBindViewHolder.
      context = parent.getContext();
      View viewItem = LayoutInflater.from(context).inflate(R.layout.recycler_item_saloon_client_to_note, parent, false);
      return new SaloonClientToNoteViewHolder(viewItem);
   }
   
   @Override
   public void onBindViewHolder(@NonNull SaloonClientToNoteViewHolder holder, int position) {
      RelativeLayout relativeLayoutClient = holder.relativeLayoutClient;
      ImageFilterView imageFilterViewClientOnline = holder.imageFilterViewClientOnline;
      TextView textViewClientGroup = holder.textViewClientGroup;
      TextView textVieClientName = holder.textVieClientName;
      TextView textViewClientPhoneNumber = holder.textViewClientPhoneNumber;
      TextView textViewMasterName = holder.textViewMasterName;
      
      final SaloonClientToNote client = clients.get(position);
      if (client != null) {
         textVieClientName.setText(client.getClientName());
         textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroupName(), context));
         // Utils maps the group color to a drawable resource id for the badge background.
         textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroupColor())));
         textViewClientPhoneNumber.setText(client.getClientPhoneNumber());
         textViewMasterName.setText(client.getMasterName());
         // A non-empty Firestore id shows the online icon, and an empty one hides it with GONE.
         if (client.getClientFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
         } else {
            imageFilterViewClientOnline.setVisibility(View.GONE);
         }
         // The phone shows only when showPhoneNumber is true and the number is non-empty. Both
         // other cases hide it with GONE.
         if (showPhoneNumber) {
            if (client.getClientPhoneNumber().length() > 0) {
               textViewClientPhoneNumber.setVisibility(View.VISIBLE);
            } else {
               textViewClientPhoneNumber.setVisibility(View.GONE);
            }
         } else {
            textViewClientPhoneNumber.setVisibility(View.GONE);
         }
         
         // Captures this row's client. The listener field is read at click time, so it may be set
         // after binding.
         relativeLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (onSaloonClientToNoteClickListener != null) {
                  onSaloonClientToNoteClickListener.onClientClick(
                        client.getClientId(),
                        client.getClientFirestoreId(),
                        client.getClientName(),
                        client.getClientPhoneNumber(),
                        client.getMasterId(),
                        client.getMasterName());
               }
            }
         });
      }
   }
   
   public interface OnSaloonClientToNoteClickListener {
      void onClientClick(
            int clientId,
            String clientFirestoreId,
            String clientFullName,
            String clientPhoneNumber,
            String masterId,
            String masterName
      );
   }
   
   @Override
   public int getItemCount() {
      return clients.size();
   }
   
   /**
    * Names are matched first, ignoring case, and phone numbers are searched, case-sensitively,
    * only when no name matched. For example, "an" with Anna and Boris returns only Anna, and "555"
    * matches no name and falls back to phones containing 555. An empty pattern matches every name,
    * and an empty source list gives an empty result.
    */
   public void filter(String filterPattern, List<SaloonClientToNote> clients) {
      List<SaloonClientToNote> temp = new ArrayList<>();
      Log.d("FS", "searchText: " + filterPattern);
      if (clients.size() > 0) {
         for (int index = 0; index < clients.size(); index++) {
            if (clients.get(index).getClientName().toLowerCase().contains(filterPattern.toLowerCase())) {
               temp.add(clients.get(index));
            }
         }
         if (temp.size() == 0) {
            for (int index = 0; index < clients.size(); index++) {
               if (clients.get(index).getClientPhoneNumber().contains(filterPattern)) {
                  temp.add(clients.get(index));
               }
            }
         }
      }
      // The displayed list becomes the filtered result, and the source list passed in is left
      // unchanged.
      updateList(temp);
   }
   
   private void updateList(List<SaloonClientToNote> temp) {
      // Replaces the list by reference and redraws all rows.
      clients = temp;
      notifyDataSetChanged();
   }
   
   class SaloonClientToNoteViewHolder extends RecyclerView.ViewHolder {
      private RelativeLayout relativeLayoutClient;
      private TextView textViewClientGroup;
      private TextView textVieClientName;
      private TextView textViewClientPhoneNumber;
      private ImageFilterView imageFilterViewClientOnline;
      private TextView textViewMasterName;
      
      public SaloonClientToNoteViewHolder(@NonNull View itemView) {
         super(itemView);
         
         relativeLayoutClient = itemView.findViewById(R.id.relativeLayoutClient);
         textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
         textVieClientName = itemView.findViewById(R.id.textVieClientName);
         textViewClientPhoneNumber = itemView.findViewById(R.id.textViewClientPhoneNumber);
         imageFilterViewClientOnline = itemView.findViewById(R.id.imageFilterViewClientOnline);
         textViewMasterName = itemView.findViewById(R.id.textViewMasterName);
      }
   }
}
