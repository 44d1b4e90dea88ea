/*
 * Lists the entries of one additional finance category in a RecyclerView. Each row shows the date,
 * the amount prefixed by the currency label on an income or expense background, and an optional
 * comment. The currency and income flag are fixed at construction, while setAdditionalFinances
 * swaps the list and rebinds every row. The Context is captured when rows are inflated and reused
 * by every later bind, and row taps go to a listener that the owner may leave unset.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.AdditionalFinance;

import java.util.List;

/**
 * Entries of one additional income or expense category: date, amount and comment. A tap reports
 * the entry's id, timestamp, amount and comment.
 */
public class AdditionalFinanceAdapter extends RecyclerView.Adapter<AdditionalFinanceAdapter.AdditionalFinanceViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder; RecyclerView creates a holder before it binds
     * it, so a bind does not see this null.
     */
    private Context context;
    private final String currency;
    /**
     * Chooses the amount's background for every row: the income drawable when true, the expense
     * drawable when false.
     */
    private final boolean income;
    private List<AdditionalFinance> additionalFinances;
    /**
     * May stay null; row taps are then ignored.
     */
    private OnAdditionalFinanceClickListener onAdditionalFinanceClickListener;

    public AdditionalFinanceAdapter(String currency, boolean income, List<AdditionalFinance> additionalFinances) {
        this.currency = currency;
        this.income = income;
        this.additionalFinances = additionalFinances;
    }

    /**
     * Keeps a reference to the given list, not a copy, and rebinds every row.
     */
    public void setAdditionalFinances(List<AdditionalFinance> additionalFinances) {
        this.additionalFinances = additionalFinances;
        notifyDataSetChanged();
    }
    public void setOnAdditionalFinanceCLickListener(OnAdditionalFinanceClickListener listener) {
        this.onAdditionalFinanceClickListener = listener;
    }

    @NonNull
    @Override
    public AdditionalFinanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_additional_finance, parent, false);
        return new AdditionalFinanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdditionalFinanceViewHolder holder, int position) {
        AdditionalFinance additionalFinance = additionalFinances.get(position);

        holder.textViewDate.setText(Utils.getDateFromTimestamp(additionalFinance.getTimestamp()));
        // The amount reads as the currency label from Utils, two spaces, then the amount grouped
        // by Utils.getThousandFormat.
        String amount = Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(additionalFinance.getAmount());
        holder.textViewAmount.setText(amount);
        holder.textViewAmount.setBackground(ContextCompat.getDrawable(context, income ? R.drawable.background_income : R.drawable.background_expenses));
        String comment = additionalFinance.getComment();
        holder.textViewComment.setText(comment);
        // A null or empty comment hides the comment line with GONE, so it takes no space. Each
        // bind sets the visibility either way, so a recycled row does not keep an old state.
        holder.textViewComment.setVisibility(comment != null && comment.length() > 0 ? View.VISIBLE : View.GONE);

        // The lambda captures this position's entry, so a recycled row gets a new listener on each
        // bind and reports its current entry. The listener field is read at tap time, so a
        // listener set after binding still applies.
        holder.relativeLayoutFinance.setOnClickListener(v -> {
            if (onAdditionalFinanceClickListener != null) {
                onAdditionalFinanceClickListener.onAdditionalFinanceClick(additionalFinance.getId(), additionalFinance.getTimestamp(),
                        additionalFinance.getAmount(), additionalFinance.getComment());
            }
        });
    }

    @Override
    public int getItemCount() {
        return additionalFinances.size();
    }


    /**
     * Looks up the row's four views once per inflation, so binds skip repeated lookups.
     */
    class AdditionalFinanceViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayoutFinance;
        private TextView textViewDate;
        private TextView textViewAmount;
        private TextView textViewComment;

        public AdditionalFinanceViewHolder(@NonNull View itemView) {
            super(itemView);

            relativeLayoutFinance = itemView.findViewById(R.id.relativeLayoutFinance);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            textViewAmount = itemView.findViewById(R.id.textViewAmount);
            textViewComment = itemView.findViewById(R.id.textViewComment);
        }
    }

    //LISTENERS
    public interface OnAdditionalFinanceClickListener {
        /**
         * Receives the tapped entry's fields rather than the object; the amount is the same int
         * that the row shows.
         */
        void onAdditionalFinanceClick(int id, long timestamp, int amount, String comment);
    }
}
