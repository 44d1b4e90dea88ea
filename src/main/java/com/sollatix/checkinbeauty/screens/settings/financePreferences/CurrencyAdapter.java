/*
 * Binds a list of currency codes to recycler_item_currency rows. The row whose code equals
 * selectedCurrency gets the view's selected state, and a tapped code goes to the listener the
 * screen set. A tap does not change the selection here; the screen calls setSelectedCurrency,
 * which rebinds every row.
 */
package com.sollatix.checkinbeauty.screens.settings.financePreferences;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;

import java.util.List;

/**
 * Currency chips of the finance preferences: one chip per currency code, the selected one
 * highlighted. A tap reports the code.
 */
public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder> {

    private final List<String> currencies;
    /**
     * Empty by default, so no chip is selected until setSelectedCurrency is called.
     */
    private String selectedCurrency = "";
    private OnCurrencyClickListener onCurrencyClickListener;

    public CurrencyAdapter(List<String> currencies) {
        this.currencies = currencies;
    }

    public void setSelectedCurrency(String selectedCurrency) {
        this.selectedCurrency = selectedCurrency;
        // Rebinds everything, since both the old and the new chip change state and their positions
        // are not tracked.
        notifyDataSetChanged();
    }

    public void setOnCurrencyClickListener(OnCurrencyClickListener onCurrencyClickListener) {
        this.onCurrencyClickListener = onCurrencyClickListener;
    }

    @NonNull
    @Override
    public CurrencyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_currency, parent, false);
        return new CurrencyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CurrencyViewHolder holder, int position) {
        String currency = currencies.get(position);
        holder.textViewCurrency.setText(currency);
        // Only an equal code is selected; for example, with "EUR" selected only the EUR chip is
        // set, and every other row, recycled ones included, is cleared.
        holder.textViewCurrency.setSelected(currency.equals(selectedCurrency));
        // The listener is read at tap time, so one set after binding still gets taps; with none
        // set, a tap does nothing.
        holder.textViewCurrency.setOnClickListener(v -> {
            if (onCurrencyClickListener != null) {
                onCurrencyClickListener.onCurrencyClick(currency);
            }
        });
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    class CurrencyViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewCurrency;

        public CurrencyViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCurrency = itemView.findViewById(R.id.textViewCurrency);
        }
    }

    //LISTENERS
    public interface OnCurrencyClickListener {
        /**
         * Receives the code exactly as it appears in the list.
         */
        void onCurrencyClick(String currency);
    }
}
