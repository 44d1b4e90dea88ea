package com.sollatix.checkinbeauty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of HistoryEventDetailsDialog: one past visit each, its date on the month background and
 * its event details. Rows are inflated from the layout given to the constructor (the dialog
 * picks the purple or tiffany one). Keeps its own list, so rows must go in through add.
 */
public class HistoryEventDetailsAdapter extends ArrayAdapter {

    private List list = new ArrayList();
    private int resource;

    HistoryEventDetailsAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    public class LayoutListHandler {
        TextView DATE;
        TextView DETAILS;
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
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        LayoutListHandler handler;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(resource, parent, false);

            handler = new LayoutListHandler();
            handler.DATE = row.findViewById(R.id.textViewDateHistory);
            handler.DETAILS = row.findViewById(R.id.textViewEventDetailsHistory);
            row.setTag(handler);
        } else {
            handler = (LayoutListHandler) row.getTag();
        }

        HistoryEventDetails history = (HistoryEventDetails) this.getItem(position);
        handler.DATE.setText(history.getDate());
        handler.DATE.setBackgroundResource(history.getMonthName());
        handler.DETAILS.setText(history.getEventDetails());
        return row;
    }
}
