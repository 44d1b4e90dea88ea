/*
 * Binds each appointment in a list to a history row and hides any part of the row that has nothing
 * to show. The row text is built from the appointment's timestamp, services, amounts, comment and
 * photos. The adapter takes its Context from the parent in onCreateViewHolder, so binding and
 * appendAmount need a holder to have been created first. Three optional listeners can be set by
 * the host at any time, and they receive the row's ids, its comment or its photo list. Each click
 * handler reads its listener field at tap time, so a listener set after binding still takes
 * effect.
 */
package com.sollatix.checkinbeauty.screens.clients.appointments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of a client's appointment history: date, time (in its personal event colour), services,
 * income, tips and expenses, a comment marker and the first photo with the photo count. A tap on
 * the row opens the appointment, on the marker its comment, on the photo all its photos.
 */
public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {

    /**
     * Set in onCreateViewHolder and used for colours, strings and the currency lookup while
     * binding; it stays null until the first holder is created.
     */
    private Context context;
    private List<Appointment> appointments;
    /**
     * Passed with the context to Utils.getCurrency for every amount; it can't change after
     * construction.
     */
    private final String currency;
    /**
     * Any of the three listeners may stay null; each click checks its own field when tapped and
     * does nothing while that field is unset.
     */
    private OnNoteAppointmentsHistoryClickListener onNoteAppointmentsHistoryClickListener;
    private OnCommentAppointmentsHistoryClickListener onCommentAppointmentsHistoryClickListener;
    private OnPhotoAppointmentsHistoryClickListener onPhotoAppointmentsHistoryClickListener;

    public AppointmentAdapter(List<Appointment> appointments, String currency) {
        this.appointments = appointments;
        this.currency = currency;
    }

    /**
     * Keeps the list by reference and rebinds every row.
     */
    public void setAppointments(List<Appointment> appointments) {
        // The adapter reads this list directly in getItemCount and onBindViewHolder, so later
        // in-place changes to it need their own notify call.
        this.appointments = appointments;
        notifyDataSetChanged();
    }

    public void setOnNoteAppointmentsHistoryClickListener(OnNoteAppointmentsHistoryClickListener onNoteAppointmentsHistoryClickListener) {
        this.onNoteAppointmentsHistoryClickListener = onNoteAppointmentsHistoryClickListener;
    }

    public void setOnCommentAppointmentsHistoryClickListener(OnCommentAppointmentsHistoryClickListener onCommentAppointmentsHistoryClickListener) {
        this.onCommentAppointmentsHistoryClickListener = onCommentAppointmentsHistoryClickListener;
    }

    public void setOnPhotoAppointmentsHistoryClickListener(OnPhotoAppointmentsHistoryClickListener onPhotoAppointmentsHistoryClickListener) {
        this.onPhotoAppointmentsHistoryClickListener = onPhotoAppointmentsHistoryClickListener;
    }

    @NonNull
    @Override
    public AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_appointment, parent, false);
        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppointmentViewHolder holder, int position) {
        // The appointment is final so that the three click handlers below capture this row's
        // appointment; the handlers are replaced on every bind, so a recycled holder reports its
        // current row.
        final Appointment appointment = appointments.get(position);
        holder.textViewDate.setText(Utils.getDateFromTimestamp(appointment.getTimestamp()));
        holder.textViewTime.setText(appointment.getTime());
        // Personal event values are 1-based, and zero or less means none.
        holder.textViewTime.setTextColor(ContextCompat.getColor(context, appointment.getPersonalEvent() > 0
                ? Utils.getPersonalEventTextColor(appointment.getPersonalEvent() - 1) : R.color.main_text));

        // Puts ", " only between names: services "Cut" and "Colour" give "Cut, Colour", and an
        // empty service list leaves the builder empty, which hides the line below.
        StringBuilder services = new StringBuilder();
        for (Service service : appointment.getServices()) {
            services.append(services.length() > 0 ? ", " : "").append(service.getName());
        }
        holder.textViewServices.setText(services);
        holder.textViewServices.setVisibility(services.length() > 0 ? View.VISIBLE : View.GONE);

        StringBuilder finance = new StringBuilder();
        // appendAmount skips amounts of zero or less: income 1500, tips 0 and expenses 200 append
        // only the income and expense parts, three spaces apart, and when all three are zero the
        // finance line is hidden.
        appendAmount(finance, R.string.clients_income, appointment.getIncome());
        appendAmount(finance, R.string.clients_tips, appointment.getTips());
        appendAmount(finance, R.string.clients_expenses, appointment.getExpenses());
        holder.textViewFinance.setText(finance);
        holder.textViewFinance.setVisibility(finance.length() > 0 ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the marker's space, so rows with and without a comment
        // line up; getComment must not return null.
        holder.imageFilterViewComment.setVisibility(appointment.getComment().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        List<Photo> photos = appointment.getPhotos();
        if (photos.size() > 0) {
            holder.frameLayoutPhotos.setVisibility(View.VISIBLE);
            // The count covers every photo, even though the row shows only the first one.
            holder.textViewPhotoCount.setText(String.valueOf(photos.size()));
            // The image address is a fixed storage prefix followed by the first photo's thumbnail
            // path.
            if (photos.get(0).getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-thumbnail%2F" + photos.get(0).getThumbnailPath()).into(holder.imageFilterViewLastPhoto);
            } else {
                // A recycled holder may still have a load running for a previous row; cancelling
                // it and clearing the drawable stops that older thumbnail from landing on this
                // row.
                Picasso.get().cancelRequest(holder.imageFilterViewLastPhoto);
                holder.imageFilterViewLastPhoto.setImageDrawable(null);
            }
        } else {
            // INVISIBLE here, too, keeps the photo area's space in the row.
            holder.frameLayoutPhotos.setVisibility(View.INVISIBLE);
        }

        holder.linearLayoutAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNoteAppointmentsHistoryClickListener != null) {
                    // Passes the note id, month-year string and master Firestore id exactly as
                    // stored on the appointment.
                    onNoteAppointmentsHistoryClickListener.onNoteAppointmentsHistoryClick(appointment.getNoteId(),
                            appointment.getMonthYear(), appointment.getMasterFirestoreId());
                }
            }
        });
        holder.imageFilterViewComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCommentAppointmentsHistoryClickListener != null) {
                    onCommentAppointmentsHistoryClickListener.onCommentAppointmentsHistoryClickListener(appointment.getComment());
                }
            }
        });
        holder.frameLayoutPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoAppointmentsHistoryClickListener != null) {
                    // Hands over the appointment's whole photo list, not only the first photo
                    // shown in the row.
                    onPhotoAppointmentsHistoryClickListener.onPhotoAppointmentsHistoryClick(appointment.getPhotos());
                }
            }
        });
    }

    /**
     * Appends "label currency amount" for a positive amount.
     */
    private void appendAmount(StringBuilder builder, int label, int amount) {
        // The three-space separator goes only before a second or later part, so the text never
        // starts with spaces.
        if (amount > 0) {
            builder.append(builder.length() > 0 ? "   " : "").append(context.getString(label)).append(" ")
                    .append(Utils.getCurrency(currency, context)).append(" ").append(Utils.getThousandFormat(amount));
        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null, as its size is read directly.
        return appointments.size();
    }

    public interface OnNoteAppointmentsHistoryClickListener {
        void onNoteAppointmentsHistoryClick(int noteId, String monthYearNumber, String masterFirestoreId);
    }

    public interface OnCommentAppointmentsHistoryClickListener {
        void onCommentAppointmentsHistoryClickListener(String comment);
    }

    public interface OnPhotoAppointmentsHistoryClickListener {
        void onPhotoAppointmentsHistoryClick(List<Photo> photos);
    }

    /**
     * Looks up the row's views once per holder, so each bind reuses them instead of searching the
     * view tree again.
     */
    static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout linearLayoutAppointment;
        private final TextView textViewDate, textViewTime, textViewServices, textViewFinance, textViewPhotoCount;
        private final ImageFilterView imageFilterViewComment, imageFilterViewLastPhoto;
        private final FrameLayout frameLayoutPhotos;

        AppointmentViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayoutAppointment = itemView.findViewById(R.id.linearLayoutAppointment);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            textViewTime = itemView.findViewById(R.id.textViewTime);
            textViewServices = itemView.findViewById(R.id.textViewServices);
            textViewFinance = itemView.findViewById(R.id.textViewFinance);
            textViewPhotoCount = itemView.findViewById(R.id.textViewPhotoCount);
            imageFilterViewComment = itemView.findViewById(R.id.imageFilterViewComment);
            imageFilterViewLastPhoto = itemView.findViewById(R.id.imageFilterViewLastPhoto);
            frameLayoutPhotos = itemView.findViewById(R.id.frameLayoutPhotos);
        }
    }
}
