/*
 * Feeds Customer rows to an AdapterView in one of five layouts, chosen by a list type fixed at
 * construction. Each layout has a default and a "tiffany" variant, picked from saved preferences.
 * getView inflates or reuses a row, caches its views in a tagged ViewHolder and fills them from
 * filteredList, which starts out as the caller's list itself. The Filter searches the full list on
 * a worker thread by case-insensitive substring of name or phone. It then swaps filteredList on
 * the UI thread and notifies, so getCount, getItem and getView all move to the matches together.
 */
package com.sollatix.checkinbeauty.customers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;

public class CustomerAdapter extends BaseAdapter implements Filterable {

    /**
     * Serves both as the preferences key for the chosen currency and as its default, so an unset
     * value shows the RUB icon.
     */
    public static final String CURRENCY = "RUB";

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    public static final String CLIENT_SECOND_ID = "client_second_id";

    /**
     * Selects the row layout in getView. 1 shows the name only, 2 and 3 add the value with a
     * currency icon, 4 adds the value alone, and 5 adds the value over a background taken from
     * monthName. Because it never changes, recycled rows can reuse their holder.
     */
    private int listType = 0;
    /**
     * The full data that every search runs against.
     */
    private ArrayList<Customer> list;

    private LayoutInflater layoutInflater;

    /**
     * What is currently shown; it is the same object as list until the first filter result
     * replaces it.
     */
    private ArrayList<Customer> filteredList;

    public Context context;

    SharedPreferences sharedPreferencesColor;
    SharedPreferences sharedPreferences;


    public CustomerAdapter(Context context, ArrayList<Customer> list, int listType) {
        this.list = list;
        // Because the reference is shared, edits the caller makes to its list show up after
        // notifyDataSetChanged, until a filter swaps in a new list.
        filteredList = list;
        layoutInflater = LayoutInflater.from(context);
        this.listType = listType;
        this.context = context;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so after filtering the same ID can point to a different
        // customer.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Preferences are read on every call, so a currency change reaches rows bound afterwards.
        // A theme change only affects newly inflated rows, because recycled rows keep the layout
        // they were built with.
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, 0);

        sharedPreferences = context.getSharedPreferences("settings", 0);
        String currency  = sharedPreferences.getString(CURRENCY, CURRENCY);

        // A listType outside 1 to 5 matches no case and returns convertView as it was passed in.
        switch (listType) {
            case 1:
                // A new row is inflated only when nothing is recycled; the holder stored as the
                // view's tag spares repeated findViewById calls on reuse.
                if (convertView == null) {
                    holder = new ViewHolder();
                    // An unset key, or any value other than "tiffany", falls back to the default
                    // layout.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_name, null);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_name_tiffany, null);
                    } else {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_name, null);
                    }
                    holder.textViewCustomerName = convertView.findViewById(R.id.textViewCustomerName);
                    convertView.setTag(holder);
                } else {
                    // The cast holds because listType never changes, so each recycled row was
                    // tagged by this same case.
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textViewCustomerName.setText(filteredList.get(position).name);
                holder.phone = filteredList.get(position).phone;
                break;
            case 2:
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_income, null);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_income_tiffany, null);
                    } else {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_income, null);
                    }
                    holder.textViewCustomerName = convertView.findViewById(R.id.textViewCustomerName);
                    holder.textViewIncomeCustomer = convertView.findViewById(R.id.textViewIncomeCustomer);
                    holder.imageViewMoneyCustomer = convertView.findViewById(R.id.imageViewMoneyCustomer);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textViewCustomerName.setText(filteredList.get(position).name);
                holder.textViewIncomeCustomer.setText(filteredList.get(position).value);
                // Any currency code other than these four leaves the icon as inflated, or as it
                // was set when the row was last used.
                switch (currency) {
                    case "RUB":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.rub_inc);
                        break;
                    case "USD":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.usd_inc);
                        break;
                    case "EUR":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.eur_inc);
                        break;
                    case "UAH":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.uah_inc);
                        break;
                }
                break;
            // Same structure as case 2, but the value goes into the tips text view.
            case 3:
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_tips, null);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_tips_tiffany, null);
                    } else {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_tips, null);
                    }
                    holder.textViewCustomerName = convertView.findViewById(R.id.textViewCustomerName);
                    holder.textViewTipsCustomer = convertView.findViewById(R.id.textViewTipsCustomer);
                    holder.imageViewMoneyCustomer = convertView.findViewById(R.id.imageViewMoneyCustomer);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textViewCustomerName.setText(filteredList.get(position).name);
                holder.textViewTipsCustomer.setText(filteredList.get(position).value);
                switch (currency) {
                    case "RUB":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.rub_inc);
                        break;
                    case "USD":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.usd_inc);
                        break;
                    case "EUR":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.eur_inc);
                        break;
                    case "UAH":
                        holder.imageViewMoneyCustomer.setBackgroundResource(R.drawable.uah_inc);
                        break;
                }
                break;
            // Visits rows show the value as text only.
            case 4:
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_visits_quantity, null);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_visits_quantity_tiffany, null);
                    } else {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_visits_quantity, null);
                    }
                    holder.textViewCustomerName = convertView.findViewById(R.id.textViewCustomerName);
                    holder.textViewVisitsQuantity = convertView.findViewById(R.id.textViewVisitsQuantity);
                    holder.imageViewMoneyCustomer = convertView.findViewById(R.id.imageViewMoneyCustomer);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textViewCustomerName.setText(filteredList.get(position).name);
                holder.textViewVisitsQuantity.setText(filteredList.get(position).value);
                break;
            case 5:
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_date, null);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_date_tiffany, null);
                    } else {
                        convertView = layoutInflater.inflate(R.layout.single_customer_by_date, null);
                    }
                    holder.textViewCustomerName = convertView.findViewById(R.id.textViewCustomerName);
                    holder.textViewDateVisit = convertView.findViewById(R.id.textViewDateVisit);
                    holder.imageViewMoneyCustomer = convertView.findViewById(R.id.imageViewMoneyCustomer);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textViewCustomerName.setText(filteredList.get(position).name);
                holder.textViewDateVisit.setText(filteredList.get(position).value);
                // monthName is used as a drawable resource ID; 0, the default from the shorter
                // constructors, clears the background.
                holder.textViewDateVisit.setBackgroundResource(filteredList.get(position).monthName);
                break;
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is built on each call, but its results land in the adapter's shared
        // filteredList field, so the last published result wins whichever instance produced it.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread after performFiltering; replacing the field and then
                // notifying makes getCount and getView read the new matches together.
                filteredList = (ArrayList<Customer>) results.values;
                notifyDataSetChanged();

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs on a background thread; it only reads list and builds a fresh result list.
                FilterResults results = new FilterResults();
                ArrayList<Customer> FilteredArrayNames = new ArrayList<Customer>();

                if (list == null)
                    list = new ArrayList<Customer>(filteredList);

                // A null or empty query returns the full list object itself, not a copy, which
                // brings back every row.
                if (constraint == null || constraint.length() == 0) {

                    results.count = list.size();
                    results.values = list;

                } else {
                    // Both the query and the fields are lowercased with the default locale, so
                    // "AN" matches "Anna".
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < list.size(); i++) {
                        String data = list.get(i).name;
                        String dataPhone =  list.get(i).phone;
                        // The name is tested first and the phone only if the name fails, so a
                        // customer matching both is added once. For the query "900", a customer
                        // named "Bob" with phone "8900123" is kept by the phone test. Both fields
                        // are read, so each customer needs a name and a phone set.
                        if (data.toLowerCase().contains(constraint.toString()))  {
                            // Matches are new Customer objects with the same four fields, so edits
                            // to them do not reach list.
                            FilteredArrayNames.add(new Customer(list.get(i).name, list.get(i).value, list.get(i).monthName, list.get(i).phone));
                        } else if(dataPhone.toLowerCase().contains(constraint.toString())){
                            FilteredArrayNames.add(new Customer(list.get(i).name, list.get(i).value, list.get(i).monthName, list.get(i).phone));
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                }
                return results;
            }
        };
        return filter;
    }

    /**
     * Only the fields that the adapter's list type uses are filled; the rest stay null for its
     * rows.
     */
    private class ViewHolder {
        TextView textViewCustomerName, textViewTipsCustomer, textViewIncomeCustomer, textViewDateVisit, textViewVisitsQuantity;
        ImageView imageViewMoneyCustomer;
        String phone;
    }
}
