/*
 * Binds a list of AdditionalExpenses to rows built from one layout resource. Each row shows the
 * entry's date, amount, id and category icon, plus a currency icon chosen from the "settings"
 * preferences. The adapter keeps its own list instead of using ArrayAdapter's storage: count, item
 * and position lookups read that list, and add writes to both, so entries should go through add to
 * keep the two in step.
 */
package com.sollatix.checkinbeauty.income;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;

public class AdditionalExpensesAdapter extends ArrayAdapter {
    public static final String CURRENCY = "RUB";
    private ArrayList<Object> list = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private int mResourse;
    private SharedPreferences sharedPreferences;

    public AdditionalExpensesAdapter(@NonNull Context context, int resource, ArrayList<Object> list) {
        // The list is not handed to the superclass, whose storage starts empty. The field instead
        // holds the caller's own list object, so entries added through add also appear in the
        // caller's list.
        super(context, resource);
        this.list = list;
        this.mResourse = resource;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row; a reused row keeps its old backgrounds
        // until they are set again below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(mResourse, parent, false);
        }

        TextView tvDate = (TextView) convertView.findViewById(R.id.textViewDateAdditionalExpenses);
        TextView tvAdditionalExpenses = (TextView) convertView.findViewById(R.id.textViewAdditionalExpenses);
        TextView tvID = (TextView) convertView.findViewById(R.id.textViewIDExpenses);
        ImageView ivCategory = (ImageView) convertView.findViewById(R.id.imageViewCategoryExpenses);
        ImageView ivCurrency = (ImageView) convertView.findViewById(R.id.imageViewCurrencyIcon);

        // Preferences are read for every row, so a currency change shows on the next redraw. A
        // missing key gives "RUB", and a value other than the four listed sets no icon, leaving a
        // recycled row's previous one.
        sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String _currency = sharedPreferences.getString(CURRENCY, "RUB");
        switch (_currency) {
            case "RUB":
                ivCurrency.setBackgroundResource(R.drawable.rub_exp);
                break;
            case "USD":
                ivCurrency.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "EUR":
                ivCurrency.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "UAH":
                ivCurrency.setBackgroundResource(R.drawable.uah_exp);
                break;
        }

        // Throws ClassCastException if the list holds anything other than AdditionalExpenses.
        AdditionalExpenses additionalExpenses = (AdditionalExpenses) getItem(position);
        tvDate.setText(additionalExpenses.getDate());
        tvDate.setBackgroundResource(additionalExpenses.getMonthName());
        tvAdditionalExpenses.setText(additionalExpenses.getAdditionalExpenses());
        tvID.setText(additionalExpenses.getId());
        ivCategory.setBackgroundResource(additionalExpenses.getCategory());
        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getPosition(@Nullable Object item) {
        return list.indexOf(item);
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public void add(@Nullable Object object) {
        // super.add keeps ArrayAdapter's own storage in step; the element reaches the list that
        // getCount reads only on the next line.
        super.add(object);
        list.add(object);
    }
}
