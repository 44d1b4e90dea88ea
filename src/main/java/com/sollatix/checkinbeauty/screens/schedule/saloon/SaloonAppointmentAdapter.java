/*
 * Lists a client's past salon appointments in a RecyclerView. Each row shows the master, date,
 * time, first photo thumbnail with photo count, income, tips, expenses and a nested list of
 * services. showHistory builds the list through MigratedHelper, sorts it newest first, switches
 * between the empty-state text and the list, and passes the result to setAppointments, which
 * replaces the backing list and redraws every row. onCreateViewHolder stores the parent's Context,
 * and onBindViewHolder uses it for colors, drawables and currency text, so a holder must be
 * created before any binding. Taps on a row's comment icon or photo area go to the two optional
 * listeners when they are set.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SaloonAppointmentAdapter
      extends RecyclerView.Adapter<SaloonAppointmentAdapter.SaloonAppointmentViewHolder> {
   /**
    * Backing list, kept by reference. It starts empty so getItemCount returns 0 before any data
    * arrives.
    */
   private List<SaloonAppointment> appointments;
   private String currency;
   /**
    * Taken from the parent in onCreateViewHolder and read by onBindViewHolder for resource
    * lookups.
    */
   private Context context;
   private OnPhotoSaloonAppointmentsHistoryClickListener onPhotoSaloonAppointmentsHistoryClickListener;
   private OnCommentSaloonAppointmentsHistoryClickListener onCommentSaloonAppointmentsHistoryClickListener;
   /**
    * Reassigned on every bind, so it always refers to the services adapter of the most recently
    * bound row.
    */
   private AddServicesAdapter addServicesAdapter;
   
   public SaloonAppointmentAdapter(String currency) {
      this.currency = currency;
      appointments = new ArrayList<>();
   }
   
   /**
    * Stores the caller's list itself, without copying it, and redraws all rows. Later changes to
    * that list appear only after another notify call.
    */
   public void setAppointments(List<SaloonAppointment> appointments) {
      this.appointments = appointments;
      notifyDataSetChanged();
   }

   /**
    * Shows the client's salon appointments from the cached notes, services and photos of the
    * salon's masters, newest first, or the empty-state text when there are none.
    */
   public void showHistory(int clientId, String masterId, SaloonMastersEntityModel cache,
                           TextView textViewNoAppointments, RecyclerView recyclerViewAppointments) {
      List<SaloonAppointment> history = MigratedHelper.getSaloonAppointmentsHistory(clientId, masterId,
              cache.getMonthNotes(), cache.getServices(), cache.getPhotos());
      // The comparator puts o2 before o1 to sort in descending order. For timestamps 100 and 200,
      // compare(200, 100) is positive, so 200 comes first. The helper's list is sorted in place.
      history.sort((o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));
      // Exactly one of the two views is visible. An empty history shows the text and hides the
      // list, and a non-empty history does the reverse.
      textViewNoAppointments.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
      recyclerViewAppointments.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
      setAppointments(history);
   }
   
   public void setOnCommentSaloonAppointmentsHistoryClickListener(OnCommentSaloonAppointmentsHistoryClickListener onCommentSaloonAppointmentsHistoryClickListener) {
      this.onCommentSaloonAppointmentsHistoryClickListener = onCommentSaloonAppointmentsHistoryClickListener;
   }
   
   public void setOnPhotoSaloonAppointmentsHistoryClickListener(OnPhotoSaloonAppointmentsHistoryClickListener onPhotoSaloonAppointmentsHistoryClickListener) {
      this.onPhotoSaloonAppointmentsHistoryClickListener = onPhotoSaloonAppointmentsHistoryClickListener;
   }
   
   @NonNull
   @Override
   public SaloonAppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Cached here because onBindViewHolder has no parent to read a Context from.
      context = parent.getContext();
      // attachToRoot is false because RecyclerView attaches the row view itself.
      View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_saloon_appointment, parent, false);
      return new SaloonAppointmentViewHolder(view);
   }
   
   @SuppressLint("SetTextI18n")
   @Override
   public void onBindViewHolder(@NonNull SaloonAppointmentViewHolder holder, int position) {
      ConstraintLayout constraintLayoutLastPhoto = holder.constraintLayoutLastPhoto;
      TextView textViewTime = holder.textViewTime;
      TextView textViewDate = holder.textViewDate;
      TextView textViewPhotoCount = holder.textViewPhotoCount;
      TextView textViewIncome = holder.textViewIncome;
      TextView textViewTips = holder.textViewTips;
      TextView textViewExpenses = holder.textViewExpenses;
      TextView textViewMasterName = holder.textViewMasterName;
      ImageFilterView imageFilterViewComment = holder.imageFilterViewComment;
      ImageFilterView imageFilterViewLastPhoto = holder.imageFilterViewLastPhoto;
      RelativeLayout relativeLayoutAppointment = holder.relativeLayoutAppointment;
      RelativeLayout relativeLayoutIncome = holder.relativeLayoutIncome;
      RelativeLayout relativeLayoutTips = holder.relativeLayoutTips;
      RelativeLayout relativeLayoutExpenses = holder.relativeLayoutExpenses;
      RecyclerView recyclerViewServices = holder.recyclerViewServices;
      
      // A new layout manager and an empty services adapter are set on every bind. A recycled row
      // therefore never keeps the services of the appointment it showed before.
      recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
      addServicesAdapter = new AddServicesAdapter(new ArrayList<>(), currency, false);
      recyclerViewServices.setAdapter(addServicesAdapter);
      
      final SaloonAppointment appointment = appointments.get(position);
      // A null entry leaves the recycled views as they were, except for the fresh empty services
      // list.
      if (appointment != null) {
         textViewMasterName.setText(appointment.getMasterName());
         textViewDate.setText(Utils.getDateFromTimestamp(appointment.getTimestamp()));
         textViewTime.setText(appointment.getTime());
         // personalEvent counts from 1 here. A value of 0 or less uses the primary text color, and
         // a value of 3 looks up Utils.getPersonalEventTextColor(2).
         if (appointment.getPersonalEvent() > 0) {
            textViewTime.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(appointment.getPersonalEvent() - 1)));
         } else {
            textViewTime.setTextColor(ContextCompat.getColor(context, R.color.text_view_color_primary));
         }
         // INVISIBLE keeps the icon's space in the layout, while the money rows below use GONE to
         // take no space.
         if (appointment.getComment().length() > 0) {
            imageFilterViewComment.setVisibility(View.VISIBLE);
         } else {
            imageFilterViewComment.setVisibility(View.INVISIBLE);
         }
         // Only the first photo's thumbnail is shown, and the count gives the total. For example,
         // three photos show "3" beside the first photo's thumbnail.
         if (appointment.getPhotos().size() > 0) {
            imageFilterViewLastPhoto.setVisibility(View.VISIBLE);
            textViewPhotoCount.setVisibility(View.VISIBLE);
            textViewPhotoCount.setText(String.valueOf(appointment.getPhotos().size()));
            final String thumbnailPath = appointment.getPhotos().get(0).getThumbnailPath();
            if (thumbnailPath.length() > 0) {
               // The thumbnail path is appended after the note-thumbnail folder prefix. Because
               // %2F is a URL-encoded slash, folder and path reach Firebase Storage as one object
               // name.
               Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/note-thumbnail%2F" + thumbnailPath).into(imageFilterViewLastPhoto);
            } else {
               // Cancelling any pending Picasso load keeps an earlier request for this recycled
               // view from landing after the transparent drawable is set.
               Picasso.get().cancelRequest(imageFilterViewLastPhoto);
               imageFilterViewLastPhoto.setImageDrawable(ContextCompat.getDrawable(context, android.R.color.transparent));
            }
         } else {
            // Without photos, any image loaded earlier stays in the view but is hidden along with
            // the count.
            imageFilterViewLastPhoto.setVisibility(View.INVISIBLE);
            textViewPhotoCount.setVisibility(View.INVISIBLE);
         }
   
         // Each money row is shown only for a positive amount. Zero or a negative amount hides it
         // with GONE. The text is the currency symbol from Utils, a space, and the amount in
         // thousands format.
         if (appointment.getIncome() > 0) {
            textViewIncome.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(appointment.getIncome()));
            relativeLayoutIncome.setVisibility(View.VISIBLE);
         } else {
            relativeLayoutIncome.setVisibility(View.GONE);
         }
         if (appointment.getTips() > 0) {
            textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(appointment.getTips()));
            relativeLayoutTips.setVisibility(View.VISIBLE);
         } else {
            relativeLayoutTips.setVisibility(View.GONE);
         }
         if (appointment.getExpenses() > 0) {
            textViewExpenses.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(appointment.getExpenses()));
            relativeLayoutExpenses.setVisibility(View.VISIBLE);
         } else {
            relativeLayoutExpenses.setVisibility(View.GONE);
         }
   
         // An empty services list hides the nested list. Otherwise the services go into this
         // bind's new adapter.
         if (appointment.getServices().size() > 0) {
            recyclerViewServices.setVisibility(View.VISIBLE);
            addServicesAdapter.setServices(appointment.getServices());
         } else {
            recyclerViewServices.setVisibility(View.GONE);
         }
   
         // Both click listeners are attached on each bind and capture this row's appointment. The
         // listener field is read at click time, so a listener set after binding still receives
         // taps.
         imageFilterViewComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (onCommentSaloonAppointmentsHistoryClickListener != null) {
                  onCommentSaloonAppointmentsHistoryClickListener.onCommentClick(appointment.getComment());
               }
            }
         });
   
         // Passes the appointment's whole photo list, not only the first photo shown as the
         // thumbnail.
         constraintLayoutLastPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (onPhotoSaloonAppointmentsHistoryClickListener != null) {
                  onPhotoSaloonAppointmentsHistoryClickListener.onPhotoClick(appointment.getPhotos());
               }
            }
         });
      }
   }
   
   /**
    * Receives the comment text of the tapped row.
    */
   public interface OnCommentSaloonAppointmentsHistoryClickListener {
      void onCommentClick(String comment);
   }
   
   /**
    * Receives every photo of the tapped appointment.
    */
   public interface OnPhotoSaloonAppointmentsHistoryClickListener {
      void onPhotoClick(List<Photo> photos);
   }
   
   @Override
   public int getItemCount() {
      return appointments.size();
   }
   
   /**
    * Looks up each row's views once at creation, so binding does not repeat findViewById.
    */
   class SaloonAppointmentViewHolder extends RecyclerView.ViewHolder {
      private ConstraintLayout constraintLayoutLastPhoto;
      private TextView textViewTime;
      private TextView textViewDate;
      private TextView textViewPhotoCount;
      private TextView textViewIncome;
      private TextView textViewTips;
      private TextView textViewExpenses;
      private TextView textViewMasterName;
      private ImageFilterView imageFilterViewComment;
      private ImageFilterView imageFilterViewLastPhoto;
      private RelativeLayout relativeLayoutAppointment;
      private RelativeLayout relativeLayoutIncome;
      private RelativeLayout relativeLayoutTips;
      private RelativeLayout relativeLayoutExpenses;
      private RecyclerView recyclerViewServices;
      
      public SaloonAppointmentViewHolder(@NonNull View itemView) {
         super(itemView);
         constraintLayoutLastPhoto = itemView.findViewById(R.id.constraintLayoutLastPhoto);
         textViewTime = itemView.findViewById(R.id.textViewTime);
         textViewDate = itemView.findViewById(R.id.textViewDate);
         textViewPhotoCount = itemView.findViewById(R.id.textViewPhotoCount);
         textViewIncome = itemView.findViewById(R.id.textViewIncome);
         textViewTips = itemView.findViewById(R.id.textViewTips);
         textViewExpenses = itemView.findViewById(R.id.textViewExpenses);
         textViewMasterName = itemView.findViewById(R.id.textViewMasterName);
         imageFilterViewComment = itemView.findViewById(R.id.imageFilterViewComment);
         imageFilterViewLastPhoto = itemView.findViewById(R.id.imageFilterViewLastPhoto);
         relativeLayoutAppointment = itemView.findViewById(R.id.relativeLayoutAppointment);
         relativeLayoutIncome = itemView.findViewById(R.id.relativeLayoutIncome);
         relativeLayoutTips = itemView.findViewById(R.id.relativeLayoutTips);
         relativeLayoutExpenses = itemView.findViewById(R.id.relativeLayoutExpenses);
         recyclerViewServices = itemView.findViewById(R.id.recyclerViewServices);
      }
   }
}
