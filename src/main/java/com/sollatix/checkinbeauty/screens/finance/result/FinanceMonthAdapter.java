/*
 * Lists monthly finance results as one mixed list in which year header rows and month rows share a
 * single layout and toggle visibility to show one part or the other. The list is held by
 * reference: clear empties it in place, and setFinanceMonths swaps it, and both rebind every row.
 * Binding month sums uses the currency label and a Context captured at inflation, and tapping a
 * month row hands its start and end timestamps to the listener.
 */
package com.sollatix.checkinbeauty.screens.finance.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.FinanceMonth;

import java.util.List;

/**
 * Rows of the monthly finance result: a year header (year set, no month name) or a month with its
 * sum. A tap on a month row reports the month's range to the listener.
 */
public class FinanceMonthAdapter extends RecyclerView.Adapter<FinanceMonthAdapter.FinanceMonthViewHolder> {

    /**
     * Captured from the parent when rows are inflated; binds use it for the currency label.
     */
    private Context context;
    private final String currency;
    /**
     * Rows appear in list order, so a year header shows above the months that follow it in the
     * list.
     */
    private List<FinanceMonth> financeMonths;
    private OnFinanceMonthClickListener onFinanceMonthClickListener;

    /**
     * Keeps a reference to the given list, not a copy.
     */
    public FinanceMonthAdapter(String currency, List<FinanceMonth> financeMonths) {
        this.currency = currency;
        this.financeMonths = financeMonths;
    }

    /**
     * Empties the held list itself, which the caller shares and refills.
     */
    public void clear() {
        financeMonths.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike clear, this replaces the reference, so a later clear empties this new list and leaves
     * the earlier one alone.
     */
    public void setFinanceMonths(List<FinanceMonth> financeMonths) {
        this.financeMonths = financeMonths;
        notifyDataSetChanged();
    }
    public void setOnFinanceMonthClickListener(OnFinanceMonthClickListener listener) {
        this.onFinanceMonthClickListener = listener;
    }

    @NonNull
    @Override
    public FinanceMonthViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_finance_month, parent, false);
        return new FinanceMonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinanceMonthViewHolder holder, int position) {
        FinanceMonth financeMonth = financeMonths.get(position);

        // A header row has an empty month name: it shows only the year and takes no taps.
        if (financeMonth.getMonthName().length() == 0) {
            holder.textViewYear.setText(financeMonth.getYear());
            holder.textViewYear.setVisibility(View.VISIBLE);
            holder.relativeLayoutMonth.setVisibility(View.GONE);
            // Removes any listener left from a month row this view showed before, so a recycled
            // header ignores taps.
            holder.relativeLayoutMonth.setOnClickListener(null);
        } else {
            // Hides the year text so a reused header view does not show it above the month.
            holder.textViewYear.setVisibility(View.GONE);
            holder.relativeLayoutMonth.setVisibility(View.VISIBLE);
            holder.textViewMonth.setText(financeMonth.getMonthName());
            // Puts one space between the currency label and the sum, unlike the two spaces in the
            // category and entry rows.
            String sum = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(financeMonth.getSum());
            holder.textViewSum.setText(sum);
            holder.relativeLayoutMonth.setOnClickListener(v -> {
                if (onFinanceMonthClickListener != null) {
                    // Reads the bounds from the captured month object, not by position, so a
                    // recycled row reports the month it currently shows.
                    onFinanceMonthClickListener.onFinanceMonthClick(financeMonth.getStartOfMonth(), financeMonth.getEndOfMonth());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return financeMonths.size();
    }


    /**
     * Holds both the header and the month views, since every row uses the same layout.
     */
    class FinanceMonthViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewYear;
        private RelativeLayout relativeLayoutMonth;
        private TextView textViewMonth;
        private TextView textViewSum;

        public FinanceMonthViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewYear = itemView.findViewById(R.id.textViewYear);
            relativeLayoutMonth = itemView.findViewById(R.id.relativeLayoutMonth);
            textViewMonth = itemView.findViewById(R.id.textViewMonth);
            textViewSum = itemView.findViewById(R.id.textViewSum);
        }
    }

    //LISTENERS
    public interface OnFinanceMonthClickListener {
        void onFinanceMonthClick(long startOfMonth, long endOfMonth);
    }
}
