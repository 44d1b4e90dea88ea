package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Creates a client, a note for that client and the note's service links in one call. It
     * returns the new note id, or 0 when a client with the same name or phone already exists or an
     * exception was thrown. Reads go through getReadableDatabase() while every write goes through
     * db.
     */
    public int createClientAddNoteAddServices(SQLiteDatabase db, String clientName, String clientPhone,
                                              String clientComment, long timestamp, String time,
                                              String date, String serviceTime, String noteComment,
                                              int personalEvent, int income, int tips,
                                              int expenses, List<Integer> selectedServices, String serviceName) {
        ContentValues values;
        int noteId = 0;

        try {
            values = new ContentValues();
            values.put("client_group", 1);
            values.put("firestore_id", "");
            values.put("name", clientName);
            values.put("phone_number", clientPhone);
            values.put("comment", clientComment);
            values.put("instagram", "");
            values.put("facebook", "");
            values.put("telegram", "");
            values.put("photo_path", "");
            values.put("thumbnail_path", "");

            // A client with the same name (or phone number) must not be created twice
            Cursor cursorName = getReadableDatabase().rawQuery("SELECT * FROM client WHERE name = ?", new String[]{clientName});

            // No client row is written when the name is already taken. Nothing else is written
            // either, and noteId stays 0.
            if (!cursorName.moveToFirst()) {
                // The phone check runs only for a non-empty phone, so any number of clients may
                // have an empty phone number.
                if (clientPhone.length() > 0) {
                    Cursor cursorPhone = getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?", new String[]{clientPhone});
                    if (!cursorPhone.moveToFirst()) {
                        long clientId = db.insert("client", null, values);

                        values = new ContentValues();
                        values.put("timestamp", timestamp);
                        values.put("time", time);
                        values.put("date", date);
                        values.put("client_id", clientId);
                        values.put("service_time", serviceTime);
                        values.put("comment", noteComment);
                        values.put("personal_event", personalEvent);
                        values.put("income", income);
                        values.put("tips", tips);
                        values.put("expenses", expenses);

                        // The row id comes back as a long and is narrowed to int here.
                        // SQLiteDatabase.insert returns -1 on failure without throwing, and that
                        // -1 would be returned as the note id.
                        noteId = (int) db.insert("note", null, values);

                        for (int i = 0; i < selectedServices.size(); i++) {
                            values = new ContentValues();
                            values.put("selected_service_note_id", noteId);
                            values.put("selected_service_service_id", selectedServices.get(i));

                            db.insert("selected_service", null, values);
                        }

                        // A non-empty serviceName creates a new service row with empty time and
                        // price 0, and links it to this note. An existing service with the same
                        // name is not looked up first.
                        if (serviceName.length() > 0) {
                            values = new ContentValues();
                            values.put("time", "");
                            values.put("price", 0);
                            values.put("name", serviceName);

                            int insertServiceId = (int) db.insert("service", null, values);
                            // insert returns -1 on failure, so the link row is written only for a
                            // real service id.
                            if (insertServiceId > 0) {
                                values = new ContentValues();
                                values.put("selected_service_note_id", noteId);
                                values.put("selected_service_service_id", insertServiceId);
                                db.insert("selected_service", null, values);
                            }
                        }
                    }
                    cursorPhone.close();
                } else {
                    // This branch repeats the note and service writes of the phone branch above. A
                    // change to the note columns has to be made in both.
                    long clientId = db.insert("client", null, values);

                    values = new ContentValues();
                    values.put("timestamp", timestamp);
                    values.put("time", time);
                    values.put("date", date);
                    values.put("client_id", clientId);
                    values.put("service_time", serviceTime);
                    values.put("comment", noteComment);
                    values.put("personal_event", personalEvent);
                    values.put("income", income);
                    values.put("tips", tips);
                    values.put("expenses", expenses);

                    noteId = (int) db.insert("note", null, values);

                    for (int i = 0; i < selectedServices.size(); i++) {
                        values = new ContentValues();
                        values.put("selected_service_note_id", noteId);
                        values.put("selected_service_service_id", selectedServices.get(i));

                        db.insert("selected_service", null, values);
                    }

                    if (serviceName.length() > 0) {
                        values = new ContentValues();
                        values.put("time", "");
                        values.put("price", 0);
                        values.put("name", serviceName);

                        int insertServiceId = (int) db.insert("service", null, values);
                        if (insertServiceId > 0) {
                            values = new ContentValues();
                            values.put("selected_service_note_id", noteId);
                            values.put("selected_service_service_id", insertServiceId);
                            db.insert("selected_service", null, values);
                        }
                    }
                }

            }
            cursorName.close();

        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper createClientAndAddNote error: " + ex);
        }
        return noteId;
    }

    /**
     * Builds a Note from its row, then loads its client, the client's group, its services and its
     * photos. If no row has that id, an empty Note is returned with none of its fields set here.
     */
    public Note getNote(int noteId) {
        Note note = new Note();
        Cursor cursorNote;
        Cursor cursorClient;
        Cursor cursorClientGroup;
        Cursor cursorSelectedService;
        Cursor cursorService;
        Cursor cursorPhoto;

        cursorNote = getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
        if (cursorNote.moveToFirst()) {
            // Columns are read by position from SELECT *. The order is _id, timestamp, time, date,
            // client_id, service_time, comment, personal_event, income, tips, expenses, and a
            // change to the note table's column order breaks these reads.
            note.setId(cursorNote.getInt(0));
            note.setTimestamp(cursorNote.getLong(1));
            note.setTime(cursorNote.getString(2));
            note.setDate(cursorNote.getString(3));
            note.setClientId(cursorNote.getInt(4));
            note.setServiceTime(cursorNote.getString(5));
            note.setComment(cursorNote.getString(6));
            note.setPersonalEvent(cursorNote.getInt(7));
            note.setIncome(cursorNote.getInt(8));
            note.setTips(cursorNote.getInt(9));
            note.setExpenses(cursorNote.getInt(10));
            note.setMasterFirestoreId("");

            // The client, services and photos are loaded only when client_id > 0. A note whose
            // client_id is 0 comes back without a client, and setServices and setPhotos are never
            // called for it.
            if (cursorNote.getInt(4) > 0) {
                cursorClient = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + cursorNote.getInt(4) + "'", null);
                if (cursorClient.moveToFirst()) {
                    Client client = new Client();
                    client.setId(cursorClient.getInt(0));
                    client.setGroupId(cursorClient.getInt(1));
                    client.setFirestoreId(cursorClient.getString(2));
                    client.setName(cursorClient.getString(3));
                    client.setPhoneNumber(cursorClient.getString(4));
                    client.setComment(cursorClient.getString(5));
                    client.setInstagram(cursorClient.getString(6));
                    client.setFacebook(cursorClient.getString(7));
                    client.setTelegram(cursorClient.getString(8));
                    client.setPhotoPath(cursorClient.getString(9));
                    client.setThumbnailPath(cursorClient.getString(10));
                    client.setDeleted(false);

                    // Column 1 of client is the group id. The group is attached only when a
                    // matching client_group row exists.
                    cursorClientGroup = getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + cursorClient.getInt(1) + "'", null);
                    if (cursorClientGroup.moveToFirst()) {
                        ClientGroup clientGroup = new ClientGroup();
                        clientGroup.setId(cursorClientGroup.getInt(0));
                        clientGroup.setName(cursorClientGroup.getString(1));
                        clientGroup.setColor(cursorClientGroup.getInt(2));
                        client.setClientGroup(clientGroup);
                    }
                    cursorClientGroup.close();

                    note.setClient(client);
                }
                cursorClient.close();

                List<Service> selectedServices = new ArrayList<>();
                cursorSelectedService = getReadableDatabase().rawQuery("SELECT * FROM selected_service WHERE selected_service_note_id = '" + noteId + "'", null);
                // The cursor starts before the first row, so moveToNext also visits the first row.
                if (cursorSelectedService.getCount() > 0) {
                    while (cursorSelectedService.moveToNext()) {
                        // Column 2 of selected_service is read as the service id. This relies on
                        // the table's column order.
                        int selectedService = cursorSelectedService.getInt(2);
                        cursorService = getReadableDatabase().rawQuery("SELECT * FROM service WHERE _id = '" + selectedService + "'", null);
                        if (cursorService.moveToFirst()) {
                            Service service = new Service();
                            service.setId(cursorService.getInt(0));
                            service.setName(cursorService.getString(1));
                            service.setTime(cursorService.getString(2));
                            service.setPrice(cursorService.getInt(3));
                            // Services loaded here are always marked as not selected, whatever
                            // links them to the note.
                            service.setSelected(false);
                            selectedServices.add(service);
                        }
                        cursorService.close();
                    }
                }
                cursorSelectedService.close();
                note.setServices(selectedServices);

                List<Photo> photos = new ArrayList<>();
                cursorPhoto = getReadableDatabase().rawQuery("SELECT * FROM photo WHERE photo_note_id = '" + noteId + "'", null);
                if (cursorPhoto.getCount() > 0) {
                    while (cursorPhoto.moveToNext()) {
                        Photo photo = new Photo();
                        photo.setId(cursorPhoto.getInt(0));
                        photo.setNoteId(cursorPhoto.getInt(1));
                        photo.setPhotoPath(cursorPhoto.getString(2));
                        photo.setThumbnailPath(cursorPhoto.getString(3));
                        photos.add(photo);
                    }
                }
                cursorPhoto.close();
                note.setPhotos(photos);
            }
        }
        cursorNote.close();
        return note;
    }

    /**
     * Rewrites every note column and adds service links. Existing selected_service rows for this
     * note are kept, so passing ids that are already linked adds them a second time. Only an
     * exception makes this return false. An update that matches no row still returns true.
     */
    public boolean updateNoteAddServices(SQLiteDatabase db, int noteId, long timestamp, String time,
                                         String date, int clientId, String serviceTime,
                                         String comment, int personalEvent, int income,
                                         int tips, int expenses, List<Integer> selectedServices, String serviceName) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("time", time);
        values.put("date", date);
        values.put("client_id", clientId);
        values.put("service_time", serviceTime);
        values.put("comment", comment);
        values.put("personal_event", personalEvent);
        values.put("income", income);
        values.put("tips", tips);
        values.put("expenses", expenses);

        boolean isOk = true;
        try {
            db.update("note", values, "_id = '" + noteId + "'", null);

            for (int i = 0; i < selectedServices.size(); i++) {
                values = new ContentValues();
                values.put("selected_service_note_id", noteId);
                values.put("selected_service_service_id", selectedServices.get(i));
                db.insert("selected_service", null, values);
            }

            if (serviceName.length() > 0) {
                values = new ContentValues();
                values.put("time", "");
                values.put("price", 0);
                values.put("name", serviceName);

                int insertServiceId = (int) db.insert("service", null, values);
                if (insertServiceId > 0) {
                    values = new ContentValues();
                    values.put("selected_service_note_id", noteId);
                    values.put("selected_service_service_id", insertServiceId);
                    db.insert("selected_service", null, values);
                }
            }
        } catch (Exception ex) {
            isOk = false;
            Log.d("FS", "SQLiteHelper updateNoteAddServices error: " + ex);
        }

        return isOk;
    }

    /**
     * Only the note row is deleted. selected_service and photo rows carrying this note id are not
     * touched here.
     */
    public boolean deleteEmptySeat(SQLiteDatabase db, int noteId) {
        boolean isOk = true;
        try {
            db.execSQL("DELETE FROM note WHERE _id = '" + noteId + "'");
        } catch (Exception ex) {
            isOk = false;
            Log.d("FS", "SQLiteHelper deleteEmptySeat error: " + ex);
        }
        return isOk;
    }

    /**
     * Same duplicate rule as createClientAddNoteAddServices, but it fills an existing note instead
     * of inserting one. It returns false when the name or the non-empty phone is already taken,
     * and in that case nothing is written.
     */
    public boolean createClientUpdateNoteAddServices(SQLiteDatabase db, String clientName, String clientPhone,
                                                     String clientComment, int noteId, long timestamp, String time,
                                                     String date, String serviceTime, String noteComment,
                                                     int personalEvent, int income, int tips,
                                                     int expenses, List<Integer> selectedServices, String serviceName) {
        boolean isOk = true;
        ContentValues values;
        Cursor cursorName;
        Cursor cursorPhone;

        try {
            values = new ContentValues();
            values.put("client_group", 1);
            values.put("firestore_id", "");
            values.put("name", clientName);
            values.put("phone_number", clientPhone);
            values.put("comment", clientComment);
            values.put("instagram", "");
            values.put("facebook", "");
            values.put("telegram", "");
            values.put("photo_path", "");
            values.put("thumbnail_path", "");

            // A client with the same name (or phone number) must not be created twice
            cursorName = getReadableDatabase().rawQuery("SELECT * FROM client WHERE name = ?", new String[]{clientName});
            if (!cursorName.moveToFirst()) {
                if (clientPhone.length() > 0) {
                    cursorPhone = getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?", new String[]{clientPhone});
                    if (!cursorPhone.moveToFirst()) {
                        long clientId = db.insert("client", null, values);

                        values = new ContentValues();
                        values.put("timestamp", timestamp);
                        values.put("time", time);
                        values.put("date", date);
                        values.put("client_id", clientId);
                        values.put("service_time", serviceTime);
                        values.put("comment", noteComment);
                        values.put("personal_event", personalEvent);
                        values.put("income", income);
                        values.put("tips", tips);
                        values.put("expenses", expenses);
                        // The note is pointed at the new client id and all its fields are
                        // overwritten. Existing service links are kept and the new ones are added
                        // to them.
                        db.update("note", values, "_id = '" + noteId + "'", null);

                        for (int i = 0; i < selectedServices.size(); i++) {
                            values = new ContentValues();
                            values.put("selected_service_note_id", noteId);
                            values.put("selected_service_service_id", selectedServices.get(i));
                            db.insert("selected_service", null, values);
                        }

                        if (serviceName.length() > 0) {
                            values = new ContentValues();
                            values.put("time", "");
                            values.put("price", 0);
                            values.put("name", serviceName);

                            int insertServiceId = (int) db.insert("service", null, values);
                            if (insertServiceId > 0) {
                                values = new ContentValues();
                                values.put("selected_service_note_id", noteId);
                                values.put("selected_service_service_id", insertServiceId);
                                db.insert("selected_service", null, values);
                            }
                        }
                    } else {
                        isOk = false;
                    }
                    cursorPhone.close();
                } else {
                    // This branch is for an empty phone. Only the name was checked, and the writes
                    // match the phone branch above.
                    long clientId = db.insert("client", null, values);

                    values = new ContentValues();
                    values.put("timestamp", timestamp);
                    values.put("time", time);
                    values.put("date", date);
                    values.put("client_id", clientId);
                    values.put("service_time", serviceTime);
                    values.put("comment", noteComment);
                    values.put("personal_event", personalEvent);
                    values.put("income", income);
                    values.put("tips", tips);
                    values.put("expenses", expenses);
                    db.update("note", values, "_id = '" + noteId + "'", null);

                    for (int i = 0; i < selectedServices.size(); i++) {
                        values = new ContentValues();
                        values.put("selected_service_note_id", noteId);
                        values.put("selected_service_service_id", selectedServices.get(i));
                        db.insert("selected_service", null, values);
                    }

                    if (serviceName.length() > 0) {
                        values = new ContentValues();
                        values.put("time", "");
                        values.put("price", 0);
                        values.put("name", serviceName);

                        int insertServiceId = (int) db.insert("service", null, values);
                        if (insertServiceId > 0) {
                            values = new ContentValues();
                            values.put("selected_service_note_id", noteId);
                            values.put("selected_service_service_id", insertServiceId);
                            db.insert("selected_service", null, values);
                        }
                    }
                }
            } else {
                isOk = false;
            }
            cursorName.close();
        } catch (Exception ex) {
            isOk = false;
            Log.d("FS", "SQLiteHelper createClientAndUpdateNote error: " + ex);
        }
        return isOk;
    }

    public int getStoragePhotoCount() {
        // 5000 is returned only when the count query yields no row. Otherwise the result is the
        // real row count of photo.
        int result = 5000;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM photo", null);
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a note for an existing client and links its services. It returns the new note id, or
     * 0 if an exception was thrown before the id was assigned.
     */
    public int addNoteAndServices(SQLiteDatabase db, long timestamp, String time, String date, int clientId,
                                  String serviceTime, String comment, int personalEvent, int income,
                                  int tips, int expenses, List<Integer> selectedServices, String serviceName) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("time", time);
        values.put("date", date);
        values.put("client_id", clientId);
        values.put("service_time", serviceTime);
        values.put("comment", comment);
        values.put("personal_event", personalEvent);
        values.put("income", income);
        values.put("tips", tips);
        values.put("expenses", expenses);

        int noteId = 0;
        try {
            long newRowId = db.insert("note", null, values);

            for (int i = 0; i < selectedServices.size(); i++) {
                values = new ContentValues();
                // The long row id is used directly for the links. The int copy used for the new
                // service link and the return value is made only after this loop.
                values.put("selected_service_note_id", newRowId);
                values.put("selected_service_service_id", selectedServices.get(i));
                db.insert("selected_service", null, values);
            }
            noteId = (int) newRowId;

            if (serviceName.length() > 0) {
                values = new ContentValues();
                values.put("time", "");
                values.put("price", 0);
                values.put("name", serviceName);
                int insertServiceId = (int) db.insert("service", null, values);
                if (insertServiceId > 0){
                    values = new ContentValues();
                    values.put("selected_service_note_id", noteId);
                    values.put("selected_service_service_id", insertServiceId);
                    db.insert("selected_service", null, values);
                }
            }
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper addNoteAndServices exception: " + ex);
        }
        return noteId;
    }

    /**
     * The note keeps its timestamp, time and date, so the slot itself remains. Client, money
     * fields and comment are cleared, and the note's service links and photos are deleted.
     * personalEvent is written as given.
     */
    public boolean removeClientFromNote(SQLiteDatabase db, int noteId, int personalEvent) {
        boolean isOk = true;
        ContentValues values = new ContentValues();
        values.put("client_id", 0);
        values.put("service_time", "");
        values.put("comment", "");
        values.put("personal_event", personalEvent);
        values.put("income", 0);
        values.put("tips", 0);
        values.put("expenses", 0);

        try {
            // The update runs before the deletes. If a delete throws, the note is already cleared
            // while some links or photos remain, and false is returned.
            db.update("note", values, "_id = '" + noteId + "'", null);
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
            db.execSQL("DELETE FROM photo WHERE photo_note_id = '" + noteId + "'");
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper removeClientFromNote exception: " + ex);
            isOk = false;
        }
        return isOk;
    }

    public List<Photo> getAllStoragePhotos() {
        List<Photo> photos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM photo", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Photo photo = new Photo();
                photo.setId(cursor.getInt(0));
                photo.setNoteId(cursor.getInt(1));
                photo.setPhotoPath(cursor.getString(2));
                photo.setThumbnailPath(cursor.getString(3));
                photos.add(photo);
            }
        }
        cursor.close();
        return photos;
    }

    /**
     * Returns the new photo id. It returns -1 when insert reports a failure and 0 when an
     * exception is thrown.
     */
    public int addNotePhoto(SQLiteDatabase db, int noteId, String photoPath, String thumbnailPath) {
        long newPhotoId = 0;

        ContentValues values = new ContentValues();
        values.put("photo_note_id", noteId);
        values.put("photo_photo_path", photoPath);
        values.put("photo_thumbnail_path", thumbnailPath);

        try {
            newPhotoId = db.insert("photo", null, values);
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper addNotePhoto exception: " + ex);
        }
        return (int) newPhotoId;
    }

    /**
     * The given photoId is written as _id instead of letting SQLite assign one, so the id stays
     * the same as the caller's. If that _id already exists the insert fails, and nothing is
     * reported to the caller.
     */
    public void addNotePhotoMigrateToDevice(SQLiteDatabase db, int photoId, int noteId, String photoPath, String thumbnailPath) {
        ContentValues values = new ContentValues();
        values.put("_id", photoId);
        values.put("photo_note_id", noteId);
        values.put("photo_photo_path", photoPath);
        values.put("photo_thumbnail_path", thumbnailPath);

        try {
            db.insert("photo", null, values);
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper addNotePhotoMigrateToDevice exception: " + ex);
        }
    }

    /**
     * true means no exception was thrown. It does not mean a row with photoId existed.
     */
    public boolean updateNotePhoto(SQLiteDatabase db, int photoId, String photoPath, String thumbnailPath) {
        boolean isOk = false;
        ContentValues values = new ContentValues();
        values.put("photo_photo_path", photoPath);
        values.put("photo_thumbnail_path", thumbnailPath);
        try {
            db.update("photo", values, "_id = '" + photoId + "'", null);
            isOk = true;
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper updateNotePhoto exception: " + ex);
        }
        return isOk;
    }

    /**
     * Deleting an id that has no row is not an error and still returns true.
     */
    public boolean deletePhoto(SQLiteDatabase db, int photoId) {
        boolean isOk = true;
        try {
            db.execSQL("DELETE FROM photo WHERE _id = '" + photoId + "'");
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper deletePhoto exception: " + ex);
            isOk = false;
        }
        return isOk;
    }
}
