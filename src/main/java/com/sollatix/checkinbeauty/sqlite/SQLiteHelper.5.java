package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.sollatix.checkinbeauty.models.CreatedNote;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;
import com.sollatix.checkinbeauty.models.WaitingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's note, service, client, queue and photo queries. Rows are read by column
 * position, so note column 1 is the timestamp, 2 the time, 3 the date and 4 the client id;
 * changing a table's column order changes what every read here returns.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /** It deletes a note and also removes the services and photos linked to that note. */
    public boolean deleteNote(SQLiteDatabase db, int noteId) {
        try {
            // The three deletes run as separate statements. If a later one throws, the rows
            // already deleted stay deleted and the method returns false.
            db.execSQL("DELETE FROM note WHERE _id = '" + noteId + "'");
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
            db.execSQL("DELETE FROM photo WHERE photo_note_id = '" + noteId + "'");
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteNote exception: " + e);
            return false;
        }
    }

    /** It returns the times of all notes on a date. */
    public List<String> getDayNotesEmptySeatsTimes(String onDay) {
        List<String> times = new ArrayList<>();
        Cursor notesCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE date = ?",
                new String[]{onDay});
        if (notesCursor.getCount() > 0) {
            while (notesCursor.moveToNext()) {
                // Column 2 of note is the time, so the list holds one entry per note, duplicates
                // included.
                String time = notesCursor.getString(2);
                times.add(time);
            }
        }
        notesCursor.close();
        return times;
    }

    /** It returns the times of the empty, non-personal notes on a date. */
    public List<String> getDayNotesEmptySeatsTimesForCopy(String onDay) {
        List<String> times = new ArrayList<>();
        // client_id 0 with personal_event 0 is how an empty seat is stored, matching the values
        // the empty-seat inserts below write.
        Cursor notesCursor = getReadableDatabase().rawQuery(
                "SELECT * FROM note WHERE date = ? AND client_id = 0 AND personal_event = 0",
                new String[]{onDay});
        if (notesCursor.getCount() > 0) {
            while (notesCursor.moveToNext()) {
                String time = notesCursor.getString(2);
                times.add(time);
            }
        }
        notesCursor.close();
        return times;
    }

    /** It returns the number of clients saved in the app database. */
    public int getClientsCount() {
        int clientsCount = 0;
        Cursor clientsCursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM client", null);
        if (clientsCursor.moveToFirst()) {
            clientsCount = clientsCursor.getInt(0);
        }
        clientsCursor.close();
        return clientsCount;
    }

    /** It moves an existing note to another empty time without creating a new note. */
    public boolean transferNoteOnDay(SQLiteDatabase db, int noteId, long newDay, String newDate, String newTime) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", newDay);
        cv.put("date", newDate);
        cv.put("time", newTime);
        try {
            // The row count is not checked, so an id with no row still returns true.
            db.update("note", cv, "_id = '" + noteId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper transferNoteOnDay exception: " + e);
            return false;
        }
    }

    /** It moves a note and immediately creates a new empty note in the old time slot. */
    public CreatedNote transferNoteOnDayAndCreateEmptySeat(SQLiteDatabase db, int noteId, long newDay, String newDate, String newTime) {
        long oldDay = 0;
        String oldTime = "";
        String oldDate = "";
        int newNoteId = 0;
        try {
            // The old slot must be read before the update below overwrites it. If no note has this
            // id, the old values stay 0 and "" and an empty seat is still inserted with them.
            Cursor noteCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
            if (noteCursor.moveToFirst()) {
                oldDay = noteCursor.getLong(1);
                oldTime = noteCursor.getString(2);
                oldDate = noteCursor.getString(3);
            }
            noteCursor.close();
            ContentValues cv = new ContentValues();
            cv.put("timestamp", newDay);
            cv.put("date", newDate);
            cv.put("time", newTime);
            db.update("note", cv, "_id = '" + noteId + "'", null);

            ContentValues cv2 = new ContentValues();
            cv2.put("timestamp", oldDay);
            cv2.put("time", oldTime);
            cv2.put("date", oldDate);
            cv2.put("client_id", 0);
            cv2.put("service_time", "");
            cv2.put("comment", "");
            cv2.put("personal_event", 0);
            cv2.put("income", 0);
            cv2.put("tips", 0);
            cv2.put("expenses", 0);
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the returned id
            // can be -1 as well as a real id.
            newNoteId = (int) db.insert("note", null, cv2);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper transferNoteOnDayAndCreateEmptySeat exception: " + e);
            // Reset so callers see day 0 and an empty time on failure. The moved note may already
            // be updated when the exception comes from the insert.
            oldDay = 0;
            oldTime = "";
        }
        // The id, timestamp and time describe the new empty seat left behind, not the moved note.
        return new CreatedNote(newNoteId, oldDay, oldTime);
    }

    /** It places one existing note into an occupied seat and removes the note that was replaced. */
    public boolean transferNoteOnNote(SQLiteDatabase db, int noteId, long newDay, String newTime, String newDate, int oldNoteId) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", newDay);
        cv.put("time", newTime);
        cv.put("date", newDate);
        try {
            db.update("note", cv, "_id = '" + noteId + "'", null);
            // Runs after the move, so a failed update leaves the occupied note in place. A failed
            // delete leaves both notes at the same slot and returns false.
            db.execSQL("DELETE FROM note WHERE _id = '" + oldNoteId + "'");
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper transferNoteOnNote exception: " + e);
            return false;
        }
    }

    /** It places the moved note into an occupied seat, deletes the replaced note, and creates an empty seat in its old place. */
    public CreatedNote transferNoteOnNoteAndCreateEmptySeat(SQLiteDatabase db, int noteId, long newDay, String newTime, String newDate, int oldNoteId) {
        long oldDay = 0;
        String oldTime = "";
        String oldDate = "";
        int newNoteId = 0;
        try {
            Cursor noteCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
            if (noteCursor.moveToFirst()) {
                oldDay = noteCursor.getLong(1);
                oldTime = noteCursor.getString(2);
                oldDate = noteCursor.getString(3);
            }
            noteCursor.close();
            ContentValues cv = new ContentValues();
            cv.put("timestamp", newDay);
            cv.put("time", newTime);
            cv.put("date", newDate);
            db.update("note", cv, "_id = '" + noteId + "'", null);
            // Order: the moved note takes the new slot, the note that held that slot is deleted,
            // and then an empty seat is created where the moved note used to be.
            db.execSQL("DELETE FROM note WHERE _id = '" + oldNoteId + "'");

            ContentValues cv2 = new ContentValues();
            cv2.put("timestamp", oldDay);
            cv2.put("time", oldTime);
            cv2.put("date", oldDate);
            cv2.put("client_id", 0);
            cv2.put("service_time", "");
            cv2.put("comment", "");
            cv2.put("personal_event", 0);
            cv2.put("income", 0);
            cv2.put("tips", 0);
            cv2.put("expenses", 0);
            newNoteId = (int) db.insert("note", null, cv2);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper transferNoteOnNoteAndCreateEmptySeat exception: " + e);
            oldDay = 0;
            oldTime = "";
        }
        return new CreatedNote(newNoteId, oldDay, oldTime);
    }

    /** It stores income, tips, and expenses for one selected note. */
    public boolean saveNoteFinance(SQLiteDatabase db, int noteId, int income, int tips, int expenses) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("income", income);
            cv.put("tips", tips);
            cv.put("expenses", expenses);
            db.update("note", cv, "_id = '" + noteId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper saveNoteFinance exception: " + e);
            return false;
        }
    }

    /** It updates the selected note and its selected service rows, creating a new service if a name is given. */
    public boolean updateNoteClientAndServices(SQLiteDatabase db, int noteId, String time, String duration, String comment, int personalEvent,
                                               int income, int tips, int expenses, List<Integer> selectedServiceIdList, String newServiceName) {
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("service_time", duration);
        cv.put("comment", comment);
        cv.put("personal_event", personalEvent);
        cv.put("income", income);
        cv.put("tips", tips);
        cv.put("expenses", expenses);
        try {
            db.update("note", cv, "_id = '" + noteId + "'", null);
            // Selected services are replaced wholesale. An empty list leaves the note with none. A
            // null list throws after the old rows are gone, and the method returns false with the
            // note already updated.
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
            for (int i = 0; i < selectedServiceIdList.size(); i++) {
                ContentValues cv2 = new ContentValues();
                cv2.put("selected_service_note_id", noteId);
                cv2.put("selected_service_service_id", selectedServiceIdList.get(i));
                db.insert("selected_service", null, cv2);
            }
            // An empty name adds no service; a null name throws and returns false after the
            // earlier writes are done.
            if (newServiceName.length() > 0) {
                ContentValues cv4 = new ContentValues();
                cv4.put("time", "");
                cv4.put("price", 0);
                cv4.put("name", newServiceName);
                int serviceId = (int) db.insert("service", null, cv4);
                // Only a positive row id is linked, so a failed insert of -1 adds no
                // selected_service row.
                if (serviceId > 0) {
                    ContentValues cv5 = new ContentValues();
                    cv5.put("selected_service_note_id", noteId);
                    cv5.put("selected_service_service_id", serviceId);
                    db.insert("selected_service", null, cv5);
                }
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper updateNoteClientAndServices error: " + e);
            return false;
        }
    }

    /** It returns the waiting queue and removes queue rows that no longer point to an existing client. */
    public List<WaitingClient> getWaitingList(SQLiteDatabase db) {
        List<WaitingClient> waitingList = new ArrayList<>();
        // First pass: every queue row whose client no longer exists is deleted. The second query
        // below then reads only the rows that remain.
        Cursor queueCoursor = getReadableDatabase().rawQuery("SELECT * FROM queue", null);
        if (queueCoursor.getCount() > 0) {
            while (queueCoursor.moveToNext()) {
                Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + queueCoursor.getInt(1) + "'", null);
                if (!clientCursor.moveToFirst()) {
                    // Deletes by client id, so every queue row for that client goes, not only the
                    // current one.
                    db.execSQL("DELETE FROM queue WHERE client_id = '" + queueCoursor.getInt(1) + "'");
                    Log.d("FS", "deleted: " + queueCoursor.getInt(1));
                }
                clientCursor.close();
            }
        }
        queueCoursor.close();
        Cursor queueCursor = getReadableDatabase().rawQuery("SELECT * FROM queue", null);
        if (queueCursor.getCount() > 0) {
            while (queueCursor.moveToNext()) {
                WaitingClient waitingClient = new WaitingClient();
                // Queue columns are 0 id, 1 client id and 2 comment. Client columns 1, 2 and 3 are
                // group id, firestore id and name. Client_group columns 1 and 2 are name and
                // color.
                waitingClient.setId(queueCursor.getInt(0));
                waitingClient.setClientId(queueCursor.getInt(1));
                waitingClient.setComment(queueCursor.getString(2));
                Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + queueCursor.getInt(1) + "'", null);
                if (clientCursor.moveToFirst()) {
                    waitingClient.setClientFirestoreId(clientCursor.getString(2));
                    waitingClient.setClientName(clientCursor.getString(3));
                    Cursor clientGroupCursor = getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + clientCursor.getInt(1) + "'", null);
                    if (clientGroupCursor.moveToFirst()) {
                        waitingClient.setGroupName(clientGroupCursor.getString(1));
                        waitingClient.setGroupColor(clientGroupCursor.getInt(2));
                    }
                    clientGroupCursor.close();
                }
                clientCursor.close();
                // The entry is added even when the client or group lookup finds nothing, leaving
                // those fields unset.
                waitingList.add(waitingClient);
            }
        }
        queueCursor.close();
        return waitingList;
    }

    /** It adds an existing local client to the waiting queue. */
    public boolean addClientToWaitingList(SQLiteDatabase db, int existentClientId, String comment) {
        ContentValues cv = new ContentValues();
        cv.put("client_id", existentClientId);
        cv.put("comment", comment);
        try {
            db.insert("queue", null, cv);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addClientToWaitingList exception: " + e);
            return false;
        }
    }

    /** It creates a client, unless one with the same name or phone number exists, and adds that client to the waiting queue. */
    public boolean createClientAndAddToWaitingList(SQLiteDatabase db, String name, String phone, String comment, String queueComment) {
        boolean result = false;
        ContentValues cv = new ContentValues();
        // New clients go into group 1 with empty firestore id, social and photo fields.
        cv.put("client_group", 1);
        cv.put("firestore_id", "");
        cv.put("name", name);
        cv.put("phone_number", phone);
        cv.put("comment", comment);
        cv.put("instagram", "");
        cv.put("facebook", "");
        cv.put("telegram", "");
        cv.put("photo_path", "");
        cv.put("thumbnail_path", "");
        try {
            // A client with the same exact name blocks creation, and nothing is queued. The phone
            // check only runs for a non-empty phone, so many clients may share an empty phone.
            Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE name = ?",
                    new String[]{name});
            if (clientCursor.moveToFirst()) {
                result = false;
            } else {
                if (phone.length() > 0) {
                    Cursor clientPhoneCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?",
                            new String[]{phone});
                    if (clientPhoneCursor.moveToFirst()) {
                        result = false;
                    } else {
                        // The new client's row id becomes the queue row's client_id.
                        long result2 = db.insert("client", null, cv);
                        ContentValues cv2 = new ContentValues();
                        cv2.put("client_id", result2);
                        cv2.put("comment", queueComment);
                        db.insert("queue", null, cv2);
                        result = true;
                    }
                    clientPhoneCursor.close();
                } else {
                    long result2 = db.insert("client", null, cv);
                    ContentValues cv2 = new ContentValues();
                    cv2.put("client_id", result2);
                    cv2.put("comment", queueComment);
                    db.insert("queue", null, cv2);
                    result = true;
                }
            }
            clientCursor.close();
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper createClientAndAddToWaitingList exception: " + e);
        }
        // False means a duplicate name or phone, or an exception; true means both inserts were
        // issued.
        return result;
    }

    /** It removes one client from the waiting queue. */
    public boolean removeClientFromWaitingList(SQLiteDatabase db, int queueId) {
        try {
            db.execSQL("DELETE FROM queue WHERE _id = '" + queueId + "'");
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper removeClientFromWaitingList exception: " + e);
            return false;
        }
    }

    /** It creates a day note from a waiting client and removes that client from the queue. */
    public CreatedNote noteToDayFromWaitingList(SQLiteDatabase db, long newDay, int newNoteTimeInminutes,
                                                int defaultBreakTime, String newNoteDate, int clientId, String comment, int queueId) {
        String noteTimeValue = "";
        int newNoteId = 0;
        try {
            // Finds the latest time on the date. Times are read as "HH:mm": hours from characters
            // 0 and 1, minutes from 3 and 4. Empty times are skipped. A shorter or non-numeric
            // time throws, which returns an empty CreatedNote and keeps the queue row.
            Cursor selectedDayNotesCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE date = ?",
                    new String[]{newNoteDate});
            int endTimeInMinutes = 0;
            if (selectedDayNotesCursor.getCount() > 0) {
                while (selectedDayNotesCursor.moveToNext()) {
                    String noteTime = selectedDayNotesCursor.getString(2);
                    if (noteTime.length() > 0) {
                        int hours = Integer.parseInt(noteTime.substring(0, 2));
                        int minutes = Integer.parseInt(noteTime.substring(3, 5));
                        int timeInMinutes = (hours * 60) + minutes;
                        if (timeInMinutes > endTimeInMinutes) {
                            endTimeInMinutes = timeInMinutes;
                        }
                    }
                }
            }
            selectedDayNotesCursor.close();
            // The new note goes after the latest note of the day, capped at 23:59
            if (endTimeInMinutes > 0) {
                // Example: latest note at 18:30 is 1110 minutes, plus a 30 minute break gives
                // 1140, formatted "19:00". From 23:45, 1425 + 30 = 1455, which is capped to 1439,
                // formatted "23:59".
                int newNoteVauleInTime = endTimeInMinutes + defaultBreakTime;
                if (newNoteVauleInTime > 1439) newNoteVauleInTime = 1439;
                int newNoteTimeHours = newNoteVauleInTime / 60;
                int newNoteTimeMinutes = newNoteVauleInTime % 60;
                noteTimeValue = String.format("%02d", newNoteTimeHours) + ":" + String.format("%02d", newNoteTimeMinutes);
            } else {
                // Used when no note had a time, or every note is at 00:00, since both leave
                // endTimeInMinutes at 0. This value is not capped: 540 gives "09:00", but 1500
                // gives "25:00".
                int newNoteTimeHours = newNoteTimeInminutes / 60;
                int newNoteTimeMinutes = newNoteTimeInminutes % 60;
                noteTimeValue = String.format("%02d", newNoteTimeHours) + ":" + String.format("%02d", newNoteTimeMinutes);
            }
            ContentValues cv = new ContentValues();
            cv.put("timestamp", newDay);
            cv.put("time", noteTimeValue);
            cv.put("date", newNoteDate);
            cv.put("client_id", clientId);
            cv.put("service_time", "");
            cv.put("comment", comment);
            cv.put("personal_event", 0);
            cv.put("income", 0);
            cv.put("tips", 0);
            cv.put("expenses", 0);
            newNoteId = (int) db.insert("note", null, cv);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper noteToDayFromWaitingList exception: " + e);
            // No note was created, so the queue row is left in place.
            return new CreatedNote(newNoteId, 0L, "");
        }
        // The queue delete has its own try so a failure here still returns the created note.
        try {
            db.execSQL("DELETE FROM queue WHERE _id = '" + queueId + "'");
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper noteToDayFromWaitingList exception: " + e);
        }
        return new CreatedNote(newNoteId, newDay, noteTimeValue);
    }

    /** It assigns a waiting client to an existing day note and removes that client from the queue. */
    public boolean noteToNoteFromWaitingList(SQLiteDatabase db, int noteId, int clientId, String comment, int queueId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("client_id", clientId);
            cv.put("comment", comment);
            db.update("note", cv, "_id = '" + noteId + "'", null);
            db.execSQL("DELETE FROM queue WHERE _id = '" + queueId + "'");
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper noteToNoteFromWaitingList exception: " + e);
            return false;
        }
    }

    /** It returns a page of ten saved note photos together with note, client, and client group context. */
    public List<StorageNotePhoto> getStorageNotePhotos(int photoReportPage) {
        List<StorageNotePhoto> storageNotePhotos = new ArrayList<>();
        // Pages start at 1, newest photo first: page 1 is offset 0, page 3 is offset 20.
        Cursor photosCursor = getReadableDatabase().rawQuery("SELECT * FROM photo ORDER BY _id DESC" +
                " LIMIT '10'" +
                " OFFSET '" + ((photoReportPage - 1) * 10) + "'", null);
        if (photosCursor.getCount() > 0) {
            while (photosCursor.moveToNext()) {
                StorageNotePhoto storageNotePhoto = new StorageNotePhoto();
                storageNotePhoto.setId(photosCursor.getInt(0));
                storageNotePhoto.setNoteId(photosCursor.getInt(1));
                storageNotePhoto.setPhotoPath(photosCursor.getString(2));
                storageNotePhoto.setThumbnailPath(photosCursor.getString(3));
                // Photo column 1 is the note id. If the note, client or group is gone, the photo
                // is still returned with those fields unset.
                Cursor noteCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + photosCursor.getInt(1) + "'", null);
                if (noteCursor.moveToFirst()) {
                    storageNotePhoto.setTimestamp(noteCursor.getLong(1));
                    storageNotePhoto.setTime(noteCursor.getString(2));
                    storageNotePhoto.setClientId(noteCursor.getInt(4));
                    Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + noteCursor.getInt(4) + "'", null);
                    if (clientCursor.moveToFirst()) {
                        storageNotePhoto.setClientFirestoreId(clientCursor.getString(2));
                        storageNotePhoto.setClientName(clientCursor.getString(3));
                        Cursor clientGroupCursor = getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + clientCursor.getInt(1) + "'", null);
                        if (clientGroupCursor.moveToFirst()) {
                            storageNotePhoto.setClientGroupName(clientGroupCursor.getString(1));
                            storageNotePhoto.setClientGroupColor(clientGroupCursor.getInt(2));
                        }
                        clientGroupCursor.close();
                    }
                    clientCursor.close();
                }
                noteCursor.close();
                storageNotePhotos.add(storageNotePhoto);
            }
        }
        photosCursor.close();
        return storageNotePhotos;
    }

    /** It returns the current waiting queue size. */
    public int getQueueCount() {
        int queueCount = 0;
        Cursor queueCursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM queue", null);
        if (queueCursor.moveToFirst()) {
            queueCount = queueCursor.getInt(0);
        }
        queueCursor.close();
        return queueCount;
    }
}
