/*
 * Shows a month as a list of day rows, each with its own nested list of notes built from one
 * shared note list. The caller supplies the days, weekend dates, notes and a highlighted position.
 * onBindViewHolder filters and sorts each day's notes, colours the labels and backgrounds, and
 * wires the click handlers. Four modes decide where a click goes: copy schedule, transfer, from
 * waiting list and normal, checked in that order, so a set copy state wins over the other two.
 * Mode setters rebind every row. Handlers read the mode flags at click time but take the day's
 * date and notes from the bind.
 */
package com.sollatix.checkinbeauty.migrated;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Row i shows days.get(i), and both the highlight index currentDate and the positions reported in
 * copy mode refer to these same indices.
 */
public class DayMigratedAdapter extends RecyclerView.Adapter<DayMigratedAdapter.DayMigratedViewHolder> {
    /**
     * Index into days of the highlighted row; the constructor's -1 matches no position, so nothing
     * is highlighted until setCurrentDate runs.
     */
    private int currentDate;
    /**
     * Reference date for the highlight: a row is highlighted only when its day has this year and
     * month and its position equals currentDate.
     */
    private ZonedDateTime currentZonedDateTime;
    /**
     * Set from the parent in onCreateViewHolder and used for colours, drawables and the flexbox
     * manager, so it is null until the first row is created.
     */
    private Context context;
    /**
     * The context given to the constructor, kept apart from the parent's context.
     */
    private Context fragmentContext;
    private List<ZonedDateTime> days;
    /**
     * Notes of all days together; each bind scans this list for the row's date string.
     */
    private List<NoteMigrated> notes;
    private boolean showServiceTime;
    private boolean serviceTimeInsteadLength;
    private boolean copyScheduleState;
    private String copyScheduleDate;
    /**
     * Notes pasted in copy mode; setCopiedNotes appends to it and only setCopyScheduleState
     * empties it, so it grows across pastes in one copy session.
     */
    private List<NoteMigrated> copiedNotes;
    /**
     * Dates in the string form produced by Utils.getDateFromZonedDateTime; a row counts as a
     * weekend when its date string is in this list.
     */
    private List<String> weekends;
    /**
     * Handed to the note adapter together with each day's notes.
     */
    private boolean online;
    private boolean transferNoteState;
    private boolean noteFromWaitingListState;

    private OnDayMigratedClickListener onDayMigratedClickListener;
    private OnAddNoteMigratedClickListener onAddNoteMigratedClickListener;
    private OnDayMigratedCopyScheduleClickListener onDayMigratedCopyScheduleClickListener;
    private OnDayMigratedTransferClickListener onDayMigratedTransferClickListener;
    private OnNoteMigratedTransferClickListener onNoteMigratedTransferClickListener;
    private OnDayNoteMigratedFromWaitingListClickListener onDayNoteMigratedFromWaitingListClickListener;
    private OnNoteNoteMigratedFromWaitingListClickListener onNoteNoteMigratedFromWaitingListClickListener;
    private OnNoteDayMigratedClickListener onNoteDayMigratedClickListener;

    /**
     * Replaced on every bind, so it refers to the adapter of the most recently bound row.
     */
    private NoteMigratedAdapter noteMigratedAdapter;

    /**
     * Looks up the row's views once, so later binds reuse them without searching the layout again.
     */
    class DayMigratedViewHolder extends RecyclerView.ViewHolder {
        private LinearLayoutCompat linearLayoutCompatDay;
        private ConstraintLayout constraintLayoutDay;
        private TextView textViewMonthDay;
        private TextView textViewWeekDay;
        private ImageFilterView imageFilterViewAddNote;
        private RecyclerView recyclerViewNotes;
        public DayMigratedViewHolder(View view) {
            super(view);
            linearLayoutCompatDay = view.findViewById(R.id.linearLayoutCompatDay);
            constraintLayoutDay = view.findViewById(R.id.constraintLayoutDay);
            textViewMonthDay = view.findViewById(R.id.textViewMonthDay);
            textViewWeekDay = view.findViewById(R.id.textViewWeekDay);
            imageFilterViewAddNote = view.findViewById(R.id.imageFilterViewAddNote);
            recyclerViewNotes = view.findViewById(R.id.recyclerViewNotes);
        }
    }

    /**
     * Starts in normal mode with empty lists, so rows can be bound before any setter runs.
     */
    public DayMigratedAdapter(Context context, boolean showServiceTime, boolean serviceTimeInsteadLength) {
        this.currentDate = -1;
        this.fragmentContext = context;
        this.showServiceTime = showServiceTime;
        this.serviceTimeInsteadLength = serviceTimeInsteadLength;
        days = new ArrayList<>();
        notes = new ArrayList<>();
        copiedNotes = new ArrayList<>();
        // Current time in the system default zone, used as the highlight's month until
        // setCurrentDate replaces it.
        currentZonedDateTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of(ZoneId.systemDefault().getId()));
        weekends = new ArrayList<>();
        copyScheduleState = false;
        transferNoteState = false;
        noteFromWaitingListState = false;
        copyScheduleDate = "";
    }
    /**
     * Rebinds just the row at currentDate so it picks up the highlight background; the date
     * argument decides which year and month the index applies to.
     */
    public void setCurrentDate(int currentDate, ZonedDateTime currentZonedDateTime) {
        this.currentDate = currentDate;
        this.currentZonedDateTime = currentZonedDateTime;
        notifyItemChanged(currentDate);
    }
    /**
     * The adapter keeps the given list itself rather than a copy, so later changes the caller
     * makes to it show up on the next bind. The whole list is reported as changed, so rows of a
     * previous list are dropped.
     */
    public void setDays(List<ZonedDateTime> days){
        // Clears the previously held list in place; since that list is the one a caller passed
        // earlier, the caller's list is emptied too.
        this.days.clear();
        this.days = days;
        notifyDataSetChanged();
    }
    /**
     * Kept by reference like days; every row is rebound so weekend backgrounds and the weekend
     * flag given to onDayClick match the new list.
     */
    public void setWeekends(List<String> weekends) {
        this.weekends = weekends;
        notifyDataSetChanged();
    }
    /**
     * Stores the list without notifying, so rows show it only on their next bind, for example the
     * full refresh from setDays or a mode setter.
     */
    public void setNotes(List<NoteMigrated> notes, boolean online) {
        this.notes = notes;
        this.online = online;
    }
    /**
     * Entering or leaving copy mode drops any pasted notes and rebinds all rows, so alpha and
     * click routing match the new state; copyScheduleDate names the source day.
     */
    public void setCopyScheduleState(boolean copyScheduleState, String copyScheduleDate){
        this.copyScheduleState = copyScheduleState;
        this.copyScheduleDate = copyScheduleDate;
        // Clearing before the rebind means no row shows pasted notes from an earlier copy session.
        copiedNotes.clear();
        notifyDataSetChanged();
    }
    /**
     * Appends instead of replacing, then rebinds one row; a bind shows only copied notes whose
     * getD() equals that row's date, so notes for other days appear when those rows rebind.
     */
    public void setCopiedNotes(List<NoteMigrated> notes, int position){
        this.copiedNotes.addAll(notes);
        notifyItemChanged(position);
    }
    public void setNoteFromWaitingListState (boolean state) {
        this.noteFromWaitingListState = state;
        notifyDataSetChanged();
    }
    /**
     * Mode flags are independent of each other; when several are true, the click handlers still go
     * copy, then transfer, then waiting list.
     */
    public void setTransferNoteState(boolean state) {
        this.transferNoteState = state;
        notifyDataSetChanged();
    }
    public interface OnDayMigratedClickListener {
       /**
        * weekend is true when the day's date string was in weekends when the row was bound.
        */
       void onDayClick(ZonedDateTime zonedDateTime, boolean weekend);
    }
    public void setOnDayMigratedClickListener(OnDayMigratedClickListener onDayMigratedClickListener) {
        this.onDayMigratedClickListener = onDayMigratedClickListener;
    }
    public interface OnAddNoteMigratedClickListener {
        void addNote(ZonedDateTime zonedDateTime);
    }
    public void setOnAddNoteMigratedClickListener(OnAddNoteMigratedClickListener onAddNoteMigratedClickListener) {
        this.onAddNoteMigratedClickListener = onAddNoteMigratedClickListener;
    }
    public interface OnDayMigratedCopyScheduleClickListener {
        /**
         * Receives the target day's date string, its timestamp from Utils and the row's adapter
         * position at click time, the same kind of position setCopiedNotes takes.
         */
        void onDayCopyClick(String noteDate, long noteTimestamp, int position);
    }
    public void setOnDayMigratedCopyScheduleClickListener(OnDayMigratedCopyScheduleClickListener onDayMigratedCopyScheduleClickListener){
        this.onDayMigratedCopyScheduleClickListener = onDayMigratedCopyScheduleClickListener;
    }
    public interface OnDayNoteMigratedFromWaitingListClickListener {
        void onDayNoteFromWaitingListClick(ZonedDateTime zonedDateTime);
    }
    public void setOnDayNoteMigratedFromWaitingListClickListener (OnDayNoteMigratedFromWaitingListClickListener onDayNoteMigratedFromWaitingListClickListener) {
        this.onDayNoteMigratedFromWaitingListClickListener = onDayNoteMigratedFromWaitingListClickListener;
    }
    public interface OnNoteNoteMigratedFromWaitingListClickListener {
        void onNoteNoteFromWaitingListClick(int noteId, long noteTimestamp, String noteTime, ZonedDateTime zonedDateTime);
    }
    public void setOnNoteNoteMigratedFromWaitingListClickListener (OnNoteNoteMigratedFromWaitingListClickListener onNoteNoteMigratedFromWaitingListClickListener){
        this.onNoteNoteMigratedFromWaitingListClickListener = onNoteNoteMigratedFromWaitingListClickListener;
    }
    public interface OnNoteDayMigratedClickListener{
        void onNoteClick(int noteId, int clientId, String masterFirestoreId, boolean online, ZonedDateTime zonedDateTime);
    }
    public void setOnNoteDayMigratedClickListener (OnNoteDayMigratedClickListener onNoteDayMigratedClickListener) {
        this.onNoteDayMigratedClickListener = onNoteDayMigratedClickListener;
    }
    public interface OnDayMigratedTransferClickListener{
        void onDayTransferClick(ZonedDateTime zonedDateTime);
    }
    public void setOnDayMigratedTransferClickListener (OnDayMigratedTransferClickListener onDayMigratedTransferClickListener) {
        this.onDayMigratedTransferClickListener = onDayMigratedTransferClickListener;
    }
    public interface OnNoteMigratedTransferClickListener {
        /**
         * noteDate and noteTime are the strings the note adapter reports for the clicked note.
         */
        void onNoteTransferClick(int noteId, long noteTimestamp, String noteTime, String noteDate);
    }
    public void setOnNoteMigratedTransferClickListener (OnNoteMigratedTransferClickListener onNoteMigratedTransferClickListener){
        this.onNoteMigratedTransferClickListener = onNoteMigratedTransferClickListener;
    }
    @NonNull
    @Override
    public DayMigratedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stores the parent's context for use while binding.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_day, parent, false);
        return new DayMigratedViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull DayMigratedViewHolder holder, int position) {
        LinearLayoutCompat linearLayoutCompatDay = holder.linearLayoutCompatDay;
        TextView textViewMonthDay = holder.textViewMonthDay;
        TextView textViewWeekDay = holder.textViewWeekDay;
        ImageFilterView imageFilterViewAddNote = holder.imageFilterViewAddNote;
        ConstraintLayout constraintLayoutDay = holder.constraintLayoutDay;
        RecyclerView recyclerViewNotes = holder.recyclerViewNotes;
        recyclerViewNotes.setLayoutManager(new LinearLayoutManager(fragmentContext, RecyclerView.HORIZONTAL, false));
        // Row direction with start alignment lets note chips wrap onto new lines; this manager
        // replaces the linear one set just above.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerViewNotes.setLayoutManager(flexboxLayoutManager);
        // Leaves scrolling to the outer day list.
        recyclerViewNotes.setNestedScrollingEnabled(false);
        // A fresh note adapter on each bind means a recycled row never keeps notes from the day it
        // showed before.
        noteMigratedAdapter = new NoteMigratedAdapter(showServiceTime, serviceTimeInsteadLength);
        recyclerViewNotes.setAdapter(noteMigratedAdapter);
        ZonedDateTime zonedDateTime = days.get(position);
        // Null entries in days are allowed: such a row gets only the fresh, empty notes adapter
        // from this bind.
        if(zonedDateTime != null) {
            // java.time numbers days from 1 for Monday to 7 for Sunday, so 6 and 7 select the
            // Saturday and Sunday colours and 1 to 5 use the default.
            int dayWeekNumber = zonedDateTime.getDayOfWeek().getValue();
            String dayWeekName = Utils.getDayOfWeek(zonedDateTime.getDayOfWeek().getValue(), context);
            // The label is position + 1, not the date's day of month, so days must list the
            // month's days in order from the first: position 0 shows 1 and position 14 shows 15.
            textViewMonthDay.setText(String.valueOf(position + 1));
            textViewWeekDay.setText(dayWeekName.toUpperCase());
            switch (dayWeekNumber) {
                case 7:
                    textViewMonthDay.setTextColor(ContextCompat.getColor(context, R.color.day_sunday));
                    textViewWeekDay.setTextColor(ContextCompat.getColor(context, R.color.day_sunday));
                    break;
                case 6:
                    textViewMonthDay.setTextColor(ContextCompat.getColor(context, R.color.day_saturday));
                    textViewWeekDay.setTextColor(ContextCompat.getColor(context, R.color.day_saturday));
                    break;
                default:
                    textViewMonthDay.setTextColor(ContextCompat.getColor(context, R.color.day_work));
                    textViewWeekDay.setTextColor(ContextCompat.getColor(context, R.color.day_work));
                    break;
            }
            // currentDate is only an index, so the year and month check keeps a list from another
            // month from being marked. Example: currentDate 9 with a March reference highlights
            // row 9 only while the bound days fall in March of that year.
            if(currentZonedDateTime.getYear() == zonedDateTime.getYear() && currentZonedDateTime.getMonth() == zonedDateTime.getMonth()){
                if(currentDate == position) {
                    constraintLayoutDay.setBackground(ContextCompat.getDrawable(context,
                            R.drawable.background_current_date));
                } else{
                    constraintLayoutDay.setBackground(ContextCompat.getDrawable(context,
                            android.R.color.transparent));
                }
            } else{
                constraintLayoutDay.setBackground(ContextCompat.getDrawable(context, android.R.color.transparent));
            }
            // The same string form is used for the weekends lookup, for matching notes' getD() and
            // for the copy source date.
            String date = Utils.getDateFromZonedDateTime(zonedDateTime);
            // Final so the day click handler below can capture it.
            final boolean finalWeekend;
            if(weekends.contains(date)){
                linearLayoutCompatDay.setBackground(ContextCompat.getDrawable(context, R.drawable.background_weekday));
                finalWeekend = true;
            } else{
                linearLayoutCompatDay.setBackground(ContextCompat.getDrawable(context, android.R.color.transparent));
                finalWeekend = false;
            }
            final List<NoteMigrated> dayNotes = new ArrayList<>();
            final List<NoteMigrated> copiedDayNotes = new ArrayList<>();
            // Linear scan of every note for each row, matching getD() against the row's date
            // string.
            for (int i = 0; i < notes.size(); i++){
                if(notes.get(i).getD().equals(Utils.getDateFromZonedDateTime(days.get(position)))){
                    dayNotes.add(notes.get(i));
                }
            }
            // Notes are ordered by getC() ignoring case, so "a" comes before "B"; with no notes,
            // the new adapter is left without a list.
            if(dayNotes.size() > 0) {
                dayNotes.sort(new Comparator<NoteMigrated>() {
                    @Override
                    public int compare(NoteMigrated noteMigrated, NoteMigrated t1) {
                        return noteMigrated.getC().compareToIgnoreCase(t1.getC());
                    }
                });
                noteMigratedAdapter.setNotes(dayNotes, online);
            }
            // In copy mode the row's alpha marks where a paste can go; outside it every row is
            // fully opaque.
            if(copyScheduleState){
                // The source day stays fully opaque even though it has notes.
                if(Utils.getDateFromZonedDateTime(zonedDateTime).equals(copyScheduleDate)){
                    linearLayoutCompatDay.setAlpha(1f);
                } else {
                    // Pasted notes are filtered by date just like the day's own notes, so one
                    // shared copiedNotes list serves all rows.
                    if(copiedNotes.size() > 0) {
                        for (int i = 0; i < copiedNotes.size(); i++) {
                            if (Utils.getDateFromZonedDateTime(zonedDateTime).equals(copiedNotes.get(i).getD())) {
                                copiedDayNotes.add(copiedNotes.get(i));
                            }
                        }
                    }
                    if(copiedDayNotes.size() > 0){
                        copiedDayNotes.sort(new Comparator<NoteMigrated>() {
                            @Override
                            public int compare(NoteMigrated noteMigrated, NoteMigrated t1) {
                                return noteMigrated.getC().compareToIgnoreCase(t1.getC());
                            }
                        });
                        noteMigratedAdapter.setCopiedNotes(copiedDayNotes);
                    }
                    // Any other day that already holds notes, its own or pasted, is dimmed to 0.2,
                    // while empty days stay opaque as the places still open for pasting.
                    if(dayNotes.size() > 0 || copiedDayNotes.size() > 0){
                        linearLayoutCompatDay.setAlpha(0.2f);
                    } else {
                        linearLayoutCompatDay.setAlpha(1f);
                    }
                }
            } else {
                linearLayoutCompatDay.setAlpha(1f);
            }
            // The day area routes clicks by mode; the flags are read when clicked, but dayNotes,
            // zonedDateTime and finalWeekend are the values from this bind.
            holder.constraintLayoutDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(copyScheduleState) {
                        // A paste target must have had no notes of its own at bind time, so the
                        // source day and any day with notes ignore the click. Pasted notes sit in
                        // copiedNotes, not dayNotes, so a day that has only received copies still
                        // accepts another paste.
                        if (onDayMigratedCopyScheduleClickListener != null && dayNotes.size() == 0) {
                            // getAbsoluteAdapterPosition is read at click time, so it gives the
                            // row's current place even if items moved after binding.
                            onDayMigratedCopyScheduleClickListener.onDayCopyClick(
                                    Utils.getDateFromZonedDateTime(zonedDateTime),
                                    Utils.getTimestampFromZonedDateTime(zonedDateTime),
                                    holder.getAbsoluteAdapterPosition()
                            );
                        }
                    } else if(transferNoteState) {
                        // In transfer mode any day, with or without notes, can be picked as the
                        // destination.
                        if (onDayMigratedTransferClickListener != null) {
                          onDayMigratedTransferClickListener.onDayTransferClick(zonedDateTime);
                        }
                    } else if(noteFromWaitingListState) {
                        if (onDayNoteMigratedFromWaitingListClickListener != null) {
                            onDayNoteMigratedFromWaitingListClickListener.onDayNoteFromWaitingListClick(zonedDateTime);
                        }
                    } else {
                        if(onDayMigratedClickListener != null) {
                            onDayMigratedClickListener.onDayClick(zonedDateTime, finalWeekend);
                        }
                    }
                }
            });
            // Note clicks do nothing in copy mode. In transfer and waiting-list modes only notes
            // with clientId 0 and personalEvent 0 are passed on. In normal mode every note is.
            noteMigratedAdapter.setOnNoteMigratedClickListener(new NoteMigratedAdapter.OnNoteMigratedClickListener() {
                @Override
                public void onNoteMigratedClick(int noteId, int clientId, int personalEvent, String time, String date, long timestamp, boolean online, String masterFirestoreId) {
                    if(!copyScheduleState) {
                        if(transferNoteState){
                            if(clientId == 0 && personalEvent == 0){
                                if(onNoteMigratedTransferClickListener != null){
                                    onNoteMigratedTransferClickListener.onNoteTransferClick(
                                            noteId, timestamp, time, date
                                    );
                                }
                            }
                        } else if(noteFromWaitingListState) {
                            if(clientId == 0 && personalEvent == 0){
                                if(onNoteNoteMigratedFromWaitingListClickListener != null){
                                    // zonedDateTime is the day this row was bound to.
                                    onNoteNoteMigratedFromWaitingListClickListener.onNoteNoteFromWaitingListClick(
                                            noteId, timestamp, time, zonedDateTime
                                    );
                                }
                            }
                        } else {
                            if (onNoteDayMigratedClickListener != null) {
                                // The online passed here is the parameter from the note adapter,
                                // which shadows this adapter's field of the same name.
                                onNoteDayMigratedClickListener.onNoteClick(noteId, clientId, masterFirestoreId, online, zonedDateTime);
                            }
                        }
                    }
                }
            });
            // Follows the same mode routing as the day area, but its normal-mode action is addNote
            // instead of onDayClick.
            imageFilterViewAddNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(copyScheduleState) {
                        if (onDayMigratedCopyScheduleClickListener != null && dayNotes.size() == 0) {
                            onDayMigratedCopyScheduleClickListener.onDayCopyClick(
                                    Utils.getDateFromZonedDateTime(zonedDateTime),
                                    Utils.getTimestampFromZonedDateTime(zonedDateTime),
                                    holder.getAbsoluteAdapterPosition()
                            );
                        }
                    } else if(transferNoteState) {
                        if (onDayMigratedTransferClickListener != null) {
                            onDayMigratedTransferClickListener.onDayTransferClick(zonedDateTime);
                        }
                    } else if(noteFromWaitingListState) {
                        if (onDayNoteMigratedFromWaitingListClickListener != null) {
                            onDayNoteMigratedFromWaitingListClickListener.onDayNoteFromWaitingListClick(zonedDateTime);
                        }
                    } else {
                        if(onAddNoteMigratedClickListener != null) {
                            onAddNoteMigratedClickListener.addNote(zonedDateTime);
                        }
                    }

                }
            });
            // Same routing as the add button, so in normal mode the whole strip acts as a place to
            // add a note.
            linearLayoutCompatDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(copyScheduleState) {
                        if (onDayMigratedCopyScheduleClickListener != null && dayNotes.size() == 0) {
                            onDayMigratedCopyScheduleClickListener.onDayCopyClick(
                                    Utils.getDateFromZonedDateTime(zonedDateTime),
                                    Utils.getTimestampFromZonedDateTime(zonedDateTime),
                                    holder.getAbsoluteAdapterPosition()
                            );
                        }
                    } else if(transferNoteState) {
                        if (onDayMigratedTransferClickListener != null) {
                            onDayMigratedTransferClickListener.onDayTransferClick(zonedDateTime);
                        }
                    } else if(noteFromWaitingListState) {
                        if (onDayNoteMigratedFromWaitingListClickListener != null) {
                            onDayNoteMigratedFromWaitingListClickListener.onDayNoteFromWaitingListClick(zonedDateTime);
                        }
                    } else {
                        if(onAddNoteMigratedClickListener != null) {
                            onAddNoteMigratedClickListener.addNote(zonedDateTime);
                        }
                    }
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        // One row per entry in days, null entries included.
        return days.size();
    }
}
