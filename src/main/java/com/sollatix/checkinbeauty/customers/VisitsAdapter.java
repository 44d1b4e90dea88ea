/*
 * Supplies visit rows to a ListView. Items passed to add are kept in a private list that getCount
 * and getItem read. getView inflates a themed row once and caches its text views in a
 * LayoutListHandler tag. It then fills them from the Visit and picks a currency icon from the
 * settings preferences.
 */
package com.sollatix.checkinbeauty.customers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;
import java.util.List;

public class VisitsAdapter extends ArrayAdapter {

    /**
     * Only add fills this list, so the row count reflects add calls alone, not items put into
     * ArrayAdapter's own storage by other methods.
     */
    private List list = new ArrayList();

    Context context;
    SharedPreferences sharedPreferencesColor;
    private SharedPreferences sharedPreferences;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    public static final String CURRENCY = "RUB";

    VisitsAdapter (Context context, int resource) {
        super(context, resource);
    }

    /**
     * Stored as the row's tag so findViewById runs only when a row is first inflated.
     */
    public class LayoutListHandler {
        TextView DATE;
        TextView INCOME;
        TextView TIME;
    }

    @Override
    public void add(Object object) {
        super.add(object);
        list.add(object);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutListHandler handler;
        // A recycled row already has its themed layout and holder; only a new row reads the colour
        // preference, where "tiffany" selects the tiffany layout and anything else the default.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            context = inflater.getContext();
            sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                row = inflater.inflate(R.layout.single_visit, parent, false);}
            else {
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    row = inflater.inflate(R.layout.single_visit_tiffany, parent, false);}
                else {
                    row = inflater.inflate(R.layout.single_visit, parent, false);}}

            handler = new LayoutListHandler();
            handler.DATE = row.findViewById(R.id.textViewDateVisit);
            handler.INCOME = row.findViewById(R.id.textViewIncomeVisit);
            handler.TIME = row.findViewById(R.id.textViewTimeVisit);
            row.setTag(handler);
        } else {
            handler = (LayoutListHandler) row.getTag();
        }

        Visit visit = (Visit) this.getItem(position);
        handler.DATE.setText(visit.getDate());
        // monthName holds a drawable id chosen by month, so each date gets that month's
        // background.
        handler.DATE.setBackgroundResource(visit.getMonthName());
        handler.INCOME.setText(String.valueOf(visit.getIncome()));
        handler.TIME.setText(visit.getTime());

        ImageView imageViewMoney = row.findViewById(R.id.imageViewMoneyVisit);

        // Read on every bind, so a currency change shows as rows are redrawn. The key is the
        // literal "RUB" held in CURRENCY, and "RUB" is also the default value.
        sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String money = sharedPreferences.getString(CURRENCY, "RUB");

        // A value outside these four cases leaves the image's background as it was, which on a
        // recycled row is the previous row's icon.
        switch (money) {
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_inc);
                break;
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_inc);
                break;
        }
        return row;
    }

}
