/*
 * Shows a list of NoteMigrated rows in a RecyclerView, choosing one of 23 layouts for each row.
 * getItemViewType turns a note's getK and getE values (and getL, when getK is outside 1 to 10)
 * into a view type number. onCreateViewHolder inflates the layout for that number.
 * onBindViewHolder then fills the time text, an optional second time text and a state icon, and
 * wires the row click to OnNoteMigratedClickListener. The note list, the online flag and the two
 * service-time flags are shared by every row, and the list starts empty until setNotes or
 * setCopiedNotes runs.
 */
package com.sollatix.checkinbeauty.migrated;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;

import java.util.ArrayList;
import java.util.List;

/**
 * The view type from getItemViewType is the key that onCreateViewHolder uses to pick a layout, so
 * both methods must agree on every constant. RecyclerView keeps a recycled pool per view type, so
 * a holder inflated for one color is reused only for rows of that same type.
 */
@SuppressWarnings("unused")
public class NoteMigratedAdapter extends RecyclerView.Adapter<NoteMigratedAdapter.NoteMigratedViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before any setter runs. setNotes stores
     * the caller's list object itself, not a copy, so later changes to it appear only after a
     * notify call.
     */
    private List<NoteMigrated> notes = new ArrayList<>();
    /**
     * Read at bind time; when false, every row hides the state icon whatever the note holds.
     */
    private boolean online = false;

    /**
     * View type ids are handed from getItemViewType to onCreateViewHolder and must stay distinct;
     * any value not listed there gets the empty layout.
     */
    private static final int NOTE_VIEW_TYPE_EMPTY = 0;
    private static final int NOTE_VIEW_TYPE_CLIENT = 1;
    private static final int NOTE_VIEW_TYPE_COMPLETED = 2;

    /**
     * The colored types 3 to 12 are not numbered in the order of the getK values that select them;
     * for example, getK 1 maps to PURPLE (10) and getK 8 to BURGUNDY (3).
     */
    private static final int NOTE_VIEW_TYPE_PERSONAL_BURGUNDY = 3;
    private static final int NOTE_VIEW_TYPE_PERSONAL_CORAL = 4;
    private static final int NOTE_VIEW_TYPE_PERSONAL_ORANGE = 5;
    private static final int NOTE_VIEW_TYPE_PERSONAL_GOLD = 6;
    private static final int NOTE_VIEW_TYPE_PERSONAL_OLIVE = 7;
    private static final int NOTE_VIEW_TYPE_PERSONAL_OCEAN = 8;
    private static final int NOTE_VIEW_TYPE_PERSONAL_TIFFANY = 9;
    private static final int NOTE_VIEW_TYPE_PERSONAL_PURPLE = 10;
    private static final int NOTE_VIEW_TYPE_PERSONAL_ROSE = 11;
    private static final int NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE = 12;

    /**
     * Each client variant is its personal color's number plus 10, e.g. BURGUNDY 3 and
     * BURGUNDY_CLIENT 13; getItemViewType picks the client variant when getE is not 0.
     */
    private static final int NOTE_VIEW_TYPE_PERSONAL_BURGUNDY_CLIENT = 13;
    private static final int NOTE_VIEW_TYPE_PERSONAL_CORAL_CLIENT = 14;
    private static final int NOTE_VIEW_TYPE_PERSONAL_ORANGE_CLIENT = 15;
    private static final int NOTE_VIEW_TYPE_PERSONAL_GOLD_CLIENT = 16;
    private static final int NOTE_VIEW_TYPE_PERSONAL_OLIVE_CLIENT = 17;
    private static final int NOTE_VIEW_TYPE_PERSONAL_OCEAN_CLIENT = 18;
    private static final int NOTE_VIEW_TYPE_PERSONAL_TIFFANY_CLIENT = 19;
    private static final int NOTE_VIEW_TYPE_PERSONAL_PURPLE_CLIENT = 20;
    private static final int NOTE_VIEW_TYPE_PERSONAL_ROSE_CLIENT = 21;
    private static final int NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE_CLIENT = 22;

    /**
     * Fixed at construction; when false, onBindViewHolder never touches textViewServiceTime, so
     * that view keeps the visibility its layout gives it.
     */
    private boolean showServiceTime = false;
    /**
     * When true, the second text shows the clock time reached by adding getI to getC; when false,
     * it shows getI as stored.
     */
    private boolean serviceTimeInsteadLength = true;

    /**
     * Taken from the parent each time a holder is created and used only to obtain a
     * LayoutInflater.
     */
    private Context context;

    /**
     * May stay null, in which case row clicks do nothing.
     */
    private OnNoteMigratedClickListener onNoteMigratedClickListener;

    public NoteMigratedAdapter(boolean showServiceTime, boolean serviceTimeInsteadLength) {
        this.showServiceTime = showServiceTime;
        this.serviceTimeInsteadLength = serviceTimeInsteadLength;
    }

    /**
     * Replaces the whole list and reports it as changed. The online flag applies to all rows bound
     * afterwards.
     */
    public void setNotes(List<NoteMigrated> notes, boolean online) {
        this.notes = notes;
        this.online = online;
        // notifyDataSetChanged rebinds every visible row, which is how a changed online flag
        // reaches rows already on screen.
        notifyDataSetChanged();
    }

    public void setCopiedNotes(List<NoteMigrated> notes) {
        // Empties the list object held before the swap; after setNotes, that object is the
        // caller's own list, so the caller sees it emptied.
        this.notes.clear();
        this.notes = notes;
        // The online flag is left as the last setNotes call set it.
        notifyDataSetChanged();
    }

    public void setOnNoteMigratedClickListener(OnNoteMigratedClickListener onNoteMigratedClickListener) {
        this.onNoteMigratedClickListener = onNoteMigratedClickListener;
    }

    @NonNull
    @Override
    public NoteMigratedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;

        /// Personal Notes
        if (viewType == NOTE_VIEW_TYPE_PERSONAL_BURGUNDY) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_burgundy, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_CORAL) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_coral, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_ORANGE) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_orange, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_GOLD) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_gold, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_OLIVE) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_olive, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_OCEAN) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_ocean, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_TIFFANY) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_tiffany, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_PURPLE) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_purple, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_ROSE) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_rose, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_chocolate, parent, false);

        /// Client Notes
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_BURGUNDY_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_burgundy_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_CORAL_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_coral_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_ORANGE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_orange_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_GOLD_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_gold_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_OLIVE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_olive_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_OCEAN_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_ocean_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_TIFFANY_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_tiffany_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_PURPLE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_purple_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_ROSE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_rose_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_personal_chocolate_client, parent, false);

        /// Empty Note
        } else if (viewType == NOTE_VIEW_TYPE_EMPTY) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_empty, parent, false);

        /// General Notes
        } else if (viewType == NOTE_VIEW_TYPE_CLIENT) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_client, parent, false);
        } else if (viewType == NOTE_VIEW_TYPE_COMPLETED) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_completed, parent, false);
        } else {
            // Any type outside 0 to 22 falls back to the empty layout, so a new type returned by
            // getItemViewType without a branch here still renders with that layout.
            view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_empty, parent, false);
        }
        // onBindViewHolder uses the four looked-up views without null checks, so every layout
        // above must contain all four ids.
        return new NoteMigratedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final NoteMigratedViewHolder holder, int position) {
        ConstraintLayout constraintLayoutNote = holder.constraintLayoutNote;
        TextView textViewTime = holder.textViewTime;
        final TextView textViewServiceTime = holder.textViewServiceTime;
        ImageFilterView imageFilterViewState = holder.imageFilterViewState;

        // A null entry skips all binding, so a recycled holder keeps the text, visibility and
        // click listener of the row it showed before.
        final NoteMigrated note = notes.get(position);
        if (note != null) {
            // getC is shown as is and, in the summing mode, is also parsed as HH:MM at the fixed
            // offsets 0-2 and 3-5.
            textViewTime.setText(note.getC());

            if (showServiceTime) {
                // An empty getI or "00:00" hides the second text. Any other value, when
                // serviceTimeInsteadLength is true, needs digits at offsets 0-2 and 3-5 or
                // substring and parseInt throw.
                if (note.getI().length() > 0 && !note.getI().equals("00:00")) {
                    textViewServiceTime.setVisibility(View.VISIBLE);
                    if (serviceTimeInsteadLength) {
                        // Both values become minutes since midnight: "01:15" gives 1*60+15 = 75,
                        // and "10:30" gives 630.
                        int endHours = Integer.parseInt(note.getI().substring(0, 2)) * 60 + Integer.parseInt(note.getI().substring(3, 5));
                        int startHours = Integer.parseInt(note.getC().substring(0, 2)) * 60 + Integer.parseInt(note.getC().substring(3, 5));

                        // Example: getC "10:30" (630) plus getI "01:15" (75) gives 705, which is
                        // shown as "11:45".
                        int serviceTime = endHours + startHours;
                        // Sums past the end of the day are capped at 1439 minutes rather than
                        // wrapped: "20:00" plus "05:00" is 1500, so it shows "23:59".
                        if (serviceTime > 1439) {
                            serviceTime = 1439;
                        }

                        int serviceHour = serviceTime / 60;
                        int serviceMinute = serviceTime % 60;

                        // %02d pads both parts to two digits, so 9 hours 5 minutes becomes
                        // "09:05".
                        String serviceText = String.format("%02d", serviceHour) + ":" + String.format("%02d", serviceMinute);
                        textViewServiceTime.setText(serviceText);
                    } else {
                        textViewServiceTime.setText(note.getI());
                    }
                } else {
                    textViewServiceTime.setVisibility(View.GONE);
                }
            }

            // The icon shows only when both the adapter-wide online flag and note.isH() are true;
            // either one false hides it.
            if (online) {
                if (note.isH()) {
                    imageFilterViewState.setVisibility(View.VISIBLE);
                } else {
                    imageFilterViewState.setVisibility(View.GONE);
                }
            } else {
                imageFilterViewState.setVisibility(View.GONE);
            }

            // A fresh listener is set on every bind and replaces the one from the holder's
            // previous row. It captures this row's note object, not its position.
            constraintLayoutNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at click time, so a listener set after the row was bound still
                    // receives the click; the eight getters also run at click time, so they
                    // reflect the note's state then.
                    if (onNoteMigratedClickListener != null) {
                        // Arguments follow the interface order: A as noteId, E as clientId, K as
                        // personalEvent, C as time, D as date, B as timestamp, H as online, G as
                        // masterFirestoreId.
                        onNoteMigratedClickListener.onNoteMigratedClick(
                                note.getA(),
                                note.getE(),
                                note.getK(),
                                note.getC(),
                                note.getD(),
                                note.getB(),
                                note.isH(),
                                note.getG()
                        );
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the list given to the last setter; a null list passed to a setter would make this
        // throw.
        return notes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // getK values 1 to 10 each pick a color; within each, getE == 0 gives the personal layout
        // and any other getE gives the client layout. Example: getK 3 with getE 5 returns
        // OCEAN_CLIENT (18), which onCreateViewHolder inflates as
        // recycler_item_note_personal_ocean_client.
        NoteMigrated note = notes.get(position);
        switch (note.getK()) {
            case 1:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_PURPLE;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_PURPLE_CLIENT;
            case 2:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_TIFFANY;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_TIFFANY_CLIENT;
            case 3:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_OCEAN;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_OCEAN_CLIENT;
            case 4:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_OLIVE;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_OLIVE_CLIENT;
            case 5:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_GOLD;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_GOLD_CLIENT;
            case 6:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_ORANGE;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_ORANGE_CLIENT;
            case 7:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_CHOCOLATE_CLIENT;
            case 8:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_BURGUNDY;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_BURGUNDY_CLIENT;
            case 9:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_CORAL;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_CORAL_CLIENT;
            case 10:
                if (note.getE() == 0)
                    return NOTE_VIEW_TYPE_PERSONAL_ROSE;
                else
                    return NOTE_VIEW_TYPE_PERSONAL_ROSE_CLIENT;
        }

        // Reached for any other getK, including 0 and values above 10. getE == 0 gives EMPTY;
        // otherwise getL above 0 gives COMPLETED, and 0 or below gives CLIENT.
        if (note.getE() == 0)
            return NOTE_VIEW_TYPE_EMPTY;
        else if (note.getL() > 0) {
            return NOTE_VIEW_TYPE_COMPLETED;
        } else {
            return NOTE_VIEW_TYPE_CLIENT;
        }
    }

    /**
     * Looks up the four child views once per inflated layout so binding does no view lookups;
     * every layout variant is read through the same four ids.
     */
    class NoteMigratedViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewTime;
        private TextView textViewServiceTime;
        private ImageFilterView imageFilterViewState;
        private ConstraintLayout constraintLayoutNote;

        public NoteMigratedViewHolder(View itemView) {
            super(itemView);
            constraintLayoutNote = itemView.findViewById(R.id.constraintLayoutNote);
            textViewTime = itemView.findViewById(R.id.textViewTime);
            textViewServiceTime = itemView.findViewById(R.id.textViewServiceTime);
            imageFilterViewState = itemView.findViewById(R.id.imageFilterViewState);
        }
    }

    /**
     * One implementation serves every row type; it receives the eight values in the order listed
     * in onBindViewHolder.
     */
    public interface OnNoteMigratedClickListener {
        /**
         * timestamp is a long, while the ids and personalEvent are ints.
         */
        void onNoteMigratedClick(int noteId, int clientId, int personalEvent, String time, String date, long timestamp, boolean online, String masterFirestoreId);
    }
}
