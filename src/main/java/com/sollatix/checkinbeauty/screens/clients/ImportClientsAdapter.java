/*
 * Binds each contact with a check box and collects the contacts the user ticks. The imported state
 * is worked out on every bind by looking the contact's name up in importedNames. The chosen list
 * lives in the adapter, so ticks survive row recycling, and the fragment reads it through
 * getChosenContacts.
 */
package com.sollatix.checkinbeauty.screens.clients;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.ContactToSave;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the import screen: a phone contact's name and number with a check box. Contacts already
 * imported are shown ticked and cannot be chosen again.
 */
public class ImportClientsAdapter extends RecyclerView.Adapter<ImportClientsAdapter.ContactViewHolder> {

    private final List<ContactToSave> contacts;
    /**
     * Matched by exact name through List.contains, with case and spacing counting.
     */
    private final List<String> importedNames;
    /**
     * Owned by the adapter and returned as is, so the caller sees later ticks.
     */
    private final List<ContactToSave> chosen = new ArrayList<>();

    public ImportClientsAdapter(List<ContactToSave> contacts, List<String> importedNames) {
        this.contacts = contacts;
        this.importedNames = importedNames;
    }

    /**
     * The contacts ticked by the user, in the order they were ticked.
     */
    public List<ContactToSave> getChosenContacts() {
        return chosen;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_import_client, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        final ContactToSave contact = contacts.get(position);
        boolean imported = importedNames.contains(contact.getName());
        holder.textViewClientName.setText(contact.getName());
        holder.textViewClientPhoneNumber.setText(contact.getPhoneNumber());
        holder.textViewImported.setVisibility(imported ? View.VISIBLE : View.GONE);
        // Cleared first, because setChecked below would otherwise fire the listener of the
        // previous contact on a recycled row and add or remove the wrong contact.
        holder.checkBoxContact.setOnCheckedChangeListener(null);
        // The tick is restored from the chosen list, so a row scrolled away and back keeps it.
        holder.checkBoxContact.setChecked(imported || chosen.contains(contact));
        // Disabled so that an imported contact, shown ticked, can't be unticked or added to
        // chosen.
        holder.checkBoxContact.setEnabled(!imported);
        // Fires only when the state changes, so each tick adds the contact once and each untick
        // removes it.
        holder.checkBoxContact.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chosen.add(contact);
            } else {
                chosen.remove(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBoxContact;
        private final TextView textViewClientName, textViewClientPhoneNumber, textViewImported;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBoxContact = itemView.findViewById(R.id.checkBoxContact);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewClientPhoneNumber = itemView.findViewById(R.id.textViewClientPhoneNumber);
            textViewImported = itemView.findViewById(R.id.textViewImported);
        }
    }
}
