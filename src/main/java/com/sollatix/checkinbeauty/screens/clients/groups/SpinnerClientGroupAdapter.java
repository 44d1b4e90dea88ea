/*
 * Shows client groups in a Spinner, both in the closed field and in the drop-down list. Each group
 * appears as the display name Utils derives from its stored name, over a background Utils picks
 * from its colour. Both view paths let ArrayAdapter inflate or reuse the row first, then pass it
 * through one shared binding step that overwrites the text and background.
 */
package com.sollatix.checkinbeauty.screens.clients.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;

/**
 * Spinner of client groups: each item shows the group's name on its colour, in the given item
 * layout (a layout whose root is a TextView).
 */
public class SpinnerClientGroupAdapter extends ArrayAdapter<SpinnerClientGroup> {

    public SpinnerClientGroupAdapter(@NonNull Context context, int resource, @NonNull SpinnerClientGroup[] objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Runs after ArrayAdapter has already filled the text from the item's toString(), so the name
     * set here replaces it. The cast holds because ArrayAdapter, given only a layout, already
     * needs that layout's root to be a TextView.
     */
    private View bind(int position, View view) {
        SpinnerClientGroup group = getItem(position);
        TextView textView = (TextView) view;
        textView.setText(Utils.getClientGroupName(group.getName(), getContext()));
        textView.setBackground(ContextCompat.getDrawable(getContext(), Utils.getClientGroupBackground(group.getColor())));
        return view;
    }
}
