/*
 * Shows additional income or expense categories as RecyclerView cards. Each card has a background
 * and icon picked by index through Utils, the name, an optional description, a count badge and the
 * sum with its currency label. The income flag and currency are fixed per adapter, while
 * setFinanceCategories replaces the list and rebinds all rows. The Context captured on inflation
 * is used by every bind, and the tap listener, read at tap time, receives the category's stored
 * fields.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.FinanceCategory;

import java.util.List;

/**
 * Additional income or expense categories with their icon, colour, entry count and sum. A tap
 * reports the category's id, name, description, icon and colour.
 */
public class FinanceCategoryAdapter extends RecyclerView.Adapter<FinanceCategoryAdapter.FinanceCategoryViewHolder> {

    /**
     * Set in onCreateViewHolder, which runs before any bind of that holder.
     */
    private Context context;
    /**
     * Picks the income or expense background for every sum.
     */
    private final boolean income;
    private final String currency;
    /**
     * Shared with the caller; changes made to it show only after a notify call.
     */
    private List<FinanceCategory> financeCategories;
    private OnFinanceCategoryClickListener onFinanceCategoryClickListener;

    public FinanceCategoryAdapter(boolean income, String currency, List<FinanceCategory> financeCategories) {
        this.income = income;
        this.currency = currency;
        this.financeCategories = financeCategories;
    }

    /**
     * Keeps a reference to the given list, not a copy, and rebinds every row.
     */
    public void setFinanceCategories(List<FinanceCategory> financeCategories) {
        this.financeCategories = financeCategories;
        notifyDataSetChanged();
    }
    public void setOnFinanceCategoryClickListener(OnFinanceCategoryClickListener listener) {
        this.onFinanceCategoryClickListener = listener;
    }

    @NonNull
    @Override
    public FinanceCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_finance_category, parent, false);
        return new FinanceCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinanceCategoryViewHolder holder, int position) {
        FinanceCategory financeCategory = financeCategories.get(position);

        // Colour and icon are stored as indexes that Utils turns into drawable resources, so the
        // tap reports the indexes, not resources.
        holder.constraintLayoutCategory.setBackground(ContextCompat.getDrawable(context, Utils.getFinanceCategoryBackground(financeCategory.getColor())));
        holder.imageFilterViewIcon.setImageDrawable(ContextCompat.getDrawable(context, Utils.getFinanceCategoryIcon(financeCategory.getIcon())));
        holder.textViewCategoryName.setText(financeCategory.getName());
        holder.textViewCategoryDescription.setText(financeCategory.getDescription());
        // An empty description hides its line with GONE. The description has to be non-null, or
        // length() throws.
        holder.textViewCategoryDescription.setVisibility(financeCategory.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        holder.textViewCategoryCount.setText(String.valueOf(financeCategory.getCount()));
        // A zero count hides the badge with INVISIBLE, which keeps its space so the layout does
        // not shift; a count of 3 shows "3", a count of 0 shows nothing.
        holder.textViewCategoryCount.setVisibility(financeCategory.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        // The sum reads as the currency label, two spaces, then the sum grouped by
        // Utils.getThousandFormat, the same format as the entry rows.
        String sum = Utils.getCurrency(currency, context) + "  " + Utils.getThousandFormat(financeCategory.getSum());
        holder.textViewCategorySum.setText(sum);
        holder.textViewCategorySum.setBackground(ContextCompat.getDrawable(context, income ? R.drawable.background_income : R.drawable.background_expenses));

        // Reassigned on each bind, so a recycled card reports its current category; a null
        // listener makes the tap do nothing.
        holder.constraintLayoutCategory.setOnClickListener(v -> {
            if (onFinanceCategoryClickListener != null) {
                onFinanceCategoryClickListener.onFinanceCategoryClick(financeCategory.getId(), financeCategory.getName(),
                        financeCategory.getDescription(), financeCategory.getIcon(), financeCategory.getColor());
            }
        });
    }

    @Override
    public int getItemCount() {
        return financeCategories.size();
    }


    /**
     * Looks up the card's six views once per inflation.
     */
    class FinanceCategoryViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout constraintLayoutCategory;
        private ImageFilterView imageFilterViewIcon;
        private TextView textViewCategoryName;
        private TextView textViewCategoryDescription;
        private TextView textViewCategoryCount;
        private TextView textViewCategorySum;

        public FinanceCategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            constraintLayoutCategory = itemView.findViewById(R.id.constraintLayoutCategory);
            imageFilterViewIcon = itemView.findViewById(R.id.imageFilterViewIcon);
            textViewCategoryName = itemView.findViewById(R.id.textViewCategoryName);
            textViewCategoryDescription = itemView.findViewById(R.id.textViewCategoryDescription);
            textViewCategoryCount = itemView.findViewById(R.id.textViewCategoryCount);
            textViewCategorySum = itemView.findViewById(R.id.textViewCategorySum);
        }
    }

    //LISTENERS
    public interface OnFinanceCategoryClickListener {
        /**
         * Carries the same fields that the category navigation action's setters take: id, name,
         * description, icon and colour.
         */
        void onFinanceCategoryClick(int categoryId, String categoryName, String categoryDescription, int categoryIcon, int categoryColor);
    }
}
