package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.DayFinance;
import com.sollatix.checkinbeauty.models.NoteSortTime;
import com.sollatix.checkinbeauty.models.Service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads and writes the local schedule tables (note, client, client_group, service,
 * selected_service, weekend). Write methods take the database from the caller, so any transaction
 * around several calls is the caller's.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public List<String> getWeekends() {
        List<String> weekends = new ArrayList<>();
        String selectWeekends = "SELECT * FROM weekend";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectWeekends, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Column 1 of weekend holds the date text.
                weekends.add(cursor.getString(1));
            }
        }
        cursor.close();
        return weekends;
    }

    public void addWeekend(SQLiteDatabase database, String date){
        ContentValues values = new ContentValues();
        values.put("date", date);
        database.insert("weekend", null, values);
    }

    /**
     * Removes every weekend row with this exact date string, duplicates included. String.valueOf
     * turns a null date into the text "null".
     */
    public void removeWeekend(SQLiteDatabase database, String date){
        database.execSQL("DELETE FROM weekend WHERE date = ?", new Object[]{String.valueOf(date)});
    }

    /**
     * Returns true as soon as one note on the date has client_id 0 and personal_event 0, not only
     * when every note does.
     */
    public boolean isEmptySeatsDay(String date) {
        String getAllNotes = "SELECT * FROM note WHERE date = ? AND client_id = '0' AND personal_event = '0'";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(getAllNotes, new String[]{String.valueOf(date)});

        boolean allSeatsEmpty = false;
        if (cursor.getCount() > 0) {
            allSeatsEmpty = true;
        }
        cursor.close();
        return allSeatsEmpty;
    }

    /**
     * Collects and deletes the notes on the date that have no client and are not personal events.
     * The ids are returned so the caller can act on the same rows elsewhere.
     */
    public List<Integer> deleteEmptySeatsDay(SQLiteDatabase database, String date) {
        List<Integer> noteIds = new ArrayList<>();
        try {
            String getAllNotes = "SELECT * FROM note WHERE date = ? AND client_id = '0' AND personal_event = '0'";
            // The rows are read through a separate readable handle while the deletes go through
            // the caller's database. The list is filled before each delete, so it is complete when
            // the cursor is exhausted.
            SQLiteDatabase noteDatabase = this.getReadableDatabase();
            Cursor cursor = noteDatabase.rawQuery(getAllNotes, new String[]{String.valueOf(date)});

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int noteId = cursor.getInt(0);
                    noteIds.add(noteId);
                    database.execSQL("DELETE FROM note WHERE _id = '" + noteId + "'");
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("FS", "deleteEmptySeatsDay error: " + e);
        }
        return noteIds;
    }

    /**
     * Same selection as deleteEmptySeatsDay but deletes nothing. It lists the ids that call would
     * remove.
     */
    public List<Integer> emptySeatsForDeleteDay(String date) {
        List<Integer> emptySeatsForDeleteDay = new ArrayList<>();
        try {
            String getAllNotes = "SELECT * FROM note WHERE date = ? AND client_id = '0' AND personal_event = '0'";
            SQLiteDatabase noteDatabase = this.getReadableDatabase();
            Cursor cursor = noteDatabase.rawQuery(getAllNotes, new String[]{String.valueOf(date)});

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int noteId = cursor.getInt(0);
                    emptySeatsForDeleteDay.add(noteId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("FS", "deleteEmptySeatsDay error: " + e);
        }
        return emptySeatsForDeleteDay;
    }

    /**
     * Returns the latest note time on the date, or "" when the date has no notes.
     */
    public String getPreviousNoteTime(String date) {
        String getNotesIfToday =  "SELECT * FROM note WHERE date = ?";
        SQLiteDatabase int_database = this.getReadableDatabase();
        Cursor int_cursor = int_database.rawQuery(getNotesIfToday, new String[]{String.valueOf(date)});

        String timeValue = "";

        if(int_cursor.getCount() > 0) {
            List<NoteSortTime> noteSortTimes = new ArrayList<>();
            while (int_cursor.moveToNext()) {

                NoteSortTime noteSortTime = new NoteSortTime();

                noteSortTime.setTime(int_cursor.getString(2));
                // Times must be digits around colons. "09:30" becomes 930, so numeric order
                // matches clock order. Any other character makes parseInt throw.
                noteSortTime.setTimeInt(Integer.parseInt(int_cursor.getString(2).replace(":", "")));

                noteSortTimes.add(noteSortTime);
            }
            noteSortTimes.sort(new Comparator<NoteSortTime>() {
                @Override
                public int compare(NoteSortTime o1, NoteSortTime o2) {
                    return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                }
            });

            // After the ascending sort the last element holds the latest time.
            timeValue = noteSortTimes.get(noteSortTimes.size()-1).getTime();
        }
        int_cursor.close();

        return timeValue;
    }

    /**
     * Date and time must match the stored strings exactly, so "9:00" and "09:00" are different
     * times.
     */
    public boolean checkTimeThisDay(String date, String time) {
        String getNote =  "SELECT * FROM note WHERE date = ? AND time = ?";
        SQLiteDatabase noteDatabase = this.getReadableDatabase();
        Cursor noteCursor = noteDatabase.rawQuery(getNote, new String[]{String.valueOf(date), String.valueOf(time)});
        boolean bool = false;
        if(noteCursor.getCount() > 0) {
            bool = true;
        }
        noteCursor.close();
        return bool;
    }

    /**
     * Returns the time of the note on an earlier day that sits at the position the next note on
     * this date would take. It tries one, two, then three days back and returns "" if none of them
     * has a note at that position.
     */
    public String getNoteTimePreviousDay(String date) {
        String getNotesIfToday =  "SELECT * FROM note WHERE date = ?";
        SQLiteDatabase int_database = this.getReadableDatabase();
        Cursor int_cursor = int_database.rawQuery(getNotesIfToday, new String[]{String.valueOf(date)});

        // The position is 1-based: a date with 2 notes gives id 3, so the third earliest time on
        // the earlier day is used.
        int id = 1;
        if(int_cursor.getCount() > 0){
            id = int_cursor.getCount()+1;
        }
        int_cursor.close();

        String timeValue = "";

        //getPreviousDay
        String dateDay = date.substring(date.length() - 2);
        int previousEndTimeInt = Integer.parseInt(dateDay) - 1;

        // The day is zero-padded back to two digits, e.g. "...-15" becomes "...-14" and "...-10"
        // becomes "...-09".
        String previousDate = date.substring(0, date.length() - 2) + String.format("%02d", previousEndTimeInt);

        String getPreviousDay =  "SELECT * FROM note WHERE date = ?";
        SQLiteDatabase cursorDatabase = this.getReadableDatabase();
        Cursor cursor = cursorDatabase.rawQuery(getPreviousDay, new String[]{previousDate});

        if(cursor.getCount() > 0) {

            List<NoteSortTime> noteSortTimes = new ArrayList<>();
            while (cursor.moveToNext()) {

                NoteSortTime noteSortTime = new NoteSortTime();

                noteSortTime.setTime(cursor.getString(2));
                noteSortTime.setTimeInt(Integer.parseInt(cursor.getString(2).replace(":", "")));

                noteSortTimes.add(noteSortTime);
            }
            noteSortTimes.sort(new Comparator<NoteSortTime>() {
                @Override
                public int compare(NoteSortTime o1, NoteSortTime o2) {
                    return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                }
            });

            // This assigns only when the earlier day has at least id notes. With fewer notes
            // timeValue stays "" and the next fallback runs.
            int i = 0;
            while (i < noteSortTimes.size()){
                if(id == i+1){
                    timeValue = noteSortTimes.get(i).getTime();
                }
                i++;
            }
        }
        cursor.close();

        // Nothing found: try two days before
        if(timeValue.equals("") && previousEndTimeInt > 1){
            int i_int = Integer.parseInt(date.substring(date.length() - 2)) - 2;

            String date_i = date.substring(0, date.length() - 2) + String.format("%02d", i_int);

            String getPreviousDay_i =  "SELECT * FROM note WHERE date = ?";
            SQLiteDatabase cursorDatabase_i = this.getReadableDatabase();
            Cursor cursor_i = cursorDatabase_i.rawQuery(getPreviousDay_i, new String[]{date_i});

            if(cursor_i.getCount() > 0) {

                List<NoteSortTime> noteSortTimes = new ArrayList<>();
                while (cursor_i.moveToNext()) {

                    NoteSortTime noteSortTime = new NoteSortTime();

                    noteSortTime.setTime(cursor_i.getString(2));
                    noteSortTime.setTimeInt(Integer.parseInt(cursor_i.getString(2).replace(":", "")));

                    noteSortTimes.add(noteSortTime);
                }
                noteSortTimes.sort(new Comparator<NoteSortTime>() {
                    @Override
                    public int compare(NoteSortTime o1, NoteSortTime o2) {
                        return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                    }
                });

                int i_d = 0;
                while (i_d < noteSortTimes.size()){
                    if(id == i_d+1){
                        timeValue = noteSortTimes.get(i_d).getTime();
                    }
                    i_d++;
                }
            }
            cursor_i.close();
        }

        // Still nothing found: try three days before
        if(timeValue.equals("") && previousEndTimeInt > 2){
            int i_int = Integer.parseInt(date.substring(date.length() - 2)) - 3;

            String date_i = date.substring(0, date.length() - 2) + String.format("%02d", i_int);

            String getPreviousDay_i =  "SELECT * FROM note WHERE date = ?";
            SQLiteDatabase cursorDatabase_i = this.getReadableDatabase();
            Cursor cursor_i = cursorDatabase_i.rawQuery(getPreviousDay_i, new String[]{date_i});

            if(cursor_i.getCount() > 0) {

                List<NoteSortTime> noteSortTimes = new ArrayList<>();
                while (cursor_i.moveToNext()) {

                    NoteSortTime noteSortTime = new NoteSortTime();

                    noteSortTime.setTime(cursor_i.getString(2));
                    noteSortTime.setTimeInt(Integer.parseInt(cursor_i.getString(2).replace(":", "")));

                    noteSortTimes.add(noteSortTime);
                }
                noteSortTimes.sort(new Comparator<NoteSortTime>() {
                    @Override
                    public int compare(NoteSortTime o1, NoteSortTime o2) {
                        return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                    }
                });

                int i_d = 0;
                while (i_d < noteSortTimes.size()){
                    if(id == i_d+1){
                        timeValue = noteSortTimes.get(i_d).getTime();
                    }
                    i_d++;
                }
            }
            cursor_i.close();
        }

        return timeValue;
    }

    /**
     * Builds the day's booked notes (client_id above 0) with client, group and services attached.
     * The result is sorted by start time.
     */
    public List<DayAppointment> getDayAppointments(String date){

        List<DayAppointment> dayAppointments = new ArrayList<>();

        String selectAppointment = "SELECT * FROM note WHERE date = ? AND client_id > '0'";
        SQLiteDatabase int_database = this.getReadableDatabase();
        Cursor cursor = int_database.rawQuery(selectAppointment, new String[]{String.valueOf(date)});

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                DayAppointment dayAppointment = new DayAppointment();

                dayAppointment.setNoteId(cursor.getInt(0));
                dayAppointment.setNoteTime(cursor.getString(2));
                dayAppointment.setNoteServiceTime(cursor.getString(5));
                // Column 4 of note is the client id and column 5 the service time, in this table's
                // column order.
                dayAppointment.setClientId(cursor.getInt(4));
                dayAppointment.setSort(Integer.parseInt(cursor.getString(2).replace(":", "")));

                dayAppointment.setMasterName("");

                dayAppointment.setMasterFirestoreId("");

                String select_client_details =  "SELECT * FROM client WHERE _id = '" + cursor.getInt(4) + "'";
                SQLiteDatabase database = this.getReadableDatabase();
                Cursor cursor_details_deleted = database.rawQuery(select_client_details, null);

                // If the client row is missing, its name, phone, Firestore id and group stay
                // unset, and clientDeleted is not set to false.
                if (cursor_details_deleted.moveToFirst()) {
                    dayAppointment.setClientFirestoreId(cursor_details_deleted.getString(2));
                    dayAppointment.setClientName(cursor_details_deleted.getString(3));
                    dayAppointment.setClientPhoneNumber(cursor_details_deleted.getString(4));
                    dayAppointment.setClientDeleted(false);

                    String select_client_details_with_group =  "SELECT * FROM client_group WHERE _id = '" + cursor_details_deleted.getInt(1) + "'";
                    SQLiteDatabase database_temp = this.getReadableDatabase();
                    Cursor cursor_details_with_group = database_temp.rawQuery(select_client_details_with_group, null);
                    // Group name and color are set only when the client's group row exists.
                    if (cursor_details_with_group.moveToFirst()) {
                        dayAppointment.setClientGroupName(cursor_details_with_group.getString(1));
                        dayAppointment.setClientGroupColor(cursor_details_with_group.getInt(2));
                    }
                    cursor_details_with_group.close();
                }
                cursor_details_deleted.close();

                // Master fields are always empty strings here.
                String docMaster = "";
                dayAppointment.setMasterFirestoreId(docMaster);

                String select_services =  "SELECT * FROM selected_service WHERE selected_service_note_id = '" + cursor.getInt(0) + "'";
                SQLiteDatabase someDatabase = this.getReadableDatabase();
                Cursor cursor_services = someDatabase.rawQuery(select_services, null);

                List<Service> selectableServices = new ArrayList<>();
                if (cursor_services.getCount() > 0) {
                    while (cursor_services.moveToNext()) {
                        String select_service =  "SELECT * FROM service WHERE _id = '" + cursor_services.getInt(2) + "'";
                        SQLiteDatabase some_database = this.getReadableDatabase();
                        Cursor cursor_service = some_database.rawQuery(select_service, null);

                        // Selected services whose service row no longer exists are skipped, so the
                        // list can be shorter than the selections.
                        if (cursor_service.moveToNext()) {
                            Service service = new Service();
                            service.setId(cursor_service.getInt(0));
                            service.setName(cursor_service.getString(1));
                            service.setTime(cursor_service.getString(2));
                            service.setPrice(cursor_service.getInt(3));
                            selectableServices.add(service);
                        }
                        cursor_service.close();
                    }
                }
                cursor_services.close();

                dayAppointment.setServices(selectableServices);

                dayAppointments.add(dayAppointment);
            }
        }
        cursor.close();

        // Sort key is the time with colons removed, as in getPreviousNoteTime.
        dayAppointments.sort(new Comparator<DayAppointment>() {
            @Override
            public int compare(DayAppointment o1, DayAppointment o2) {
                return Integer.compare(o1.getSort(), o2.getSort());
            }
        });

        return dayAppointments;
    }

    /**
     * An aggregate query always returns one row, so each setter runs even for a date with no
     * notes. In that case SUM is NULL.
     */
    public DayFinance getDayFinance(String date){
        DayFinance finance = new DayFinance(0,0,0);

        String select_note_income =  "SELECT SUM(income) FROM note WHERE date = ?";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(select_note_income, new String[]{String.valueOf(date)});
        if (cursor.moveToFirst()) {
            finance.setIncome(cursor.getInt(0));
        }
        cursor.close();

        String select_note_tips =  "SELECT SUM(tips) FROM note WHERE date = ?";

        SQLiteDatabase tipsDatabase = this.getReadableDatabase();
        Cursor cursorTips = tipsDatabase.rawQuery(select_note_tips, new String[]{String.valueOf(date)});

        if (cursorTips.moveToFirst()) {
            finance.setTips(cursorTips.getInt(0));
        }
        cursorTips.close();

        String select_note_expenses =  "SELECT SUM(expenses) FROM note WHERE date = ?";
        SQLiteDatabase expensesDatabase = this.getReadableDatabase();
        Cursor cursorExpenses = expensesDatabase.rawQuery(select_note_expenses, new String[]{String.valueOf(date)});
        if (cursorExpenses.moveToFirst()) {
            finance.setExpenses(cursorExpenses.getInt(0));
        }
        cursorExpenses.close();

        return finance;
    }

    /**
     * No ORDER BY, so the times come back in the order SQLite returns them, not sorted by time.
     */
    public List<String> getTimesForCopySchedule(String date) {
        List<String> times = new ArrayList<>();
        String getTimes = "SELECT time FROM note WHERE date = ?";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(getTimes, new String[]{String.valueOf(date)});
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                times.add(cursor.getString(0));
            }
        }
        cursor.close();
        return times;
    }

    /**
     * Every copied note gets the same timestamp and no client data. Returns false if any addNote
     * throws, but notes added before the failure remain unless the caller rolls back.
     */
    public boolean copySchedule(SQLiteDatabase database, List<String> times, String date, long timestamp) {
        boolean isCopied = false;
        try {
            for (int i = 0; i < times.size(); i++) {
                addNote(database, timestamp, times.get(i),
                        date, 0, "", "",
                        0, 0, 0,
                        0);
            }
            isCopied = true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper copySchedule error: " + e);
        }
        return isCopied;
    }

    /**
     * Range is half-open: timestamp >= start and < end, so a note exactly at endTimestamp is kept.
     */
    public List<Integer> deleteEmptySeats(SQLiteDatabase database, long startTimestamp, long endTimestamp) {
        List<Integer> noteIds = new ArrayList<>();
        try {
            String timeStampStart = String.valueOf(startTimestamp);
            String timeStampEnd = String.valueOf(endTimestamp);
            String getAllNotes = "SELECT * FROM note" +
                    " WHERE timestamp >= '" + timeStampStart + "'" +
                    " AND timestamp < '" + timeStampEnd + "'" + " AND client_id = '0'"
                    + " AND personal_event = '0'";
            SQLiteDatabase noteDatabase = this.getReadableDatabase();
            Cursor cursor = noteDatabase.rawQuery(getAllNotes, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int noteId = cursor.getInt(0);
                    noteIds.add(noteId);
                    database.execSQL("DELETE FROM note WHERE _id = '" + noteId + "'");
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteEmptySeats error: " + e);
        }
        return noteIds;
    }

    /**
     * Lists the ids deleteEmptySeats would remove for the same range, without deleting.
     */
    public List<Integer> emptySeatsForDelete(long startTimestamp, long endTimestamp) {
        List<Integer> emptySeatsIds = new ArrayList<>();
        try {
            String timeStampStart = String.valueOf(startTimestamp);
            String timeStampEnd = String.valueOf(endTimestamp);
            String getAllNotes = "SELECT * FROM note" +
                    " WHERE timestamp >= '" + timeStampStart + "'" +
                    " AND timestamp < '" + timeStampEnd + "'" + " AND client_id = '0'"
                    + " AND personal_event = '0'";
            SQLiteDatabase noteDatabase = this.getReadableDatabase();
            Cursor cursor = noteDatabase.rawQuery(getAllNotes, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int noteId = cursor.getInt(0);
                    emptySeatsIds.add(noteId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper emptySeatsForDelete error: " + e);
        }
        return emptySeatsIds;
    }

    public List<ClientToNote> getClientsToNote() {
        String selectClients = "SELECT * FROM client";
        List<ClientToNote> clients = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectClients, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ClientToNote client = new ClientToNote();
                client.setClientId(cursor.getInt(0));
                client.setClientFirestoreId(cursor.getString(2));
                client.setClientName(cursor.getString(3));
                client.setClientPhoneNumber(cursor.getString(4));

                // One group query runs per client. A client whose group is missing keeps no group
                // name or color.
                String select_group =  "SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'";
                SQLiteDatabase database_group = this.getReadableDatabase();
                Cursor cursor_group = database_group.rawQuery(select_group, null);
                if (cursor_group.moveToFirst()) {
                    client.setClientGroupName(cursor_group.getString(1));
                    client.setClientGroupColor(cursor_group.getInt(2));
                }
                cursor_group.close();

                clients.add(client);
            }
        }
        cursor.close();
        return clients;
    }

    /**
     * Returns an empty Client, not null, when no row has this id. Its ClientGroup stays empty if
     * the group row is missing.
     */
    public Client getClientToNote(int clientId) {
        String selectClient = "SELECT * FROM client WHERE _id = '" + clientId + "'";
        Client client = new Client();

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectClient, null);

        if (cursor.moveToNext()) {

            client.setId(cursor.getInt(0));
            client.setGroupId(cursor.getInt(1));
            client.setFirestoreId(cursor.getString(2));
            client.setName(cursor.getString(3));
            client.setPhoneNumber(cursor.getString(4));
            client.setComment(cursor.getString(5));
            client.setInstagram(cursor.getString(6));
            client.setFacebook(cursor.getString(7));
            client.setTelegram(cursor.getString(8));
            client.setDeleted(false);
            client.setPhotoPath(cursor.getString(9));
            client.setThumbnailPath(cursor.getString(10));

            ClientGroup clientGroup = new ClientGroup();
            String selectClientGroup = "SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'";
            SQLiteDatabase databaseGroup = this.getReadableDatabase();
            Cursor cursorGroup = databaseGroup.rawQuery(selectClientGroup, null);
            if (cursorGroup.moveToFirst()) {
                clientGroup.setId(cursorGroup.getInt(0));
                clientGroup.setName(cursorGroup.getString(1));
                clientGroup.setColor(cursorGroup.getInt(2));
            }
            client.setClientGroup(clientGroup);
            cursorGroup.close();
        }
        cursor.close();

        return client;
    }

    public List<Service> getServiceList() {
        List<Service> services = new ArrayList<>();
        String selectServices = "SELECT * FROM service";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectServices, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Service service = new Service();
                service.setId(cursor.getInt(0));
                service.setName(cursor.getString(1));
                service.setTime(cursor.getString(2));
                service.setPrice(cursor.getInt(3));
                service.setSelected(false);
                services.add(service);
            }
        }
        cursor.close();
        return services;
    }

    public boolean createService(SQLiteDatabase database, String serviceName, int servicePrice, String serviceTime) {
        ContentValues cv = new ContentValues();
        cv.put("name", serviceName);
        cv.put("price", servicePrice);
        cv.put("time", serviceTime);

        boolean service_added;

        try {
            database.insert("service", null, cv);
            service_added = true;
        } catch (Exception e) {
            service_added = false;
            Log.d("FS", "SQLiteHelper createService error: " + e);
        }

        return service_added;
    }

    /**
     * Keeps the given _id so selected_service rows carried over with their own ids still point at
     * the right service.
     */
    public boolean addServiceMigrateToDevice(SQLiteDatabase database, int serviceId, String serviceName, int servicePrice, String serviceTime) {
        ContentValues cv = new ContentValues();
        cv.put("_id", serviceId);
        cv.put("name", serviceName);
        cv.put("price", servicePrice);
        cv.put("time", serviceTime);

        boolean service_added;

        // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing. true
        // here only means no exception was raised.
        try {
            database.insert("service", null, cv);
            service_added = true;
        } catch (Exception e) {
            service_added = false;
            Log.d("FS", "SQLiteHelper createService error: " + e);
        }

        return service_added;
    }

    /**
     * Preserves the given _id and both references as they are. Nothing checks that the note or
     * service exists.
     */
    public boolean addSelectedServiceMigrateToDevice(SQLiteDatabase database, int selectedServiceId, int noteId, int serviceId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", selectedServiceId);
        cv.put("selected_service_note_id", noteId);
        cv.put("selected_service_service_id", serviceId);

        boolean service_added;

        try {
            database.insert("selected_service", null, cv);
            service_added = true;
        } catch (Exception e) {
            service_added = false;
            Log.d("FS", "SQLiteHelper addSelectedServiceMigrateToDevice error: " + e);
        }

        return service_added;
    }

    /**
     * Output follows the order of serviceIds. Unknown ids are skipped and repeated ids repeat the
     * service.
     */
    public List<Service> getSelectedServices(List<Integer> serviceIds) {
        List<Service> selectedServices = new ArrayList<>();
        SQLiteDatabase database;
        Cursor cursor;
        String selectService;
        for (int i = 0; i < serviceIds.size(); i++) {
            selectService = "SELECT * FROM service WHERE _id = '" + serviceIds.get(i) + "'";
            database = this.getReadableDatabase();
            cursor = database.rawQuery(selectService, null);
            if (cursor.moveToFirst()) {
                Service service = new Service();
                service.setId(cursor.getInt(0));
                service.setName(cursor.getString(1));
                service.setTime(cursor.getString(2));
                service.setPrice(cursor.getInt(3));
                service.setSelected(false);
                selectedServices.add(service);
            }
            cursor.close();
        }
        return selectedServices;
    }

    /**
     * Selections are removed before the service itself, so no selected_service row is left
     * pointing at a deleted service. Both deletes share the caller's database.
     */
    public boolean deleteService(SQLiteDatabase database, int serviceId){
        boolean service_deleted;
        try {
            database.execSQL("DELETE FROM selected_service WHERE selected_service_service_id = '" + serviceId + "'");
            database.execSQL("DELETE FROM service WHERE _id = '" + serviceId + "'");
            service_deleted = true;
        } catch (Exception e) {
            service_deleted = false;
            Log.d("FS", "SQLiteHelper deleteService error: " + e);
        }

        return service_deleted;
    }

    /**
     * Returns an empty Service, not null, when the id matches no row.
     */
    public Service getService(int id){
        Service service = new Service();

        String selectService = "SELECT * FROM service WHERE _id = '" + id + "'";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectService, null);
        if (cursor.moveToFirst()) {
            service.setId(cursor.getInt(0));
            service.setName(cursor.getString(1));
            service.setTime(cursor.getString(2));
            service.setPrice(cursor.getInt(3));
        }
        cursor.close();
        return service;
    }

    public boolean updateService(SQLiteDatabase database, int serviceId, String serviceName, int servicePrice, String serviceTime) {
        ContentValues cv = new ContentValues();
        cv.put("name", serviceName);
        cv.put("price", servicePrice);
        cv.put("time", serviceTime);

        boolean service_updated;
        try {
            // The row is chosen by _id only. If no row matches, nothing changes and true is still
            // returned.
            database.update("service", cv,"_id = " + serviceId, null);
            service_updated = true;
        } catch (Exception e){
            service_updated = false;
            Log.d("FS", "SQLiteHelper updateService error: " + e);
        }
        return service_updated;
    }

}
