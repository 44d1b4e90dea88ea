package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientDataToDelete;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.ClientSort;
import com.sollatix.checkinbeauty.models.ContactToSave;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    public List<ClientSort> getClientsSort(int sort){
        List<ClientSort> clients = new ArrayList<>();
        // Client columns are read by position: 0 _id, 1 client_group, 2 firestore_id, 3 name, 4
        // phone_number, 5 comment, 6 instagram, 7 facebook, 8 telegram, 9 photo_path, 10
        // thumbnail_path. Reordering the table breaks every SELECT * reader in this class.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                ClientSort clientSort = new ClientSort();
                int clientId = cursor.getInt(0);
                clientSort.setId(clientId);
                clientSort.setClientFirestoreId(cursor.getString(2));
                clientSort.setName(cursor.getString(3));
                clientSort.setPhoneNumber(cursor.getString(4));
                // If a client's group row is missing, its group name and color stay unset.
                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'", null);
                if (cursor1.moveToFirst()) {
                    clientSort.setGroupName(cursor1.getString(1));
                    clientSort.setGroupColor(cursor1.getInt(2));
                }
                cursor1.close();
                // Only the field that matches sort is filled: 1 is income, 2 is tips, 3 is note
                // count and 4 is last visit. Any other value returns clients with only id, name,
                // phone and group data.
                if (sort == 1){
                    // An aggregate without GROUP BY always returns exactly one row. moveToFirst
                    // therefore succeeds even for a client with no notes, and the else branch is
                    // never reached. In that case the SUM value is NULL, not a number.
                    Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT SUM(income) FROM note WHERE client_id = '" + clientId + "'", null);
                    if (cursor2.moveToFirst()){
                        clientSort.setIncome(cursor2.getInt(0));
                    }
                    else {
                        clientSort.setIncome(0);
                    }
                    cursor2.close();
                }
                else if (sort == 2){
                    Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT SUM(tips) FROM note WHERE client_id = '" + clientId + "'", null);
                    if (cursor2.moveToFirst()){
                        clientSort.setTips(cursor2.getInt(0));
                    }
                    else {
                        clientSort.setTips(0);
                    }
                    cursor2.close();
                }
                else if (sort == 3){
                    Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM note WHERE client_id = '" + clientId + "'", null);
                    if (cursor2.moveToFirst()){
                        clientSort.setAppointments(cursor2.getInt(0));
                    }
                    else {
                        clientSort.setAppointments(0);
                    }
                    cursor2.close();
                }
                else if (sort == 4){
                    // With no notes, MAX(timestamp) is NULL. A timestamp read as 0 means no visit,
                    // and the date is blanked below instead of being formatted from 0.
                    Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT MAX(timestamp) FROM note WHERE client_id = '" + clientId + "'", null);
                    if (cursor2.moveToFirst()){
                        long timestamp = cursor2.getLong(0);
                        clientSort.setTimestamp(timestamp);
                        String date = Utils.getDateFromTimestamp(timestamp);
                        if (timestamp == 0){
                            date = "";
                        }
                        clientSort.setLastAppointment(date);
                    }
                    else {
                        clientSort.setTimestamp(0);
                        clientSort.setLastAppointment("");
                    }
                    cursor2.close();
                }
                clients.add(clientSort);
            }
        }
        cursor.close();
        return clients;
    }

    public List<ClientGroup> getClientGroups() {
        List<ClientGroup> groups = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client_group", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                ClientGroup clientGroup = new ClientGroup();
                clientGroup.setId(cursor.getInt(0));
                clientGroup.setName(cursor.getString(1));
                clientGroup.setColor(cursor.getInt(2));
                groups.add(clientGroup);
            }
        }
        cursor.close();

        return groups;
    }

    public boolean createClient(SQLiteDatabase db, String name, String phoneNumber, String comment, int groupId){
        boolean state = false;
        ContentValues values = new ContentValues();
        values.put("client_group", groupId);
        values.put("firestore_id", "");
        values.put("name", name);
        values.put("phone_number", phoneNumber);
        values.put("comment", comment);
        values.put("instagram", "");
        values.put("facebook", "");
        values.put("telegram", "");
        values.put("photo_path", "");
        values.put("thumbnail_path", "");
        try{
            // This is the duplicate guard. A client is refused if the exact name already exists,
            // or if a non-empty phone number is already in use. An empty phone number skips the
            // second lookup, so several clients without numbers can coexist.
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE name = ?", new String[]{name});
            if (!cursor.moveToFirst()) {
                if (phoneNumber.length() > 0){
                    Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?", new String[]{phoneNumber});
                    if (!cursor1.moveToFirst()){
                        db.insert("client", null, values);
                        state = true;
                    }
                    cursor1.close();
                }
                else {
                    db.insert("client", null, values);
                    state = true;
                }
            }
            cursor.close();
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper createClient: " + e.getMessage());
        }
        // True means no duplicate was found and insert was called. The row id that insert returns
        // is not checked.
        return state;
    }

    /**
     * The given _id is written instead of letting SQLite assign one. Rows that refer to the client
     * by this id, such as note.client_id and queue.client_id, then still match it.
     */
    public boolean addClientMigrateToDevice(SQLiteDatabase db, int id, int groupId, String firestoreId, String name, String phoneNumber, String comment, String instagram, String facebook, String telegram, String photoPath, String thumbnailPath){
        boolean state = false;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("client_group", groupId);
        values.put("firestore_id", firestoreId);
        values.put("name", name);
        values.put("phone_number", phoneNumber);
        values.put("comment", comment);
        values.put("instagram", instagram);
        values.put("facebook", facebook);
        values.put("telegram", telegram);
        values.put("photo_path", photoPath);
        values.put("thumbnail_path", thumbnailPath);
        try {
            db.insert("client", null, values);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper addClient: " + e.getMessage());
        }
        return state;
    }

    public boolean createClientGroup(SQLiteDatabase db, String name, int color){
        boolean state = false;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        try{
            db.insert("client_group", null, values);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper createClientGroup: " + e.getMessage());
        }
        return state;
    }

    /**
     * As with clients, keeping the given _id keeps existing client.client_group values pointing at
     * this group.
     */
    public boolean addClientGroupMigrateToDevice(SQLiteDatabase db, int id, String name, int color){
        boolean state = false;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("color", color);
        try{
            db.insert("client_group", null, values);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper addClientGroupMigrateToDevice: " + e.getMessage());
        }
        return state;
    }

    public boolean editClientGroup(SQLiteDatabase db, int id, String name, int color){
        boolean state = false;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        try{
            db.update("client_group", values, "_id = '" + id + "'", null);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper editClientGroup: " + e.getMessage());
        }
        return state;
    }

    public boolean deleteClientGroup(SQLiteDatabase db, int id){
        boolean state = false;
        ContentValues values = new ContentValues();
        // clients of the deleted group fall back to group 1
        values.put("client_group", 1);
        try{
            // Clients are reassigned before the group row is deleted, so no client is left
            // referring to the removed group id. Keep this order.
            db.update("client", values, "client_group = '" + id + "'", null);
            db.execSQL("DELETE FROM client_group WHERE _id = '" + id + "'");
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper deleteClientGroup: " + e.getMessage());
        }
        return state;
    }

    /**
     * Returns the name (column 3) of every client in the table, not only imported ones.
     */
    public List<String> getImportedClients(){
        List<String> clientNames = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                clientNames.add(cursor.getString(3));
            }
        }
        cursor.close();
        return clientNames;
    }

    /**
     * Imported contacts go into group 1 with blank social fields, and they skip the duplicate
     * checks that createClient makes. An exception stops the loop and returns false. Rows inserted
     * before it stay unless the caller's transaction on db is rolled back.
     */
    public boolean importClients(SQLiteDatabase db, List<ContactToSave> clients){
        boolean state = false;
        try{
            for (int i = 0; i<clients.size(); i++){
                ContentValues values = new ContentValues();
                values.put("client_group", 1);
                values.put("firestore_id", "");
                values.put("name", clients.get(i).getName());
                values.put("phone_number", clients.get(i).getPhoneNumber());
                values.put("comment", "");
                values.put("instagram", "");
                values.put("facebook", "");
                values.put("telegram", "");
                db.insert("client", null, values);
            }
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper importClients: " + e.getMessage());
        }
        return state;
    }

    /**
     * If no client has this id, the profile's client is never set, but paid and tips are still
     * queried from notes carrying the id.
     */
    public ClientProfile getClientProfile(int clientId){
        ClientProfile clientProfile = new ClientProfile();

        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + clientId + "'", null);
        if (cursor.moveToFirst()){
            Client client = new Client();
            client.setId(cursor.getInt(0));
            client.setGroupId(cursor.getInt(1));
            client.setFirestoreId(cursor.getString(2));
            client.setName(cursor.getString(3));
            client.setPhoneNumber(cursor.getString(4));
            client.setComment(cursor.getString(5));
            client.setInstagram(cursor.getString(6));
            client.setFacebook(cursor.getString(7));
            client.setTelegram(cursor.getString(8));
            // Always false here, because deleteClient removes the client row outright instead of
            // flagging it.
            client.setDeleted(false);
            client.setPhotoPath(cursor.getString(9));
            client.setThumbnailPath(cursor.getString(10));

            Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'", null);
            if (cursor1.moveToFirst()){
                ClientGroup clientGroup = new ClientGroup();
                clientGroup.setId(cursor1.getInt(0));
                clientGroup.setName(cursor1.getString(1));
                clientGroup.setColor(cursor1.getInt(2));
                client.setClientGroup(clientGroup);
            }
            cursor1.close();
            clientProfile.setClient(client);
        }
        cursor.close();

        // As with the other aggregates, this query always returns one row. With no notes for the
        // client, SUM is NULL.
        Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT SUM(income) FROM note WHERE client_id = '" + clientId + "'", null);
        if (cursor2.moveToFirst()){
            clientProfile.setPayed(cursor2.getInt(0));
        }
        else {
            clientProfile.setPayed(0);
        }
        cursor2.close();

        Cursor cursor3 = this.getReadableDatabase().rawQuery("SELECT SUM(tips) FROM note WHERE client_id = '" + clientId + "'", null);
        if (cursor3.moveToFirst()){
            clientProfile.setTips(cursor3.getInt(0));
        }
        else {
            clientProfile.setTips(0);
        }
        cursor3.close();

        return clientProfile;
    }

    /**
     * Removes everything tied to a client. Its photos and selected services are deleted, its notes
     * are kept but detached, and then the client row and its queue rows are deleted. Photo and
     * picture paths are gathered before their rows go, and only the rows are deleted, so the
     * returned paths are the caller's only record of those files.
     */
    public ClientDataToDelete deleteClient(SQLiteDatabase db, int id){
        ClientDataToDelete clientDataToDelete = new ClientDataToDelete();
        List<Photo> photos = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE client_id = '" + id + "'", null);
        if (cursor.getCount()>0){
            while (cursor.moveToNext()){
                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM photo WHERE photo_note_id = '" + cursor.getInt(0) + "'", null);
                if (cursor1.getCount()>0){
                    while (cursor1.moveToNext()){
                        Photo photo = new Photo();
                        photo.setId(cursor1.getInt(0));
                        photo.setNoteId(cursor1.getInt(1));
                        photo.setPhotoPath(cursor1.getString(2));
                        photo.setThumbnailPath(cursor1.getString(3));
                        photos.add(photo);
                    }
                }
                cursor1.close();
                // The photo rows for this note were copied into the list just above. After this
                // delete, that list is the only place their paths remain.
                db.execSQL("DELETE FROM photo WHERE photo_note_id = '" + cursor.getInt(0) + "'");
                db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + cursor.getInt(0) + "'");
                // the note itself is kept but detached from the client
                ContentValues values = new ContentValues();
                // Setting client_id to 0 keeps the note, so its income, tips and expenses still
                // count in the timestamp-range totals further down, which never filter by client.
                // Clearing the comment drops the client-specific text.
                values.put("client_id", 0);
                values.put("comment", "");
                db.update("note", values, "_id = '" + cursor.getInt(0) + "'", null);
            }
        }
        cursor.close();
        String photoPath = "";
        String thumbnailPath = "";
        // This must run before the DELETE below, because afterwards the row holding the picture
        // paths is gone.
        Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + id + "'", null);
        if (cursor1.moveToFirst()){
            photoPath = cursor1.getString(9);
            thumbnailPath = cursor1.getString(10);
        }
        cursor1.close();
        db.execSQL("DELETE FROM client WHERE _id = '" + id + "'");
        db.execSQL("DELETE FROM queue WHERE client_id = '" + id + "'");
        clientDataToDelete.setPhotos(photos);
        clientDataToDelete.setPhotoPath(photoPath);
        clientDataToDelete.setThumbnailPath(thumbnailPath);
        return clientDataToDelete;
    }

    public boolean editClientNameCommentGroup(SQLiteDatabase db, int id, String name, String comment, int groupId){
        boolean state = false;
        try{
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("comment", comment);
            values.put("client_group", groupId);
            db.update("client", values, "_id = '" + id + "'", null);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper editClientNameCommentGroup: " + e.getMessage());
        }
        return state;
    }

    public boolean editClientContacts(SQLiteDatabase db, int id, String phoneNumber, String telegram, String facebook, String instagram){
        boolean state = false;
        try{
            ContentValues values = new ContentValues();
            values.put("phone_number", phoneNumber);
            values.put("telegram", telegram);
            values.put("facebook", facebook);
            values.put("instagram", instagram);
            db.update("client", values, "_id = '" + id + "'", null);
            state = true;
        }
        catch (Exception e){
            Log.d("FS", "SQLiteHelper editClientContacts: " + e.getMessage());
        }
        return state;
    }

    /**
     * Note columns are read by position: 0 _id, 1 timestamp, 2 time, 6 comment, 7 personal-event
     * flag, 8 income, 9 tips, 10 expenses. Master id and month-year are left blank, and only the
     * client's own notes are listed.
     */
    public List<Appointment> getAppointmentsHistory(int clientId) {
        List<Appointment> appointments = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE client_id = '" + clientId + "'", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                Appointment appointment = new Appointment();
                appointment.setNoteId(cursor.getInt(0));
                appointment.setTimestamp(cursor.getLong(1));
                appointment.setTime(cursor.getString(2));
                appointment.setComment(cursor.getString(6));
                appointment.setPersonalEvent(cursor.getInt(7));
                appointment.setIncome(cursor.getInt(8));
                appointment.setTips(cursor.getInt(9));
                appointment.setExpenses(cursor.getInt(10));
                appointment.setMasterFirestoreId("");
                appointment.setMonthYear("");

                List<Photo> photos = new ArrayList<>();
                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM photo WHERE photo_note_id = '" + cursor.getInt(0) + "'", null);
                if (cursor1.getCount()>0){
                    while (cursor1.moveToNext()){
                        Photo photo = new Photo();
                        photo.setId(cursor1.getInt(0));
                        photo.setNoteId(cursor1.getInt(1));
                        photo.setPhotoPath(cursor1.getString(2));
                        photo.setThumbnailPath(cursor1.getString(3));
                        photos.add(photo);
                    }
                }
                cursor1.close();

                List<Service> services = new ArrayList<>();
                Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT * FROM selected_service WHERE selected_service_note_id = '" + cursor.getInt(0) + "'", null);
                if (cursor2.getCount()>0){
                    while (cursor2.moveToNext()){
                        // Column 2 of selected_service holds the service id. Column 1 is the note
                        // id used in the WHERE clause.
                        int serviceId = cursor2.getInt(2);
                        // If the service row no longer exists, that selected service is skipped,
                        // so the list can be shorter than the number of selected_service rows for
                        // the note.
                        Cursor cursor3 = this.getReadableDatabase().rawQuery("SELECT * FROM service WHERE _id = '" + serviceId + "'", null);
                        if (cursor3.moveToFirst()){
                            Service service = new Service();
                            service.setId(cursor3.getInt(0));
                            service.setName(cursor3.getString(1));
                            service.setTime(cursor3.getString(2));
                            service.setPrice(cursor3.getInt(3));
                            service.setSelected(false);
                            services.add(service);
                        }
                        cursor3.close();
                    }
                }
                cursor2.close();

                appointment.setPhotos(photos);
                appointment.setServices(services);

                appointments.add(appointment);
            }
        }
        cursor.close();
        return appointments;
    }

    /**
     * The range is half-open: timestamp >= start and < end. Back-to-back ranges, where one range's
     * end equals the next one's start, count each note exactly once. With no notes in range, SUM
     * is NULL.
     */
    public int getIncomesToday(long timestampStart, long timestampEnd){
        int incomes = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(income) FROM note WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            incomes = cursor.getInt(0);
        }
        cursor.close();
        return incomes;
    }

    public int getTipsToday(long timestampStart, long timestampEnd){
        int tips = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(tips) FROM note WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            tips = cursor.getInt(0);
        }
        cursor.close();
        return tips;
    }

    public int getExpensesToday(long timestampStart, long timestampEnd){
        int expenses = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(expenses) FROM note WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            expenses = cursor.getInt(0);
        }
        cursor.close();
        return expenses;
    }

    /**
     * Uses the same half-open range, but over the separate income table rather than note income.
     */
    public int getAdditionalIncomesToday(long timestampStart, long timestampEnd){
        int incomes = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM income WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            incomes = cursor.getInt(0);
        }
        cursor.close();
        return incomes;
    }

    /**
     * Uses the same half-open range, over the separate expense table.
     */
    public int getAdditionalExpensesToday(long timestampStart, long timestampEnd){
        int expenses = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM expense WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            expenses = cursor.getInt(0);
        }
        cursor.close();
        return expenses;
    }

    /**
     * For each income category, fills the total amount and the number of income rows, using two
     * separate queries. Category columns are read by position: 0 _id, 1 name, 2 description, 3
     * icon, 4 color.
     */
    public List<FinanceCategory> getIncomeCategories(){
        List<FinanceCategory> categories = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM category_income", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                FinanceCategory category = new FinanceCategory();
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                category.setDescription(cursor.getString(2));
                category.setIcon(cursor.getInt(3));
                category.setColor(cursor.getInt(4));

                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM income WHERE category_id = '" + cursor.getInt(0) + "'", null);
                if (cursor1.moveToFirst()){
                    category.setSum(cursor1.getInt(0));
                }
                else {
                    category.setSum(0);
                }
                cursor1.close();

                // COUNT(*) gives 0 when there are no rows, not NULL as SUM does above.
                Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM income WHERE category_id = '" + cursor.getInt(0) + "'", null);
                if (cursor2.moveToFirst()){
                    category.setCount(cursor2.getInt(0));
                }
                else {
                    category.setCount(0);
                }
                cursor2.close();
                categories.add(category);
            }
        }
        cursor.close();
        return categories;
    }

    /**
     * Mirrors getIncomeCategories, but over category_expense and the expense table.
     */
    public List<FinanceCategory> getExpenseCategories(){
        List<FinanceCategory> categories = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM category_expense", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                FinanceCategory category = new FinanceCategory();
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                category.setDescription(cursor.getString(2));
                category.setIcon(cursor.getInt(3));
                category.setColor(cursor.getInt(4));

                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM expense WHERE category_id = '" + cursor.getInt(0) + "'", null);
                if (cursor1.moveToFirst()){
                    category.setSum(cursor1.getInt(0));
                }
                else {
                    category.setSum(0);
                }
                cursor1.close();

                Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM expense WHERE category_id = '" + cursor.getInt(0) + "'", null);
                if (cursor2.moveToFirst()){
                    category.setCount(cursor2.getInt(0));
                }
                else {
                    category.setCount(0);
                }
                cursor2.close();
                categories.add(category);
            }
        }
        cursor.close();
        return categories;
    }


}
