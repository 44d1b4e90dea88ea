/*
 * Adapts a list of MonthlyProfit items to rows that show a month label on a month-specific
 * background, the profit text, and a currency icon chosen from the "settings" preferences. The
 * adapter keeps its own list instead of ArrayAdapter's storage, and getCount, getItem and
 * getPosition are overridden to read it. add writes to both lists so that they stay in step.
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

import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;

public class MonthlyProfitAdapter extends ArrayAdapter {
    public static final String CURRENCY = "RUB"; //Значение по умолчанию

    //Объявление переменных
    private ArrayList<Object> list = new ArrayList<>();
    private LayoutInflater layoutInflater;

    private int mResourse;
    private SharedPreferences sharedPreferences;

    /**
     * The passed list is stored by reference, so the caller's later changes show up in getCount
     * and getView; super receives no list, so ArrayAdapter's own storage starts empty.
     */
    public MonthlyProfitAdapter(Context context, int resource, ArrayList<Object> arrayList) {
        super(context, resource);
        list = arrayList;
        mResourse = resource;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        //Создание макета
        if (convertView == null) {
            // Inflated only when no recycled row is offered; a recycled row keeps its old content
            // until the setters below overwrite it.
            convertView = layoutInflater.inflate(mResourse, parent, false);
        }

        //Связывание кода с визуальным блоком
        TextView textViewMonthName = convertView.findViewById(R.id.textViewMonthName);
        TextView textViewMonthProfit = convertView.findViewById(R.id.textViewMonthProfit);
        ImageView imageViewCurrencyIcon = convertView.findViewById(R.id.imageViewCurrencyIcon);

        // Every item must be a MonthlyProfit; anything else fails this cast with
        // ClassCastException.
        MonthlyProfit monthlyProfit = (MonthlyProfit) getItem(pos);

        //Отображение данных
        textViewMonthName.setText(monthlyProfit.getDate());
        // The value from getMonthName is used as a drawable resource id for the label's
        // background.
        textViewMonthName.setBackgroundResource(monthlyProfit.getMonthName());
        textViewMonthProfit.setText(monthlyProfit.getProfit());

        //Изменение иконки
        sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, CURRENCY);
        switch (currency) {
            case "RUB":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "USD":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "EUR":
                imageViewCurrencyIcon.setBackgroundResource(R.drawable.eur_inc);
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
    public int getPosition(Object item) {
        return list.indexOf(item);
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public void add(Object object) {
        // super.add updates ArrayAdapter's internal storage and notifies observers; list.add keeps
        // this adapter's own list, which getCount and getItem read, in step.
        super.add(object);
        list.add(object);
    }
}
