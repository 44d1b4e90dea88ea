package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClient;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClientGroup;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLitePhoto;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteQueue;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteSelectedService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteWeekend;
import com.sollatix.checkinbeauty.models.ClientDataToDelete;
import com.sollatix.checkinbeauty.models.ClientPhotoToDelete;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.SavedNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for clients, groups, services, notes, finances and notifications. Every
 * reader here fetches columns by position, so each index has to match the column order of the
 * CREATE TABLE statements in clearTables.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public List<FirestoreSQLiteClient> getFirestoreSQLiteClients() {
        List<FirestoreSQLiteClient> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Indexes 0 to 10 follow the client table order: _id, client_group, firestore_id, name,
        // phone_number, comment, instagram, facebook, telegram, photo_path, thumbnail_path. Adding
        // or reordering a column there shifts every index below. An empty table gives an empty
        // list, never null.
        Cursor cursor = db.rawQuery("SELECT * FROM client", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteClient model = new FirestoreSQLiteClient();
                // Column 1 is client_group, the numeric _id of a client_group row, not a group
                // name.
                model.setId(cursor.getInt(0));
                model.setGroup(cursor.getInt(1));
                model.setFirestoreId(cursor.getString(2));
                model.setName(cursor.getString(3));
                model.setPhoneNumber(cursor.getString(4));
                model.setComment(cursor.getString(5));
                model.setInstagram(cursor.getString(6));
                model.setFacebook(cursor.getString(7));
                model.setTelegram(cursor.getString(8));
                model.setPhotoPath(cursor.getString(9));
                model.setThumbnailPath(cursor.getString(10));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteClientGroup> getFirestoreSQLiteClientGroups() {
        List<FirestoreSQLiteClientGroup> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM client_group", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteClientGroup model = new FirestoreSQLiteClientGroup();
                model.setId(cursor.getInt(0));
                model.setName(cursor.getString(1));
                model.setColor(cursor.getInt(2));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteService> getFirestoreSQLiteServices() {
        List<FirestoreSQLiteService> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM service", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteService model = new FirestoreSQLiteService();
                model.setId(cursor.getInt(0));
                model.setName(cursor.getString(1));
                model.setTime(cursor.getString(2));
                model.setPrice(cursor.getInt(3));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteWeekend> getFirestoreSQLiteWeekends() {
        List<FirestoreSQLiteWeekend> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM weekend", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteWeekend model = new FirestoreSQLiteWeekend();
                model.setId(cursor.getInt(0));
                model.setDate(cursor.getString(1));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteQueue> getFirestoreSQLiteQueues() {
        List<FirestoreSQLiteQueue> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM queue", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteQueue model = new FirestoreSQLiteQueue();
                model.setId(cursor.getInt(0));
                model.setClientId(cursor.getInt(1));
                model.setComment(cursor.getString(2));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteCategoryIncome> getFirestoreSQLiteCategoryIncomes() {
        List<FirestoreSQLiteCategoryIncome> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM category_income", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteCategoryIncome model = new FirestoreSQLiteCategoryIncome();
                model.setId(cursor.getInt(0));
                model.setName(cursor.getString(1));
                model.setDescription(cursor.getString(2));
                model.setIcon(cursor.getInt(3));
                model.setColor(cursor.getInt(4));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteIncome> getFirestoreSQLiteIncomes() {
        List<FirestoreSQLiteIncome> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM income", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteIncome model = new FirestoreSQLiteIncome();
                model.setId(cursor.getInt(0));
                model.setCategoryId(cursor.getInt(1));
                // Column 2 is read as a long because timestamp is stored as INTEGER, which holds
                // 64-bit values.
                model.setTimestamp(cursor.getLong(2));
                model.setAmount(cursor.getInt(3));
                model.setComment(cursor.getString(4));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteCategoryExpense> getFirestoreSQLiteCategoryExpenses() {
        List<FirestoreSQLiteCategoryExpense> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM category_expense", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteCategoryExpense model = new FirestoreSQLiteCategoryExpense();
                model.setId(cursor.getInt(0));
                model.setName(cursor.getString(1));
                model.setDescription(cursor.getString(2));
                model.setIcon(cursor.getInt(3));
                model.setColor(cursor.getInt(4));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteExpense> getFirestoreSQLiteExpenses() {
        List<FirestoreSQLiteExpense> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM expense", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteExpense model = new FirestoreSQLiteExpense();
                model.setId(cursor.getInt(0));
                model.setCategoryId(cursor.getInt(1));
                model.setTimestamp(cursor.getLong(2));
                model.setAmount(cursor.getInt(3));
                model.setComment(cursor.getString(4));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLiteSelectedService> getFirestoreSQLiteSelectedServices() {
        List<FirestoreSQLiteSelectedService> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The table's columns are selected_service_note_id and selected_service_service_id. The
        // indexes stay positional, so the prefixed names do not matter here.
        Cursor cursor = db.rawQuery("SELECT * FROM selected_service", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteSelectedService model = new FirestoreSQLiteSelectedService();
                model.setId(cursor.getInt(0));
                model.setNoteId(cursor.getInt(1));
                model.setServiceId(cursor.getInt(2));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    public List<FirestoreSQLitePhoto> getFirestoreSQLitePhotos() {
        List<FirestoreSQLitePhoto> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Columns are photo_note_id, photo_photo_path and photo_thumbnail_path, read by position
        // as 1, 2 and 3.
        Cursor cursor = db.rawQuery("SELECT * FROM photo", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLitePhoto model = new FirestoreSQLitePhoto();
                model.setId(cursor.getInt(0));
                model.setNoteId(cursor.getInt(1));
                model.setPhotoPath(cursor.getString(2));
                model.setThumbnailPath(cursor.getString(3));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    // Update personal client photo path.
    public boolean updateClientPhoto(SQLiteDatabase db, int clientId, String photoPath, String thumbnailPath) {
        // This returns true whenever update does not throw, even when no row has this id. The
        // affected-row count is ignored.
        boolean succeed = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("photo_path", photoPath);
            cv.put("thumbnail_path", thumbnailPath);
            db.update("client", cv, "_id = '" + clientId + "'", null);
            succeed = true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper updateClientPhoto: " + e.getMessage());
        }
        return succeed;
    }

    // Clear personal client photo paths.
    public boolean deletePersonalClientPhoto(SQLiteDatabase db, int clientId) {
        boolean succeed = false;
        try {
            ContentValues cv = new ContentValues();
            // Paths are set to empty strings rather than null because both columns are NOT NULL.
            // The empty value is what getPersonalClientsPhotos filters on.
            cv.put("photo_path", "");
            cv.put("thumbnail_path", "");
            db.update("client", cv, "_id = '" + clientId + "'", null);
            succeed = true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deletePersonalClientPhoto: " + e.getMessage());
        }
        return succeed;
    }

    // Get photo paths of all clients that have a personal photo.
    public List<ClientPhotoToDelete> getPersonalClientsPhotos() {
        List<ClientPhotoToDelete> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Only photo_path is tested. A row with a thumbnail but an empty photo_path is skipped.
        // Indexes 9 and 10 are photo_path and thumbnail_path in the client table.
        Cursor cursor = db.rawQuery("SELECT * FROM client WHERE photo_path != ''", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ClientPhotoToDelete model = new ClientPhotoToDelete();
                model.setPhotoPath(cursor.getString(9));
                model.setThumbnailPath(cursor.getString(10));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    // Get notifications from SQLite with pagination (50 per page).
    public List<SavedNotification> getNotifications(int page) {
        List<SavedNotification> list = new ArrayList<>();
        // Pages start at 1 with 50 rows each: page 1 skips 0 rows, page 3 skips 100.
        int skipRaws = (page - 1) * 50;
        SQLiteDatabase db = getReadableDatabase();
        // Newest first, so page 1 always holds the most recent 50 notifications.
        Cursor cursor = db.rawQuery("SELECT * FROM notification ORDER BY notification_timestamp DESC "
                + "LIMIT '" + 50 + "' OFFSET '" + skipRaws + "'", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                SavedNotification model = new SavedNotification();
                model.setId(cursor.getInt(0));
                model.setTimestamp(cursor.getInt(1));
                model.setTitle(cursor.getString(2));
                model.setMessage(cursor.getString(3));
                model.setRead(cursor.getInt(4));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    // Set read notification.
    public boolean setReadNotification(SQLiteDatabase db, int notificationId) {
        // The result is true whenever update does not throw, even if no row had this id. Any
        // exception is swallowed without logging.
        boolean succeed = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("notification_read", 1);
            db.update("notification", cv, "_id = '" + notificationId + "'", null);
            succeed = true;
        } catch (Exception ignored) {}
        return succeed;
    }

    // Get unread notifications count
    public int getUnreadNotificationsCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // COUNT(*) always yields exactly one row, so an empty table gives 0 rather than no row.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM notification WHERE notification_read = '0'", null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    // Save notification to SQLite
    public void saveNotification(SQLiteDatabase db, long timestamp, String title, String message) {
        ContentValues cv = new ContentValues();
        cv.put("notification_timestamp", timestamp);
        cv.put("notification_title", title);
        cv.put("notification_message", message);
        // New notifications start with read = 0, so they count as unread until setReadNotification
        // sets 1.
        cv.put("notification_read", 0);
        try {
            db.insert("notification", null, cv);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper saveNotification: " + e.getMessage());
        }
    }

    /**
     * Returns every client except clientId itself, each with its group name and colour, as
     * candidates to merge into clientId.
     */
    public List<ClientToNote> getClientsToMerge(int clientId) {
        ClientToNote model;
        List<ClientToNote> clients = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM client", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) != clientId) {
                    model = new ClientToNote();
                    model.setClientId(cursor.getInt(0));
                    model.setClientFirestoreId(cursor.getString(2));
                    model.setClientName(cursor.getString(3));
                    model.setClientPhoneNumber(cursor.getString(4));
                    // The client's group is looked up by the id in column 1, one query per client.
                    // If no group row matches, the group name and colour stay unset on the model.
                    // The inner cursor is closed on every pass.
                    Cursor groupCursor = getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'", null);
                    if (groupCursor.moveToFirst()) {
                        model.setClientGroupName(groupCursor.getString(1));
                        model.setClientGroupColor(groupCursor.getInt(2));
                    }
                    groupCursor.close();
                    clients.add(model);
                }
            }
        }
        cursor.close();
        return clients;
    }

    // Move notes and queue entries of the merged client to the kept client, then delete the merged client.
    public ClientDataToDelete mergeClients(SQLiteDatabase db, int clientId, int mergingClientId,
                                           String oldFirestoreId, String newFirestoreId) {
        ClientDataToDelete model = new ClientDataToDelete();
        try {
            ContentValues cv = new ContentValues();
            cv.put("client_id", clientId);
            // Notes and queue entries are moved before the merging client is deleted, so none are
            // left pointing at an id that no longer exists.
            db.update("note", cv, "client_id = " + mergingClientId, null);
            ContentValues cv2 = new ContentValues();
            cv2.put("client_id", clientId);
            db.update("queue", cv2, "client_id = " + mergingClientId, null);
            // The new Firestore id is copied only when the kept client has none, so an existing id
            // is never replaced. A null argument throws here after notes and queue have already
            // moved. The exception is caught and logged.
            if (newFirestoreId.length() > 0 && oldFirestoreId.length() == 0) {
                ContentValues cv3 = new ContentValues();
                cv3.put("firestore_id", newFirestoreId);
                db.update("client", cv3, "_id = " + clientId, null);
            }
            String photoPath = "";
            String thumbPath = "";
            // The paths must be read before the DELETE below, because the row is gone afterwards.
            // If no row matches, both paths stay empty strings.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + mergingClientId + "'", null);
            if (cursor.moveToFirst()) {
                photoPath = cursor.getString(9);
                thumbPath = cursor.getString(10);
            }
            cursor.close();
            model.setPhotoPath(photoPath);
            model.setThumbnailPath(thumbPath);
            // The merging client row is deleted last, after everything that referred to it has
            // been moved and its paths have been read.
            db.execSQL("DELETE FROM client WHERE _id = '" + mergingClientId + "'");
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper mergeClients: " + e.getMessage());
        }
        return model;
    }

    // Drop the data tables and recreate them empty.
    public boolean clearTables(SQLiteDatabase db) {
        boolean succeed = false;
        try {
            db.execSQL("DROP TABLE IF EXISTS note");
            db.execSQL("DROP TABLE IF EXISTS client");
            db.execSQL("DROP TABLE IF EXISTS client_group");
            db.execSQL("DROP TABLE IF EXISTS service");
            db.execSQL("DROP TABLE IF EXISTS weekend");
            db.execSQL("DROP TABLE IF EXISTS queue");
            db.execSQL("DROP TABLE IF EXISTS category_income");
            db.execSQL("DROP TABLE IF EXISTS income");
            db.execSQL("DROP TABLE IF EXISTS category_expense");
            db.execSQL("DROP TABLE IF EXISTS expense");
            db.execSQL("DROP TABLE IF EXISTS selected_service");
            db.execSQL("DROP TABLE IF EXISTS photo");
            // Every column is NOT NULL with a default, so an insert that leaves a column out still
            // produces a complete row. The getString calls above then never see null for these
            // columns.
            db.execSQL("CREATE TABLE note(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL DEFAULT 0, time TEXT NOT NULL DEFAULT '', date TEXT NOT NULL DEFAULT '', client_id INTEGER NOT NULL DEFAULT 0, service_time TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', personal_event INTEGER NOT NULL DEFAULT 0, income INTEGER NOT NULL DEFAULT 0, tips INTEGER NOT NULL DEFAULT 0, expenses INTEGER NOT NULL DEFAULT 0)");
            // This column order is the contract for the positional reads at indexes 0 to 10.
            // client_group defaults to 1, so a client inserted without a group refers to group id
            // 1.
            db.execSQL("CREATE TABLE client(_id INTEGER PRIMARY KEY AUTOINCREMENT, client_group INTEGER NOT NULL DEFAULT 1, firestore_id TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', phone_number TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', instagram TEXT NOT NULL DEFAULT '', facebook TEXT NOT NULL DEFAULT '', telegram TEXT NOT NULL DEFAULT '', photo_path TEXT NOT NULL DEFAULT '', thumbnail_path TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE client_group(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE service(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', time TEXT NOT NULL DEFAULT '', price INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE weekend(_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE queue(_id INTEGER PRIMARY KEY AUTOINCREMENT, client_id INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE category_income(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', icon INTEGER NOT NULL DEFAULT 0, color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE income(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0, amount INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE category_expense(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', icon INTEGER NOT NULL DEFAULT 0, color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE expense(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0, amount INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            // The column names are prefixed with the table name, unlike the other tables. Queries
            // that use these names must keep the prefix.
            db.execSQL("CREATE TABLE selected_service(_id INTEGER PRIMARY KEY AUTOINCREMENT, selected_service_note_id INTEGER NOT NULL DEFAULT 0, selected_service_service_id INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE photo(_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_note_id INTEGER NOT NULL DEFAULT 0, photo_photo_path TEXT NOT NULL DEFAULT '', photo_thumbnail_path TEXT NOT NULL DEFAULT '')");
            succeed = true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper clearTables: " + e.getMessage());
        }
        return succeed;
    }
}
