/*
 * Shows the waiting list as RecyclerView rows with the client's name, group badge, optional
 * comment and an online marker. Each row has three taps: on the row, on the note-to-schedule icon
 * and on the remove icon. Each tap goes to its own optional listener along with the ids it needs.
 * setWaitingList swaps in the whole list and redraws all rows. Binding uses the Context captured
 * in onCreateViewHolder, which RecyclerView calls before binding any holder.
 */
package com.sollatix.checkinbeauty.screens.schedule.waitingList;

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
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.WaitingClient;

import java.util.ArrayList;
import java.util.List;

public class WaitingListAdapter extends RecyclerView.Adapter<WaitingListAdapter.WaitingListViewHolder> {

    /**
     * Set in onCreateViewHolder; the Utils calls and ContextCompat lookups during binding need it.
     */
    private Context context;
    private List<WaitingClient> waitingList = new ArrayList<>();
    /**
     * Each listener may stay null; every click handler checks before calling, so a tap with no
     * listener set does nothing.
     */
    private OnWaitingClientClickListener onWaitingClientClickListener;
    private OnWaitingClientNoteToScheduleClickListener onWaitingClientNoteToScheduleClickListener;
    private OnWaitingClientRemoveClickListener onWaitingClientRemoveClickListener;

    /**
     * Holds the given list directly and redraws every row with notifyDataSetChanged, since no
     * finer change information is passed in.
     */
    public void setWaitingList (List<WaitingClient> waitingList) {
        this.waitingList = waitingList;
        notifyDataSetChanged();
    }
    public void setOnWaitingClientClickListener (OnWaitingClientClickListener listener) {
        this.onWaitingClientClickListener = listener;
    }
    public void setOnWaitingClientNoteToScheduleClickListener (OnWaitingClientNoteToScheduleClickListener listener) {
        this.onWaitingClientNoteToScheduleClickListener = listener;
    }
    public void setOnWaitingClientRemoveClickListener (OnWaitingClientRemoveClickListener listener) {
        this.onWaitingClientRemoveClickListener = listener;
    }

    @NonNull
    @Override
    public WaitingListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_waiting_list, parent, false);
        return new WaitingListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WaitingListViewHolder holder, int position) {
        RelativeLayout relativeLayoutClient = holder.relativeLayoutClient;
        ImageFilterView imageFilterViewNoteToSchedule = holder.imageFilterViewNoteToSchedule;
        ImageFilterView imageFilterViewRemoveClient = holder.imageFilterViewRemoveClient;
        ImageFilterView imageFilterViewClientOnline = holder.imageFilterViewClientOnline;
        TextView textViewClientGroup = holder.textViewClientGroup;
        TextView textViewClientName = holder.textViewClientName;
        TextView textViewComment = holder.textViewComment;

        // A null entry skips all binding, so the row keeps the views and listeners it had from an
        // earlier bind.
        WaitingClient waitingClient = waitingList.get(position);

        if (waitingClient != null) {
            //Set data
            textViewClientName.setText(waitingClient.getClientName());
            // Utils turns the stored group name and colour into a label and a background drawable
            // resource id; both calls need the Context.
            textViewClientGroup.setText(Utils.getClientGroupName(waitingClient.getGroupName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(waitingClient.getGroupColor())));

            // An empty comment hides the view with GONE, so no blank line is left in the row.
            if (waitingClient.getComment().length() > 0) {
                textViewComment.setText(waitingClient.getComment());
                textViewComment.setVisibility(View.VISIBLE);
            } else {
                textViewComment.setVisibility(View.GONE);
            }

            // The online marker shows only when the client has a non-empty Firestore id. That id,
            // empty or not, is passed unchanged to the row and note listeners.
            if (waitingClient.getClientFirestoreId().length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            } else {
                imageFilterViewClientOnline.setVisibility(View.GONE);
            }

            //Listeners
            relativeLayoutClient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Listeners are set again at every bind, so a recycled row reports the client
                    // bound to it now, not the one it showed before.
                    if (onWaitingClientClickListener != null) {
                        onWaitingClientClickListener.onWaitingClientClick(waitingClient.getClientId(), waitingClient.getClientFirestoreId());
                    }
                }
            });


            // Hands over the waiting entry id, then the client id, Firestore id, comment and name,
            // in the order the interface declares.
            imageFilterViewNoteToSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onWaitingClientNoteToScheduleClickListener != null) {
                        onWaitingClientNoteToScheduleClickListener.onWaitingClientNoteToScheduleClick(
                                waitingClient.getId(),
                                waitingClient.getClientId(),
                                waitingClient.getClientFirestoreId(),
                                waitingClient.getComment(),
                                waitingClient.getClientName()
                        );
                    }
                }
            });

            // Only the waiting entry id is sent. The adapter does not change its own list, so the
            // row stays until a new list is set.
            imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onWaitingClientRemoveClickListener != null) {
                        onWaitingClientRemoveClickListener.onWaitingClientRemoveClick(waitingClient.getId());
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return waitingList.size();
    }


    /**
     * Finds the seven row views once per holder so binding can reuse them.
     */
    class WaitingListViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayoutClient;
        private ImageFilterView imageFilterViewNoteToSchedule;
        private ImageFilterView imageFilterViewRemoveClient;
        private ImageFilterView imageFilterViewClientOnline;
        private TextView textViewClientGroup;
        private TextView textViewClientName;
        private TextView textViewComment;

        public WaitingListViewHolder(@NonNull View itemView) {
            super(itemView);

            relativeLayoutClient = itemView.findViewById(R.id.relativeLayoutClient);
            imageFilterViewNoteToSchedule = itemView.findViewById(R.id.imageFilterViewNoteToSchedule);
            imageFilterViewRemoveClient = itemView.findViewById(R.id.imageFilterViewRemoveClient);
            imageFilterViewClientOnline = itemView.findViewById(R.id.imageFilterViewClientOnline);
            textViewClientGroup = itemView.findViewById(R.id.textViewClientGroup);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewComment = itemView.findViewById(R.id.textViewComment);
        }
    }

    //========================================LISTENERS============================================
    //Waiting client clicks
    public interface OnWaitingClientClickListener {
        /**
         * Gets the numeric client id and the Firestore id, which may be an empty string.
         */
        void onWaitingClientClick(int clientID, String clientFirestoreID);
    }

    //Waiting client remove clicks
    public interface OnWaitingClientRemoveClickListener {
        /**
         * The id is the waiting entry's own id, not the client id.
         */
        void onWaitingClientRemoveClick(int id);
    }

    //Waiting client write a note clicks
    public interface OnWaitingClientNoteToScheduleClickListener {
        /**
         * The id is the waiting entry's id, while clientID and clientFirestoreID identify the
         * client as in the row click.
         */
        void onWaitingClientNoteToScheduleClick(int id, int clientID, String clientFirestoreID, String comment, String clientName);
    }
}
