/*
 * Displays salon comments as rows of date, comment text and master name, with no click handling.
 * The list from the constructor or setComments is kept by reference, and setComments redraws every
 * row.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.SaloonComment;

import java.util.List;

public class SaloonCommentAdapter
      extends RecyclerView.Adapter<SaloonCommentAdapter.SaloonCommentViewHolder> {
   private List<SaloonComment> comments;
   private Context context;
   
   /**
    * The list must be non-null before the RecyclerView asks for the item count, because
    * getItemCount calls size() on it.
    */
   public SaloonCommentAdapter(List<SaloonComment> comments) {
      this.comments = comments;
   }
   
   public void setComments(List<SaloonComment> comments) {
      this.comments = comments;
      notifyDataSetChanged();
   }
   
   @NonNull
   @Override
   public SaloonCommentAdapter.SaloonCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      context = parent.getContext();
      View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_saloon_comment, parent, false);
      return new SaloonCommentAdapter.SaloonCommentViewHolder(view);
   }
   
   @Override
   public void onBindViewHolder(@NonNull SaloonCommentAdapter.SaloonCommentViewHolder holder, int position) {
      TextView textViewDate = holder.textViewDate;
      TextView textViewComment = holder.textViewComment;
      TextView textViewMasterName = holder.textViewMasterName;
      
      // A null entry leaves the recycled row's earlier text in place.
      SaloonComment comment = comments.get(position);
      if (comment != null) {
         // The date is shown exactly as the model's string holds it, with no formatting here.
         textViewDate.setText(comment.getDate());
         textViewComment.setText(comment.getComment());
         textViewMasterName.setText(comment.getMasterName());
      }
   }
   
   @Override
   public int getItemCount() {
      return comments.size();
   }
   
   class SaloonCommentViewHolder extends RecyclerView.ViewHolder {
      private TextView textViewDate;
      private TextView textViewComment;
      private TextView textViewMasterName;
      
      public SaloonCommentViewHolder(@NonNull View itemView) {
         super(itemView);
         textViewDate = itemView.findViewById(R.id.textViewDate);
         textViewComment = itemView.findViewById(R.id.textViewComment);
         textViewMasterName = itemView.findViewById(R.id.textViewMasterName);
      }
   }
}
