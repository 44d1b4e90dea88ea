/*
 * Shows a day's appointments as rows, each holding its own nested ServiceAdapter list of that
 * appointment's services. The owner supplies the list through setDayAppointments and may register
 * up to four listeners. onBindViewHolder formats each row and wires its taps so that any listener
 * that is set receives the row's client ids, start time and phone. The parent context captured in
 * onCreateViewHolder is reused while binding for strings and drawables. The fragment context
 * drives the nested lists' layout managers.
 */
package com.sollatix.checkinbeauty.screens.schedule.day;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.DayAppointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one row per booked appointment of a day in the master's own schedule (time range, client
 * group and name, services and total) and routes client and reminder taps to the listeners.
 */
public class DayAppointmentsAdapter extends RecyclerView.Adapter<DayAppointmentsAdapter.DayAppointmentViewHolder> {

    /**
     * Fired by a tap on the client area; the two Firestore ids arrive as empty strings when the
     * appointment has none.
     */
    public interface OnDayClientClickListener {
        void onDayClientClick(int clientId, String clientFirestoreId, String clientMasterFirestoreId, boolean clientDeleted);
    }

    /**
     * Fired by the generic reminder icon; this adapter always passes empty strings for the last
     * three messenger arguments.
     */
    public interface OnDayAnyRemindClickListener {
        void onDayAnyRemindClick(int clientId, String noteTime, String clientMasterFirestoreId, String phoneNumber,
                                 String telegram, String facebook, String instagram);
    }

    /**
     * Receives the phone number, empty when unknown, and the appointment's start time.
     */
    public interface OnDaySMSRemindClickListener {
        void onDaySMSRemindClick(String phoneNumber, String noteTime);
    }

    /**
     * Gets the same arguments as the SMS listener: the phone number, empty when unknown, and the
     * start time.
     */
    public interface OnDayWhatsAppRemindClickListener {
        void onDayWhatsAppRemindClick(String phoneNumber, String noteTime);
    }

    /**
     * Assigned from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created; binding depends on RecyclerView creating a holder before binding it.
     */
    private Context context;
    /**
     * Used only for the layout managers of the nested service lists.
     */
    private final Context fragmentContext;
    /**
     * Handed to each nested ServiceAdapter and to Utils.getCurrency when the row total is
     * formatted.
     */
    private final String currency;
    /**
     * Starts empty so getItemCount returns 0 before any data arrives.
     */
    private List<DayAppointment> dayAppointments = new ArrayList<>();

    private OnDayClientClickListener onDayClientClickListener;
    private OnDayAnyRemindClickListener onDayAnyRemindClickListener;
    private OnDaySMSRemindClickListener onDaySMSRemindClickListener;
    private OnDayWhatsAppRemindClickListener onDayWhatsAppRemindClickListener;

    public DayAppointmentsAdapter(Context fragmentContext, String currency) {
        this.fragmentContext = fragmentContext;
        this.currency = currency;
    }

    /**
     * Adopts the caller's list without copying it.
     */
    public void setDayAppointments(List<DayAppointment> dayAppointments) {
        this.dayAppointments = dayAppointments;
        // Refreshes every row at once, with no per-item change information.
        notifyDataSetChanged();
    }

    public void clearDayAppointments() {
        // Empties the stored list itself, so a list passed to setDayAppointments is emptied for
        // its owner as well.
        this.dayAppointments.clear();
        notifyDataSetChanged();
    }

    public void setOnDayClientClickListener(OnDayClientClickListener onDayClientClickListener) {
        this.onDayClientClickListener = onDayClientClickListener;
    }

    public void setOnDayAnyRemindClickListener(OnDayAnyRemindClickListener onDayAnyRemindClickListener) {
        this.onDayAnyRemindClickListener = onDayAnyRemindClickListener;
    }

    public void setOnDaySMSRemindClickListener(OnDaySMSRemindClickListener onDaySMSRemindClickListener) {
        this.onDaySMSRemindClickListener = onDaySMSRemindClickListener;
    }

    public void setOnDayWhatsAppRemindClickListener(OnDayWhatsAppRemindClickListener onDayWhatsAppRemindClickListener) {
        this.onDayWhatsAppRemindClickListener = onDayWhatsAppRemindClickListener;
    }

    @Override
    public DayAppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which resolves strings, drawables and currency through it.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_day_appointment, parent, false);
        return new DayAppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayAppointmentViewHolder holder, int position) {
        // A fresh ServiceAdapter is attached on every bind, so a recycled row never keeps the
        // previous appointment's services.
        ServiceAdapter serviceAdapter = new ServiceAdapter(currency);
        holder.recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(fragmentContext, LinearLayoutManager.VERTICAL, false));
        holder.recyclerViewSelectedServices.setAdapter(serviceAdapter);

        DayAppointment dayAppointment = dayAppointments.get(position);
        // A null entry ends binding here, after the nested list has already been replaced with an
        // empty one.
        if (dayAppointment == null) {
            return;
        }
        // Null ids and phone become empty strings, so the listeners below never receive null for
        // these three values.
        String clientFirestoreId = dayAppointment.getClientFirestoreId() == null ? "" : dayAppointment.getClientFirestoreId();
        String masterFirestoreId = dayAppointment.getMasterFirestoreId() == null ? "" : dayAppointment.getMasterFirestoreId();
        String phoneNumber = dayAppointment.getClientPhoneNumber() == null ? "" : dayAppointment.getClientPhoneNumber();
        // The online icon shows only for clients linked to a Firestore id.
        holder.imageFilterViewClientOnline.setVisibility(clientFirestoreId.length() > 0 ? View.VISIBLE : View.GONE);

        // A "HH:mm" duration other than "00:00" shows the range start - end.
        String serviceTime = dayAppointment.getNoteServiceTime() == null ? "" : dayAppointment.getNoteServiceTime();
        if (serviceTime.length() > 0 && !serviceTime.equals("00:00")) {
            String noteTime = dayAppointment.getNoteTime();
            // Both strings are read with hours at characters 0-1 and minutes at 3-4. For example,
            // start "10:30" and duration "01:45" give 105 + 630 = 735 minutes, shown as "10:30 -
            // 12:15".
            int end = Integer.parseInt(serviceTime.substring(0, 2)) * 60 + Integer.parseInt(serviceTime.substring(3, 5))
                    + Integer.parseInt(noteTime.substring(0, 2)) * 60 + Integer.parseInt(noteTime.substring(3, 5));
            holder.textViewTime.setText(noteTime + " - " + String.format("%02d", end / 60) + ":" + String.format("%02d", end % 60));
        } else {
            // With no duration, or "00:00", only the start time is shown.
            holder.textViewTime.setText(dayAppointment.getNoteTime());
        }

        // The label and its background are both resolved through Utils from the stored group name
        // and color.
        holder.textViewClientGroup.setText(Utils.getClientGroupName(dayAppointment.getClientGroupName(), context));
        holder.textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(dayAppointment.getClientGroupColor())));
        if (dayAppointment.isClientDeleted()) {
            // The deleted-client label is put before the stored name.
            holder.textViewClientName.setText(context.getString(R.string.client_deleted) + " " + dayAppointment.getClientName());
        } else {
            holder.textViewClientName.setText(dayAppointment.getClientName());
        }

        // The total shows for two or more services whose prices sum above zero.
        int total = 0;
        if (dayAppointment.getServices() != null) {
            serviceAdapter.setServices(dayAppointment.getServices());
            // With a single service the sum is skipped and total stays 0, since that price already
            // shows in the nested row. With prices 500 and 1200 the total is 1700.
            if (dayAppointment.getServices().size() > 1) {
                for (int i = 0; i < dayAppointment.getServices().size(); i++) {
                    total += dayAppointment.getServices().get(i).getPrice();
                }
            }
        }
        if (total > 0) {
            holder.textViewTotalForServices.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(total));
            holder.textViewTotalForServices.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the total's space in the row layout.
            holder.textViewTotalForServices.setVisibility(View.INVISIBLE);
        }

        // The row's boolean is clientDeleted, as the salon day adapter passes it.
        holder.relativeLayoutClient.setOnClickListener(v -> {
            // Listeners are read when the tap happens, so one set after binding still receives
            // taps.
            if (onDayClientClickListener != null) {
                onDayClientClickListener.onDayClientClick(dayAppointment.getClientId(), clientFirestoreId, masterFirestoreId,
                        dayAppointment.isClientDeleted());
            }
        });
        // A day row carries no messenger contacts: only the phone goes to the chooser.
        holder.imageFilterViewAny.setOnClickListener(v -> {
            if (onDayAnyRemindClickListener != null) {
                onDayAnyRemindClickListener.onDayAnyRemindClick(dayAppointment.getClientId(), dayAppointment.getNoteTime(), masterFirestoreId,
                        phoneNumber, "", "", "");
            }
        });
        holder.imageFilterViewSMS.setOnClickListener(v -> {
            if (onDaySMSRemindClickListener != null) {
                // Passes the appointment's start time, not the end of the range shown in the row.
                onDaySMSRemindClickListener.onDaySMSRemindClick(phoneNumber, dayAppointment.getNoteTime());
            }
        });
        holder.imageFilterViewWhatsApp.setOnClickListener(v -> {
            if (onDayWhatsAppRemindClickListener != null) {
                onDayWhatsAppRemindClickListener.onDayWhatsAppRemindClick(phoneNumber, dayAppointment.getNoteTime());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dayAppointments.size();
    }

    /**
     * Finds each view once per inflated row, so binding does no lookups.
     */
    class DayAppointmentViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewTime;
        private final TextView textViewClientGroup;
        private final TextView textViewClientName;
        private final TextView textViewTotalForServices;
        private final RelativeLayout relativeLayoutClient;
        private final RecyclerView recyclerViewSelectedServices;
        private final ImageFilterView imageFilterViewAny;
        private final ImageFilterView imageFilterViewSMS;
        private final ImageFilterView imageFilterViewWhatsApp;
        private final ImageFilterView imageFilterViewClientOnline;

        public DayAppointmentViewHolder(View itemView) {
            super(itemView);
            textViewTime = itemView.findViewById(R.id.textViewTime);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewTotalForServices = itemView.findViewById(R.id.textViewTotalForServices);
            relativeLayoutClient = itemView.findViewById(R.id.relativeLayoutClient);
            recyclerViewSelectedServices = itemView.findViewById(R.id.recyclerViewSelectedServices);
            imageFilterViewAny = itemView.findViewById(R.id.imageFilterViewAny);
            imageFilterViewSMS = itemView.findViewById(R.id.imageFilterViewSMS);
            imageFilterViewWhatsApp = itemView.findViewById(R.id.imageFilterViewWhatsApp);
            imageFilterViewClientOnline = itemView.findViewById(R.id.imageFilterViewClientOnline);
        }
    }
}
