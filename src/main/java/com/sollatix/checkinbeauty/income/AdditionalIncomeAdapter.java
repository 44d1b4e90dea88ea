/*
 * Binds additional income entries to list rows, showing each entry's date on its month color, the
 * amount, a hidden id, the category icon and an icon for the currency chosen in settings. It keeps
 * its own list, which is the object passed to the constructor, and overrides getCount, getItem and
 * getPosition to read from that list. add writes each item both to the base ArrayAdapter's storage
 * and to this list.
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

public class AdditionalIncomeAdapter extends ArrayAdapter {

    public static final String CURRENCY = "RUB";

    private LayoutInflater layoutInflater;
    /**
     * Replaced in the constructor by the caller's list, so items the caller adds directly to it
     * also count in getCount.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private int resource;
    private SharedPreferences sharedPreferences;

    public AdditionalIncomeAdapter(@NonNull Context context, int resource, ArrayList<Object> objects) {
        // No items are passed to the base class, so its own storage starts empty and the counts
        // come from list.
        super(context, resource);
        this.list = objects;
        this.resource = resource;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override

    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A recycled row is reused as is; every field below is set again so no value from its
        // previous item remains, except the currency icon when the currency code is not handled.
        if (convertView == null) {

            convertView = layoutInflater.inflate(resource, parent, false);
        }

        TextView textViewDateAdditionalIncome = convertView.findViewById(R.id.textViewDateAdditionalIncome);
        TextView textViewAdditionalIncome = convertView.findViewById(R.id.textViewAdditionalIncome);
        TextView textViewID = convertView.findViewById(R.id.textViewID);
        ImageView imageViewCurrencyIcon = convertView.findViewById(R.id.imageViewCurrencyIcon);
        ImageView imageViewCategory = convertView.findViewById(R.id.imageViewCategory);

        // Each item is expected to be an AdditionalIncome; any other type throws
        // ClassCastException here.
        AdditionalIncome item = (AdditionalIncome) getItem(position);

        textViewDateAdditionalIncome.setText(item.getDate());
        // getMonthName returns a drawable id used as the background, not text.
        textViewDateAdditionalIncome.setBackgroundResource(item.getMonthName());

        textViewAdditionalIncome.setText(item.getAdditionalIncome());

        textViewID.setText(item.getId());

        imageViewCategory.setBackgroundResource(item.getCategory());

        // Получаем доступ к SP
        sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read on each row bind, so a currency change shows as soon as the rows are drawn again.
        String currency = sharedPreferences.getString(CURRENCY, "RUB");

        // An unknown currency code leaves the icon with whatever background the row already had.
        switch (currency) {
            case "RUB":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "EUR":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "USD":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "UAH":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.uah_inc);
                break;
        }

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
        // The base add also notifies the ListView of the change, while the count shown comes from
        // list.
        super.add(object);
        list.add(object);
    }
}
