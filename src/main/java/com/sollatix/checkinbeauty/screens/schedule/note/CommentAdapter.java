/*
 * Shows a list of Comment entries in a RecyclerView, one recycler_item_comment row per entry, with
 * its date and text. The adapter keeps the caller's list and reads it on every count and bind, so
 * the rows follow that list as it stands when the RecyclerView asks.
 */
package com.sollatix.checkinbeauty.screens.schedule.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.Comment;

import java.util.List;

/**
 * Read-only list of a client's earlier note comments, each with its note's date.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly on each
     * call.
     */
    private final List<Comment> comments;

    /**
     * Uses the given list as is.
     */
    public CommentAdapter(List<Comment> comments) {
        this.comments = comments;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row gets its layout parameters from it.
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        // A null entry still takes a row, but its two texts are not set.
        if (comment != null) {
            holder.textViewDate.setText(comment.getDate());
            holder.textViewComment.setText(comment.getComment());
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Caches the row's two text views, so binding does not search the view tree each time.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewDate;
        private final TextView textViewComment;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            textViewComment = itemView.findViewById(R.id.textViewComment);
        }
    }
}
