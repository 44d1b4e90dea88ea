/*
 * Shows one salon day's appointments as a scrolling list, one row per appointment. Each row holds
 * a start–end time, the client group badge, the client and master names, a nested list of services
 * and, for more than one priced service, their total. Data comes in through setDayAppointments.
 * Currency and masterId are plain setters that don't refresh rows. Taps on the client area and the
 * three reminder icons go to four optional listener interfaces, and a tap is dropped while its
 * listener is unset.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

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
import com.sollatix.checkinbeauty.models.SaloonDayAppointment;
import com.sollatix.checkinbeauty.screens.schedule.day.ServiceAdapter;

import java.util.ArrayList;
import java.util.List;

public class SaloonDayAppointmentsAdapter extends RecyclerView.Adapter<SaloonDayAppointmentsAdapter.SaloonDayAppointmentViewHolder> {

    /**
     * Receives the identifiers needed to open the tapped client, plus whether that client is
     * marked deleted.
     */
    public interface OnSaloonDayClientClickListener {
        void onClientClick(int id, String clientFirestoreId, String masterFirestoreId, boolean isClientDeleted);
    }

    /**
     * Receives everything a generic reminder needs in one call: the client's id, the appointment
     * start time, the master's id, the phone number and the three social handles.
     */
    public interface OnSaloonDayAnyRemindClickListener {
        void onAnyRemindClick(int clientId, String noteTime, String masterFirestoreId, String phoneNumber, String telegram, String facebook, String instagram);
    }

    /**
     * Receives just the phone number and start time for an SMS reminder.
     */
    public interface OnSaloonDaySMSRemindClickListener {
        void onSMSRemindClick(String phoneNumber, String noteTime);
    }

    /**
     * Receives the same two values as the SMS listener, for a WhatsApp reminder.
     */
    public interface OnSaloonDayWhatsAppRemindClickListener {
        void onWhatsAppRemindClick(String phoneNumber, String noteTime);
    }

    /**
     * Taken from the parent in onCreateViewHolder and used during binding for strings and
     * drawables, so binding relies on at least one holder having been created first.
     */
    private Context context;
    /**
     * Used only to build the layout manager of each row's nested services list.
     */
    private Context fragmentContext;
    private List<SaloonDayAppointment> dayAppointments;
    /**
     * Replaced on every bind, so it only ever refers to the adapter of the most recently bound
     * row.
     */
    private ServiceAdapter serviceAdapter;
    private String currency;
    private String masterId;

    private OnSaloonDayClientClickListener onSaloonDayClientClickListener;
    private OnSaloonDayAnyRemindClickListener onSaloonDayAnyRemindClickListener;
    private OnSaloonDaySMSRemindClickListener onSaloonDaySMSRemindClickListener;
    private OnSaloonDayWhatsAppRemindClickListener onSaloonDayWhatsAppRemindClickListener;

    public SaloonDayAppointmentsAdapter(Context fragmentContext, String currency) {
        this.fragmentContext = fragmentContext;
        this.currency = currency;
        // Starting with an empty list lets getItemCount return 0 before any data is set.
        dayAppointments = new ArrayList<>();
    }

    /**
     * Adopts the caller's list without copying it, so a later clearDayAppointments empties that
     * same list. The whole data set is reported as changed.
     */
    public void setDayAppointments(List<SaloonDayAppointment> dayAppointments) {
        this.dayAppointments = dayAppointments;
        notifyDataSetChanged();
    }

    /**
     * Clears in place and keeps the same list object; a later setDayAppointments swaps in a
     * different one.
     */
    public void clearDayAppointments() {
        this.dayAppointments.clear();
        notifyDataSetChanged();
    }

    /**
     * Doesn't refresh anything: only rows bound after this call use the new currency, for both the
     * nested adapter and the total.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public void setOnSaloonDayClientClickListener(OnSaloonDayClientClickListener onSaloonDayClientClickListener) {
        this.onSaloonDayClientClickListener = onSaloonDayClientClickListener;
    }

    public void setOnSaloonDayAnyRemindClickListener(OnSaloonDayAnyRemindClickListener onSaloonDayAnyRemindClickListener) {
        this.onSaloonDayAnyRemindClickListener = onSaloonDayAnyRemindClickListener;
    }

    public void setOnSaloonDaySMSRemindClickListener(OnSaloonDaySMSRemindClickListener onSaloonDaySMSRemindClickListener) {
        this.onSaloonDaySMSRemindClickListener = onSaloonDaySMSRemindClickListener;
    }

    public void setOnSaloonDayWhatsAppRemindClickListener(OnSaloonDayWhatsAppRemindClickListener onSaloonDayWhatsAppRemindClickListener) {
        this.onSaloonDayWhatsAppRemindClickListener = onSaloonDayWhatsAppRemindClickListener;
    }

    @Override
    public SaloonDayAppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remembered here because onBindViewHolder has no parent to read a context from.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_saloon_day_appointment, parent, false);
        return new SaloonDayAppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SaloonDayAppointmentViewHolder holder, int position) {

        TextView time = holder.textViewTime;
        TextView clientGroup = holder.textViewClientGroup;
        TextView clientName = holder.textVieClientName;
        TextView masterName = holder.textViewMasterName;
        TextView totalForServices = holder.textViewTotalForServices;
        RelativeLayout clientLayout = holder.relativeLayoutClient;
        RecyclerView servicesRecycler = holder.recyclerViewSelectedServices;

        ImageFilterView anyRemindImage = holder.imageFilterViewAny;
        ImageFilterView smsRemindImage = holder.imageFilterViewSMS;
        ImageFilterView whatsAppRemindImage = holder.imageFilterViewWhatsApp;
        ImageFilterView clientOnlineImage = holder.imageFilterViewClientOnline;

        // A fresh layout manager and ServiceAdapter are attached on every bind, so a recycled row
        // never keeps the previous appointment's adapter; a row with no services gets an adapter
        // that was never handed a list.
        servicesRecycler.setLayoutManager(new LinearLayoutManager(fragmentContext, LinearLayoutManager.VERTICAL, false));
        serviceAdapter = new ServiceAdapter(currency);
        servicesRecycler.setAdapter(serviceAdapter);

        SaloonDayAppointment dayAppointment = dayAppointments.get(position);

        // A null entry skips all binding, so the row keeps whatever its views and click handlers
        // last showed.
        if (dayAppointment != null) {

            // Both branches set the visibility, so a recycled row never inherits the online
            // marker: a non-empty Firestore id shows it and an empty one removes it from the
            // layout.
            if (dayAppointment.getClientFirestoreId().length() > 0) {
                clientOnlineImage.setVisibility(View.VISIBLE);
            } else {
                clientOnlineImage.setVisibility(View.GONE);
            }

            masterName.setText(dayAppointment.getMasterName());

            // The service time is read as a duration in "HH:MM" form; an empty value or "00:00"
            // shows only the start time.
            if (dayAppointment.getNoteServiceTime().length() > 0) {
                if (dayAppointment.getNoteServiceTime().equals("00:00")) {
                    time.setText(dayAppointment.getNoteTime());
                } else {
                    String hour;
                    String minute;
                    // Both strings must be exactly "HH:MM", since hours come from characters 0–1
                    // and minutes from 3–4. Example: a duration of "01:45" gives 105 minutes, and
                    // a start of "14:30" adds 870, for 975 in total.
                    int endMinutes = Integer.parseInt(dayAppointment.getNoteServiceTime().substring(0, 2)) * 60 + Integer.parseInt(dayAppointment.getNoteServiceTime().substring(3, 5));
                    endMinutes = endMinutes + (Integer.parseInt(dayAppointment.getNoteTime().substring(0, 2)) * 60 + Integer.parseInt(dayAppointment.getNoteTime().substring(3, 5)));
                    // Continuing the example, 975 splits into hour 16 and minute 15, shown as
                    // "14:30 - 16:15". The hour isn't wrapped, so a start of 23:00 with a duration
                    // of 02:00 shows "25:00".
                    int endHour = endMinutes / 60;
                    endMinutes = endMinutes % 60;
                    // "%02d" pads to two digits, so 9 becomes "09" and the end time keeps the same
                    // form as the start.
                    hour = String.format("%02d", endHour);
                    minute = String.format("%02d", endMinutes);
                    time.setText(dayAppointment.getNoteTime() + " - " + hour + ":" + minute);
                }
            } else {
                time.setText(dayAppointment.getNoteTime());
            }

            // Utils turns the stored group name into display text and the stored group color into
            // a drawable resource id.
            clientGroup.setText(Utils.getClientGroupName(dayAppointment.getClientGroupName(), context));
            clientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(dayAppointment.getClientGroupColor())));

            // Deleted clients still show their name, prefixed by the localized deleted label.
            if (dayAppointment.isClientDeleted()) {
                clientName.setText(context.getString(R.string.client_deleted) + " " + dayAppointment.getClientName());
            } else {
                clientName.setText(dayAppointment.getClientName());
            }

            // The total appears only when there are at least two services and their prices add up
            // to more than zero. Every other case uses INVISIBLE rather than GONE, so the row
            // keeps its height either way.
            if (dayAppointment.getServices().size() > 0) {
                serviceAdapter.setServices(dayAppointment.getServices());
                if (dayAppointment.getServices().size() > 1) {
                    int total = 0;
                    for (int i = 0; i < dayAppointment.getServices().size(); i++) {
                        total += dayAppointment.getServices().get(i).getPrice();
                    }
                    if (total > 0) {
                        // Example: a currency code whose symbol is "$" and a total of 2500 give
                        // the symbol, two spaces, then 2500 as Utils formats thousands.
                        totalForServices.setText(Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(total));
                        totalForServices.setVisibility(View.VISIBLE);
                    } else {
                        totalForServices.setVisibility(View.INVISIBLE);
                    }
                } else {
                    totalForServices.setVisibility(View.INVISIBLE);
                }
            } else {
                totalForServices.setVisibility(View.INVISIBLE);
            }

            // Each handler reads its listener field at tap time, so a listener set after binding
            // still gets taps. It also captures this row's appointment, so a tap reports the item
            // bound here, not the current position.
            clientLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSaloonDayClientClickListener != null) {
                        onSaloonDayClientClickListener.onClientClick(
                                dayAppointment.getClientId(),
                                dayAppointment.getClientFirestoreId(),
                                dayAppointment.getMasterFirestoreId(),
                                dayAppointment.isClientDeleted());
                    }
                }
            });

            // This handler forwards all contact channels at once, leaving the listener to decide
            // which channel to use.
            anyRemindImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSaloonDayAnyRemindClickListener != null) {
                        onSaloonDayAnyRemindClickListener.onAnyRemindClick(
                                dayAppointment.getClientId(),
                                dayAppointment.getNoteTime(),
                                dayAppointment.getMasterFirestoreId(),
                                dayAppointment.getClientPhoneNumber(),
                                dayAppointment.getTelegram(),
                                dayAppointment.getFacebook(),
                                dayAppointment.getInstagram());
                    }
                }
            });

            // The SMS and WhatsApp handlers forward the same phone number and start time and
            // differ only in which listener they call.
            smsRemindImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSaloonDaySMSRemindClickListener != null) {
                        onSaloonDaySMSRemindClickListener.onSMSRemindClick(
                                dayAppointment.getClientPhoneNumber(),
                                dayAppointment.getNoteTime());
                    }
                }
            });

            whatsAppRemindImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSaloonDayWhatsAppRemindClickListener != null) {
                        onSaloonDayWhatsAppRemindClickListener.onWhatsAppRemindClick(
                                dayAppointment.getClientPhoneNumber(),
                                dayAppointment.getNoteTime());
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry in the current list, null entries included, so those still take a row
        // each.
        return dayAppointments.size();
    }

    /**
     * Looks each child view up once when the row is inflated, so binding only reads these fields
     * and doesn't search the view tree.
     */
    class SaloonDayAppointmentViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewTime;
        private TextView textViewClientGroup;
        private TextView textVieClientName;
        private TextView textViewMasterName;
        private TextView textViewTotalForServices;
        private RelativeLayout relativeLayoutClient;
        private RecyclerView recyclerViewSelectedServices;
        private ImageFilterView imageFilterViewAny;
        private ImageFilterView imageFilterViewSMS;
        private ImageFilterView imageFilterViewWhatsApp;
        private ImageFilterView imageFilterViewClientOnline;

        public SaloonDayAppointmentViewHolder(View itemView) {
            super(itemView);

            textViewTime = itemView.findViewById(R.id.textViewTime);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            textVieClientName = itemView.findViewById(R.id.textVieClientName);
            textViewMasterName = itemView.findViewById(R.id.textViewMasterName);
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
