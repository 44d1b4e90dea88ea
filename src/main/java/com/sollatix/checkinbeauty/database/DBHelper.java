/*
 * Opens the SQLite file checkin.db and owns its seven tables: appointments with slot, time, date,
 * client, service and money columns, separate income and expense entries, service names with an
 * expense amount, marked dates, name and value pairs, and a waiting list of clients.
 * SQLiteOpenHelper builds the current schema through onCreate on a new file, or brings an older
 * file forward through onUpgrade, the first time a connection is requested. Insert,
 * cursor-returning and bulk-delete methods take an SQLiteDatabase from the caller, who opens it,
 * can group calls in a transaction and must close each returned Cursor. Single-row deletes,
 * lookups by client name and the time-slot queries get the connection themselves and close their
 * own cursors. The column constants are public so other code can read cursors by column name.
 */
package com.sollatix.checkinbeauty.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no fields of its own; the open connection is cached by SQLiteOpenHelper, so every method
 * of one instance works on the same database file.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * File name in the app's database directory; a different name opens a different file, which
     * starts empty and goes through onCreate.
     */
    private static final String DATABASE_NAME = "checkin.db";

    /**
     * Stored in the file as its user version. When an existing file carries a lower number,
     * SQLiteOpenHelper calls onUpgrade with the old and new values, so raising this needs a
     * matching branch there and an onCreate that builds the same schema. A file with a higher
     * number goes to onDowngrade, which is not overridden here, so the default implementation
     * throws.
     */
    private static final int DATABASE_VERSION = 7;

    public static final String TABLE_NAME = "checkin";

    /**
     * Integer slot column that getId and getTime match together with the exact date text to find
     * the appointments of one slot on one day.
     */
    private static final String KEY_COLUMN = "col";
    /**
     * Every table's key is named _id, the column name Android's CursorAdapter requires in a
     * cursor.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_TIME = "time";
    public static final String KEY_DATE = "date";
    public static final String KEY_NAME = "name";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_SERVICE = "service";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_INCOME = "income";
    /**
     * Real column holding Unix seconds; getTimes splits it into local day, month and year with
     * strftime, and getCustomer sorts by it.
     */
    public static final String KEY_DATEINSECONDS = "dateinseconds";
    public static final String KEY_DIRECTEXPENSES = "directexpenses";
    public static final String KEY_TIPS = "tips";
    public static final String KEY_EVENT_DETAILS = "eventdetails";
    /**
     * getMessengerId returns this column's value for a client name, so the same integer is read in
     * both places.
     */
    public static final String KEY_SMS_STATUS = "smsstatus";
    public static final String KEY_INSTAGRAM_LINK = "instagramlink";
    // Read by the newer database (sqlite/SQLiteHelper) when it copies the appointments in
    public static final String KEY_SERVICE_TIME = "serviceTime";
    /**
     * Neither this column nor KEY_SERVICE_TIME is written or selected by any method here; rows
     * from addEvent get the table defaults '' and 0.
     */
    public static final String KEY_PERSONAL_EVENT = "personalEvent";

    /**
     * Income entries kept apart from appointment income, each with Unix seconds, a date text, an
     * amount and a category number and name.
     */
    public static final String TABLE_NAME_2 = "additionalincome";

    public static final String KEY_ID_2 = "_id";
    public static final String KEY_DATE_2 = "date2";
    public static final String KEY_INCOME_2 = "income2";
    public static final String KEY_DATEINSECONDS_2 = "dateinseconds2";
    public static final String KEY_CATEGORY_2 = "category2";
    public static final String KEY_CAT_NAME_2 = "catname2";

    /**
     * Expense entries with the same layout as the income table; getOldExpensesCount counts its
     * rows.
     */
    public static final String TABLE_NAME_3 = "additionalexpenses";

    public static final String KEY_ID_3 = "_id";
    public static final String KEY_DATEINSECONDS_3 = "dateinseconds3";
    public static final String KEY_DATE_3 = "date3";
    public static final String KEY_EXPENSES_3 = "expenses3";
    public static final String KEY_CATEGORY_3 = "category3";
    public static final String KEY_CAT_NAME_3 = "catname3";

    /**
     * Service text paired with an expense amount; getService merges these service names with the
     * ones used in appointments.
     */
    public static final String TABLE_NAME_4 = "servicepreferences";

    public static final String KEY_ID_4 = "_id";
    public static final String KEY_SERVICE_4 = "service4";
    public static final String KEY_EXPENSES_4 = "serviceexpenses4";

    /**
     * One date-text column; readWeekend and removeWeekend match it as an exact string, so every
     * call must use the same date format as addWeekend.
     */
    public static final String TABLE_NAME_5 = "weekends";

    public static final String KEY_ID_5 = "_id";
    public static final String KEY_DATE_5 = "date5";

    /**
     * Rows of a customer name and a real value; deleteTable6 empties it, and no method here
     * inserts into it.
     */
    public static final String TABLE_NAME_6 = "sort";

    public static final String KEY_ID_6 = "_id";
    public static final String KEY_CUSTOMER_NAME_6 = "customername";
    public static final String KEY_VALUE_6 = "value";

    /**
     * Waiting-list entries, with client fields like the appointment table plus a client-details
     * text, a comment and an integer messenger code.
     */
    public static final String TABLE_NAME_7 = "waitinglist";

    public static final String KEY_ID_7 = "_id";
    /**
     * Same text as KEY_DATEINSECONDS; the two don't clash because they name columns in different
     * tables.
     */
    public static final String KEY_DATEINSECONDS_7 = "dateinseconds";
    public static final String KEY_NAME_7 = "name";
    public static final String KEY_PHONE_7 = "phone";
    public static final String KEY_SERVICE_7 = "service";
    public static final String KEY_CLIENT_DETAILS_7 = "clientdetails";
    public static final String KEY_COMMENT_7 = "comment";
    public static final String KEY_MESSENGER_7 = "messenger";
    public static final String KEY_INSTAGRAM_LINK_7 = "instagramlink";


    /**
     * Nothing is opened here; SQLiteOpenHelper opens the file and runs onCreate or onUpgrade on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a file whose stored version is 0, such as a new install, and builds the full
     * version-7 schema at once. onUpgrade never runs afterwards for that file, so each column or
     * table an onUpgrade step adds must also appear here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The last two columns carry defaults, so rows inserted by addEvent, which doesn't set
        // them, read back as '' and 0.
        String createQuery = "CREATE TABLE " + TABLE_NAME + "(" +
                KEY_ID + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_COLUMN + " integer," +
                KEY_TIME + " text," +
                KEY_DATE + " text," +
                KEY_NAME + " text," +
                KEY_PHONE + " text," +
                KEY_SERVICE + " text," +
                KEY_DESCRIPTION + " text," +
                KEY_INCOME + " real," +
                KEY_DATEINSECONDS + " real," +
                KEY_DIRECTEXPENSES + " real," +
                KEY_TIPS + " real, " +
                KEY_EVENT_DETAILS + " text, " +
                KEY_SMS_STATUS + " integer, " +
                KEY_INSTAGRAM_LINK + " text, " +
                KEY_SERVICE_TIME + " text DEFAULT '', " +
                KEY_PERSONAL_EVENT + " integer DEFAULT 0" +
                ")";
        // SQLiteOpenHelper runs onCreate inside one transaction, so if a later CREATE fails, none
        // of the tables are kept and the version stays 0.
        db.execSQL(createQuery);

        // Built here with the category-name column; a file that started at version 1 or 2 gets
        // this column from an upgrade step instead.
        String createQuery2 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_DATEINSECONDS_2 + " real," +
                KEY_DATE_2 + " text," +
                KEY_INCOME_2 + " real," +
                KEY_CATEGORY_2 + " integer," +
                KEY_CAT_NAME_2 + " text" +
                ")";
        db.execSQL(createQuery2);

        String createQuery3 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_DATEINSECONDS_3 + " real," +
                KEY_DATE_3 + " text," +
                KEY_EXPENSES_3 + " real," +
                KEY_CATEGORY_3 + " integer," +
                KEY_CAT_NAME_3 + " text" +
                ")";
        db.execSQL(createQuery3);

        // The service names in this table are merged into getService's result.
        String createQuery4 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_SERVICE_4 + " text," +
                KEY_EXPENSES_4 + " real" +
                ")";
        db.execSQL(createQuery4);

        // getTimesWithoutWeekends compares appointment date text against the dates stored here.
        String createQuery5 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_DATE_5+ " text" +
                ")";
        db.execSQL(createQuery5);

        // No method here inserts into this table; deleteTable6 clears it.
        String createQuery6 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_CUSTOMER_NAME_6+ " text," +
                KEY_VALUE_6 + " real" +
                ")";
        db.execSQL(createQuery6);

        // Same layout the 5-to-6 and other version-6 upgrade branches create, so fresh and
        // upgraded files match.
        String createQuery7 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                KEY_DATEINSECONDS_7+ " real," +
                KEY_NAME_7+ " text," +
                KEY_PHONE_7 + " text," +
                KEY_SERVICE_7 + " text," +
                KEY_CLIENT_DETAILS_7 + " text," +
                KEY_COMMENT_7 + " text," +
                KEY_MESSENGER_7 + " integer," +
                KEY_INSTAGRAM_LINK_7 + " text" +
                ")";
        db.execSQL(createQuery7);
    }

    /**
     * Each branch matches one exact pair of old and new version and replays, in version order,
     * every step between them. A pair with no branch changes no table, yet SQLiteOpenHelper still
     * records the new version, so those tables and columns would never be added. Every branch that
     * ends at a version must leave the same tables and columns that onCreate builds for that
     * version. Version 7 replays the steps up to 6 first, then adds the two checkin columns that
     * the newer database copies.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // i is the stored version and i1 the target; SQLiteOpenHelper calls this only with i below
        // i1, inside a transaction that rolls back if any statement throws.
        if (i1 == 7) {
            // Worked example: a version-3 file opened at version 7 first runs the 3-to-6 branch
            // through this call, which creates the weekend table, adds three checkin columns and
            // creates the sort and waiting-list tables, and then gets the two columns below. A
            // version-6 file skips the call and only gets the two columns.
            if (i < 6) onUpgrade(db, i, 6);
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SERVICE_TIME + " text DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_PERSONAL_EVENT + " integer DEFAULT 0");
            // Returning here keeps the pair checks below from being tested for a target of 7.
            return;
        }
        // Steps per target version, which every longer branch repeats in order: 2 adds direct
        // expenses and tips to checkin and creates the income, expense and service tables; 3 adds
        // the category-name columns; 4 creates the weekend table; 5 adds event details, SMS status
        // and link to checkin and creates the sort table; 6 creates the waiting list. Here the
        // income and expense tables are created without category names, which the 2-to-3 step
        // adds.
        if (i == 1 && i1 == 2) {
            // ALTER ADD COLUMN with a DEFAULT fills every existing row with that value, so old
            // appointments read as zero direct expenses and zero tips rather than null.
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_DIRECTEXPENSES + " real  DEFAULT 0";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_TIPS + " real  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                    KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_2 + " real," +
                    KEY_DATE_2 + " text," +
                    KEY_INCOME_2 + " real," +
                    KEY_CATEGORY_2 + " integer" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                    KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_3 + " real," +
                    KEY_DATE_3 + " text," +
                    KEY_EXPENSES_3 + " real," +
                    KEY_CATEGORY_3 + " integer" +
                    ")";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                    KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_SERVICE_4 + " text," +
                    KEY_EXPENSES_4 + " real" +
                    ")";
            db.execSQL(createQuery5);
        } else if (i == 1 && i1 == 3) {
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_DIRECTEXPENSES + " real  DEFAULT 0";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_TIPS + " real  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                    KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_2 + " real," +
                    KEY_DATE_2 + " text," +
                    KEY_INCOME_2 + " real," +
                    KEY_CATEGORY_2 + " integer," +
                    KEY_CAT_NAME_2 + " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                    KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_3 + " real," +
                    KEY_DATE_3 + " text," +
                    KEY_EXPENSES_3 + " real," +
                    KEY_CATEGORY_3 + " integer," +
                    KEY_CAT_NAME_3 + " text" +
                    ")";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                    KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_SERVICE_4 + " text," +
                    KEY_EXPENSES_4 + " real" +
                    ")";
            db.execSQL(createQuery5);
        } else if (i == 1 && i1 == 4) {
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_DIRECTEXPENSES + " real  DEFAULT 0";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_TIPS + " real  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                    KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_2 + " real," +
                    KEY_DATE_2 + " text," +
                    KEY_INCOME_2 + " real," +
                    KEY_CATEGORY_2 + " integer," +
                    KEY_CAT_NAME_2 + " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                    KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_3 + " real," +
                    KEY_DATE_3 + " text," +
                    KEY_EXPENSES_3 + " real," +
                    KEY_CATEGORY_3 + " integer," +
                    KEY_CAT_NAME_3 + " text" +
                    ")";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                    KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_SERVICE_4 + " text," +
                    KEY_EXPENSES_4 + " real" +
                    ")";
            db.execSQL(createQuery5);

            String createQuery6 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery6);
        } else if (i == 2 && i1 == 3) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so
            // existing income rows get the empty string as category name.
            String createQuery = "ALTER TABLE " + TABLE_NAME_2 +
                    " ADD COLUMN " + KEY_CAT_NAME_2 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME_3 +
                    " ADD COLUMN " + KEY_CAT_NAME_3 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);
        } else if (i == 2 && i1 == 4) {
            String createQuery = "ALTER TABLE " + TABLE_NAME_2 +
                    " ADD COLUMN " + KEY_CAT_NAME_2 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME_3 +
                    " ADD COLUMN " + KEY_CAT_NAME_3 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery3);
        } else if (i == 3 && i1 == 4) {
            String createQuery = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery);
        } else if (i == 4 && i1 == 5) {
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery4);
        } else if (i == 3 && i1 == 5) {
            String createQuery = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);

            String createQuery3 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery3);

            String createQuery4 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery5);
        } else if (i == 2 && i1 == 5) {
            String createQuery = "ALTER TABLE " + TABLE_NAME_2 +
                    " ADD COLUMN " + KEY_CAT_NAME_2 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME_3 +
                    " ADD COLUMN " + KEY_CAT_NAME_3 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery4);

            String createQuery5 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery5);

            String createQuery6 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery6);

            String createQuery7 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery7);
        } else if (i == 1 && i1 == 5) {
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_DIRECTEXPENSES + " real  DEFAULT 0";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_TIPS + " real  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                    KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_2 + " real," +
                    KEY_DATE_2 + " text," +
                    KEY_INCOME_2 + " real," +
                    KEY_CATEGORY_2 + " integer," +
                    KEY_CAT_NAME_2 + " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                    KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_3 + " real," +
                    KEY_DATE_3 + " text," +
                    KEY_EXPENSES_3 + " real," +
                    KEY_CATEGORY_3 + " integer," +
                    KEY_CAT_NAME_3 + " text" +
                    ")";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                    KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_SERVICE_4 + " text," +
                    KEY_EXPENSES_4 + " real" +
                    ")";
            db.execSQL(createQuery5);

            String createQuery6 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery6);

            String createQuery7 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery7);

            String createQuery8 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery8);

            String createQuery9 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery9);

            String createQuery10 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery10);
        } else if (i == 5 && i1 == 6) { //UPDATE 6 version;
            String createQuery8 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                    KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_7+ " real," +
                    KEY_NAME_7+ " text," +
                    KEY_PHONE_7 + " text," +
                    KEY_SERVICE_7 + " text," +
                    KEY_CLIENT_DETAILS_7 + " text," +
                    KEY_COMMENT_7 + " text," +
                    KEY_MESSENGER_7 + " integer," +
                    KEY_INSTAGRAM_LINK_7 + " text" +
                    ")";
            db.execSQL(createQuery8);
        } else if (i == 4 && i1 == 6) { //UPDATE 6 version;
            String createQuery7 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery7);

            String createQuery8 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery8);

            String createQuery9 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery9);

            String createQuery10 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery10);

            String createQuery11 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                    KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_7+ " real," +
                    KEY_NAME_7+ " text," +
                    KEY_PHONE_7 + " text," +
                    KEY_SERVICE_7 + " text," +
                    KEY_CLIENT_DETAILS_7 + " text," +
                    KEY_COMMENT_7 + " text," +
                    KEY_MESSENGER_7 + " integer," +
                    KEY_INSTAGRAM_LINK_7 + " text" +
                    ")";
            db.execSQL(createQuery11);
        } else if (i == 3 && i1 == 6) { //UPDATE 6 version;
            String createQuery = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);

            String createQuery3 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery3);

            String createQuery4 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery5);

            String createQuery6 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                    KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_7+ " real," +
                    KEY_NAME_7+ " text," +
                    KEY_PHONE_7 + " text," +
                    KEY_SERVICE_7 + " text," +
                    KEY_CLIENT_DETAILS_7 + " text," +
                    KEY_COMMENT_7 + " text," +
                    KEY_MESSENGER_7 + " integer," +
                    KEY_INSTAGRAM_LINK_7 + " text" +
                    ")";
            db.execSQL(createQuery6);
        } else if (i == 2 && i1 == 6) { //UPDATE 6 version;
            String createQuery = "ALTER TABLE " + TABLE_NAME_2 +
                    " ADD COLUMN " + KEY_CAT_NAME_2 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME_3 +
                    " ADD COLUMN " + KEY_CAT_NAME_3 + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery4);

            String createQuery5 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery5);

            String createQuery6 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery6);

            String createQuery7 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery7);

            String createQuery8 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                    KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_7+ " real," +
                    KEY_NAME_7+ " text," +
                    KEY_PHONE_7 + " text," +
                    KEY_SERVICE_7 + " text," +
                    KEY_CLIENT_DETAILS_7 + " text," +
                    KEY_COMMENT_7 + " text," +
                    KEY_MESSENGER_7 + " integer," +
                    KEY_INSTAGRAM_LINK_7 + " text" +
                    ")";
            db.execSQL(createQuery8);
        } else if (i == 1 && i1 == 6) { //UPDATE 6 version;
            String createQuery = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_DIRECTEXPENSES + " real  DEFAULT 0";
            db.execSQL(createQuery);

            String createQuery2 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_TIPS + " real  DEFAULT 0";
            db.execSQL(createQuery2);

            String createQuery3 = "CREATE TABLE " + TABLE_NAME_2 + "(" +
                    KEY_ID_2 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_2 + " real," +
                    KEY_DATE_2 + " text," +
                    KEY_INCOME_2 + " real," +
                    KEY_CATEGORY_2 + " integer," +
                    KEY_CAT_NAME_2 + " text" +
                    ")";
            db.execSQL(createQuery3);

            String createQuery4 = "CREATE TABLE " + TABLE_NAME_3 + "(" +
                    KEY_ID_3 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_3 + " real," +
                    KEY_DATE_3 + " text," +
                    KEY_EXPENSES_3 + " real," +
                    KEY_CATEGORY_3 + " integer," +
                    KEY_CAT_NAME_3 + " text" +
                    ")";
            db.execSQL(createQuery4);

            String createQuery5 = "CREATE TABLE " + TABLE_NAME_4 + "(" +
                    KEY_ID_4 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_SERVICE_4 + " text," +
                    KEY_EXPENSES_4 + " real" +
                    ")";
            db.execSQL(createQuery5);

            String createQuery6 = "CREATE TABLE " + TABLE_NAME_5 + "(" +
                    KEY_ID_5 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATE_5+ " text" +
                    ")";
            db.execSQL(createQuery6);

            String createQuery7 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_EVENT_DETAILS + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery7);

            String createQuery8 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_SMS_STATUS + " integer  DEFAULT 0";
            db.execSQL(createQuery8);

            String createQuery9 = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + KEY_INSTAGRAM_LINK + " text  NOT NULL DEFAULT ''";
            db.execSQL(createQuery9);

            String createQuery10 = "CREATE TABLE " + TABLE_NAME_6 + "(" +
                    KEY_ID_6 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_CUSTOMER_NAME_6+ " text," +
                    KEY_VALUE_6 + " real" +
                    ")";
            db.execSQL(createQuery10);

            String createQuery11 = "CREATE TABLE " + TABLE_NAME_7 + "(" +
                    KEY_ID_7 + " integer PRIMARY KEY AUTOINCREMENT," +
                    KEY_DATEINSECONDS_7+ " real," +
                    KEY_NAME_7+ " text," +
                    KEY_PHONE_7 + " text," +
                    KEY_SERVICE_7 + " text," +
                    KEY_CLIENT_DETAILS_7 + " text," +
                    KEY_COMMENT_7 + " text," +
                    KEY_MESSENGER_7 + " integer," +
                    KEY_INSTAGRAM_LINK_7 + " text" +
                    ")";
            db.execSQL(createQuery11);
        }
    }
    /**
     * Removes every row but keeps the table; with AUTOINCREMENT, new ids keep counting from the
     * highest ever used rather than restarting at 1.
     */
    public void deleteTable6(SQLiteDatabase db) {
        db.execSQL("DELETE FROM '" + TABLE_NAME_6 + "'");
    }
    /**
     * Writes one appointment through the caller's connection and leaves the service-time and
     * personal-event columns to their table defaults. The new row id returned by insert, or -1 on
     * failure, is not passed back to the caller.
     */
    public void addEvent(int col, String time, String date, String name, String phone, String service, String description, float income, long dateinseconds, float directexpenses, float tips, String eventdetails, String instagramlink, int smsstatus, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_COLUMN,col);
        cv.put(KEY_TIME,time);
        cv.put(KEY_DATE,date);
        cv.put(KEY_NAME,name);
        cv.put(KEY_PHONE,phone);
        cv.put(KEY_SERVICE,service);
        cv.put(KEY_DESCRIPTION,description);
        cv.put(KEY_INCOME,income);
        cv.put(KEY_DATEINSECONDS,dateinseconds);
        cv.put(KEY_DIRECTEXPENSES,directexpenses);
        cv.put(KEY_TIPS,tips);
        cv.put(KEY_EVENT_DETAILS,eventdetails);
        cv.put(KEY_INSTAGRAM_LINK,instagramlink);
        cv.put(KEY_SMS_STATUS, smsstatus);
        db.insert(TABLE_NAME, null, cv);
    }
    /**
     * Appointments in slot col whose date text equals date exactly; the caller closes the returned
     * cursor.
     */
    public Cursor getId(int col, String date, SQLiteDatabase db) {
        return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_COLUMN, KEY_TIME,
                        KEY_DATE, KEY_NAME, KEY_PHONE, KEY_SERVICE, KEY_DESCRIPTION, KEY_INCOME, KEY_DATEINSECONDS, KEY_DIRECTEXPENSES, KEY_TIPS, KEY_EVENT_DETAILS, KEY_SMS_STATUS, KEY_INSTAGRAM_LINK}, KEY_COLUMN + "=?" + " and " +
                KEY_DATE + "=?", new String[]{String.valueOf(col), date}, null, null, null);
    }
    /**
     * Same columns and filter as getId. Both select SMS status before the link, while getCustomer
     * selects them the other way round, which matters to callers that read columns by index.
     */
    public Cursor getTime(int col, String date, SQLiteDatabase db) {
        return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_COLUMN, KEY_TIME,
                        KEY_DATE, KEY_NAME, KEY_PHONE, KEY_SERVICE, KEY_DESCRIPTION, KEY_INCOME, KEY_DATEINSECONDS, KEY_DIRECTEXPENSES, KEY_TIPS, KEY_EVENT_DETAILS, KEY_SMS_STATUS, KEY_INSTAGRAM_LINK}, KEY_COLUMN + "=?" + " and " +
                KEY_DATE + "=?", new String[]{String.valueOf(col), date}, null, null, null);
    }
    /**
     * At most one row, because _id is the primary key; an unknown id gives an empty cursor.
     */
    public Cursor readEvent(long id, SQLiteDatabase db) {
        return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_COLUMN,
                KEY_TIME, KEY_DATE, KEY_NAME, KEY_PHONE, KEY_SERVICE, KEY_DESCRIPTION, KEY_INCOME, KEY_DATEINSECONDS, KEY_DIRECTEXPENSES, KEY_TIPS, KEY_EVENT_DETAILS, KEY_SMS_STATUS, KEY_INSTAGRAM_LINK},KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
    }
    /**
     * The id is inserted as quoted text, yet still matches the integer _id, because the column's
     * integer affinity turns '5' into 5 before comparing; an unknown id deletes nothing.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = '" + id + "'";
        db.execSQL(deleteQuery);
    }
    /**
     * Distinct client names over all appointments, in the order SQLite returns them; rows with an
     * empty name add one '' entry, and a NULL name comes back as null.
     */
    public String[] getName() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT DISTINCT " + KEY_NAME + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        List<String> stringArrayList = new ArrayList<String>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop doesn't
        // run and an empty array is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stringArrayList.add(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
            cursor.moveToNext();
        }
        cursor.close();
        return stringArrayList.toArray(new String[0]);
    }
    /**
     * Phone of the last row the cursor returns for that exact name, or '' when the name has no
     * rows; the query sets no ORDER BY. String.valueOf turns a null name into the text "null",
     * which is then searched for.
     */
    public String getPhone(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String getPhoneQuery = "SELECT " + KEY_PHONE + " FROM " + TABLE_NAME +
                " WHERE " + KEY_NAME + " = ?";
        Cursor cursor = db.rawQuery(getPhoneQuery, new String[]{String.valueOf(name)});
        String phone = "";
        // A stored NULL phone comes back as null, not as the '' default.
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            phone = cursor.getString(cursor.getColumnIndex(KEY_PHONE));
        }
        cursor.close();
        return phone;
    }
    /**
     * Same lookup as getPhone, reading the description of the last matching row, or '' when none.
     */
    public String getDescription(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String getDescriptionQuery = "SELECT " + KEY_DESCRIPTION + " FROM " + TABLE_NAME +
                " WHERE " + KEY_NAME + " = ?";
        Cursor cursor = db.rawQuery(getDescriptionQuery, new String[]{String.valueOf(name)});
        String description = "";
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            description = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
        }
        cursor.close();
        return description;
    }
    /**
     * Same lookup as getPhone for the link column, or '' when the name has no rows.
     */
    public String getInstagramLink(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String getInstagramQuery = "SELECT " + KEY_INSTAGRAM_LINK + " FROM " + TABLE_NAME +
                " WHERE " + KEY_NAME + " = ?";
        Cursor cursor = db.rawQuery(getInstagramQuery, new String[]{String.valueOf(name)});
        String instagram = "";
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            instagram = cursor.getString(cursor.getColumnIndex(KEY_INSTAGRAM_LINK));
        }
        cursor.close();
        return instagram;
    }
    /**
     * SMS status integer of the last matching row, or 0 when the name has no rows.
     */
    public int getMessengerId(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String getInstagramQuery = "SELECT " + KEY_SMS_STATUS + " FROM " + TABLE_NAME +
                " WHERE " + KEY_NAME + " = ?";
        Cursor cursor = db.rawQuery(getInstagramQuery, new String[]{String.valueOf(name)});
        int messengerID = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            messengerID = cursor.getInt(cursor.getColumnIndex(KEY_SMS_STATUS));
        }
        cursor.close();
        return messengerID;
    }
    /**
     * Service names from both the appointment table and the service-expense table, each name once.
     */
    public String[] getService() {
        List<String> stringArrayList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getServiceQuery = "SELECT DISTINCT " + KEY_SERVICE + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(getServiceQuery, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stringArrayList.add(cursor.getString(cursor.getColumnIndex(KEY_SERVICE)));
            cursor.moveToNext();
        }
        cursor.close();
        String getServiceQuery2 = "SELECT DISTINCT " + KEY_SERVICE_4 + " FROM " + TABLE_NAME_4;
        Cursor cursor2 = db.rawQuery(getServiceQuery2, null);
        cursor2.moveToFirst();
        while (!cursor2.isAfterLast()) {
            stringArrayList.add(cursor2.getString(cursor2.getColumnIndex(KEY_SERVICE_4)));
            cursor2.moveToNext();
        }
        cursor2.close();
        // The HashSet drops names found in both tables but gives no order, so the returned array
        // order is unspecified and callers needing sorted names must sort it.
        Set<String> stringSet = new HashSet<String>();
        stringSet.addAll(stringArrayList);
        stringArrayList.clear();
        stringArrayList.addAll(stringSet);
        return stringArrayList.toArray(new String[0]);
    }
    /**
     * Times of appointment rows on one local calendar day whose name is empty and whose stored
     * seconds are not earlier than now, sorted by the time text.
     */
    public String[] getTimes(String day, String month, String year){
        // Current Unix seconds, bound as the fourth query parameter.
        long localTime = Calendar.getInstance().getTimeInMillis() / 1000;
        String localTimeInSeconds = String.valueOf(localTime);
        // strftime with 'localtime' yields a zero-padded two-digit day and month and a four-digit
        // year, so callers must pass "05" and "03", not "5" and "3", or no row matches. ORDER BY
        // sorts the time text, so "9:00" sorts after "10:00" unless stored times are zero-padded.
        String query = "SELECT " + KEY_TIME +
                " FROM " + TABLE_NAME +
                " WHERE " +
                "strftime('%d', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                "strftime('%m', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                "strftime('%Y', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                KEY_NAME + " = ''" +
                " and " +
                "strftime('%s', " + KEY_DATEINSECONDS + ", 'unixepoch') >= ?" +
                " ORDER BY " + KEY_TIME;
        SQLiteDatabase db = this.getReadableDatabase();
        // Parameters bind in placeholder order: day, month, year, then the current seconds.
        Cursor cursor = db.rawQuery(query, new String[]{day, month, year, localTimeInSeconds});
        List<String> stringArrayList = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stringArrayList.add(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            cursor.moveToNext();
        }
        cursor.close();
        return stringArrayList.toArray(new String[0]);
    }

    /**
     * Same query as getTimes with one more filter that drops rows whose date text equals weekend.
     */
    public String[] getTimesWithoutWeekends(String day, String month, String year, String weekend){
        long localTime = Calendar.getInstance().getTimeInMillis() / 1000;
        String localTimeInSeconds = String.valueOf(localTime);
        // Rows with a NULL date also drop out, because NULL != ? is never true in SQL.
        String query = "SELECT " + KEY_TIME +
                " FROM " + TABLE_NAME +
                " WHERE " +
                "strftime('%d', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                "strftime('%m', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                "strftime('%Y', " + KEY_DATEINSECONDS + ", 'unixepoch', 'localtime') = ?" +
                " and " +
                KEY_NAME + " = ''" +
                " and " +
                "strftime('%s', " + KEY_DATEINSECONDS + ", 'unixepoch') >= ?" +
                " and " + KEY_DATE + " != ?" +
                " ORDER BY " + KEY_TIME;
        SQLiteDatabase db = this.getReadableDatabase();
        // weekend binds to the fifth placeholder, after the current seconds.
        Cursor cursor = db.rawQuery(query, new String[]{day, month, year, localTimeInSeconds, weekend});
        List<String> stringArrayList = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stringArrayList.add(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            cursor.moveToNext();
        }
        cursor.close();
        return stringArrayList.toArray(new String[0]);
    }

    /**
     * Every appointment for that exact name, newest first by stored seconds; the link column comes
     * before SMS status here, unlike getId and readEvent.
     */
    public Cursor getCustomer(String name, SQLiteDatabase db) {
        return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_COLUMN,
                KEY_TIME, KEY_DATE, KEY_NAME, KEY_PHONE, KEY_SERVICE, KEY_DESCRIPTION, KEY_INCOME, KEY_DATEINSECONDS, KEY_DIRECTEXPENSES, KEY_TIPS, KEY_EVENT_DETAILS, KEY_INSTAGRAM_LINK, KEY_SMS_STATUS},KEY_NAME + "=?",
                new String[]{name}, null, null, KEY_DATEINSECONDS + " DESC");
    }
    /**
     * Writes one income entry through the caller's connection; the insert result is not returned.
     */
    public void addIncome(long dateinseconds2, String date2, float income2, int category2, String catname2, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DATEINSECONDS_2,dateinseconds2);
        cv.put(KEY_DATE_2,date2);
        cv.put(KEY_INCOME_2,income2);
        cv.put(KEY_CATEGORY_2, category2);
        cv.put(KEY_CAT_NAME_2, catname2);
        db.insert(TABLE_NAME_2, null, cv);
    }
    /**
     * At most one income row for the id, or an empty cursor; the caller closes it.
     */
    public Cursor readAdditionalIncome(long id, SQLiteDatabase db) {
        return db.query(TABLE_NAME_2, new String[] {KEY_ID_2,KEY_DATEINSECONDS_2,
                KEY_DATE_2, KEY_INCOME_2, KEY_CATEGORY_2, KEY_CAT_NAME_2},KEY_ID_2 + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
    }
    /**
     * Quoted id still matches the integer key through column affinity, as in delete.
     */
    public void deleteAdditionalIncome(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_NAME_2 + " WHERE " + KEY_ID_2 + " = '" + id + "'";
        db.execSQL(deleteQuery);
    }
    /**
     * Empties the income table through the caller's connection; AUTOINCREMENT ids keep rising
     * afterwards.
     */
    public void deleteAllAdditionalIncome(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_NAME_2);
    }
    /**
     * Writes one expense entry through the caller's connection; the insert result is not returned.
     */
    public void addExpenses(long dateinseconds3, String date3, float expenses3, int category3, String catname3, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DATEINSECONDS_3,dateinseconds3);
        cv.put(KEY_DATE_3,date3);
        cv.put(KEY_EXPENSES_3,expenses3);
        cv.put(KEY_CATEGORY_3, category3);
        cv.put(KEY_CAT_NAME_3, catname3);
        db.insert(TABLE_NAME_3, null, cv);
    }
    /**
     * At most one expense row for the id, or an empty cursor; the caller closes it.
     */
    public Cursor readAdditionalExpenses(long id, SQLiteDatabase db) {
        return db.query(TABLE_NAME_3, new String[] {KEY_ID_3,KEY_DATEINSECONDS_3,
                KEY_DATE_3, KEY_EXPENSES_3, KEY_CATEGORY_3, KEY_CAT_NAME_3},KEY_ID_3 + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
    }
    /**
     * Same single-row delete as deleteAdditionalIncome, on the expense table.
     */
    public void deleteAdditionalExpenses(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_NAME_3 + " WHERE " + KEY_ID_3 + " = '" + id + "'";
        db.execSQL(deleteQuery);
    }
    /**
     * Empties the expense table, so getOldExpensesCount returns 0 afterwards.
     */
    public void deleteAllAdditionalExpenses(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_NAME_3);
    }
    /** The number of legacy additional expenses, which the newer finance screen offers to import. */
    public int getOldExpensesCount() {
        // queryNumEntries runs a COUNT(*) on the table and returns a long, narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(this.getReadableDatabase(), TABLE_NAME_3);
    }
    /**
     * No uniqueness is enforced, so adding the same date twice stores two rows; readWeekend still
     * finds it and removeWeekend deletes both.
     */
    public void addWeekend(String date5, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DATE_5,date5);
        db.insert(TABLE_NAME_5, null, cv);
    }
    /**
     * Returns the date itself when it is stored, else '', so callers test for an empty result to
     * tell whether the date is marked.
     */
    public String readWeekend(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        String date5 = "";
        String getPhoneQuery = "SELECT " + KEY_DATE_5 + " FROM " + TABLE_NAME_5 +
                " WHERE " + KEY_DATE_5 + " = ?";
        Cursor cursor = db.rawQuery(getPhoneQuery, new String[]{date});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            date5 = cursor.getString(cursor.getColumnIndex(KEY_DATE_5));
        }
        cursor.close();
        return date5;
    }
    /**
     * The date is a bound parameter, so it needs no escaping and removes every row with that exact
     * text.
     */
    public void removeWeekend(String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_NAME_5 + " WHERE " + KEY_DATE_5 + " = ?";
        db.execSQL(deleteQuery, new Object[]{date});
    }

    /**
     * Writes one waiting-list entry through the caller's connection, with the Unix seconds given
     * by the caller.
     */
    public void addToWaitingList(long dateinseconds, String name, String phone, String service, String clientdetails, String comment, int messenger, String instagram, SQLiteDatabase db){
        ContentValues cv = new ContentValues();
        cv.put(KEY_DATEINSECONDS_7,dateinseconds);
        cv.put(KEY_NAME_7,name);
        cv.put(KEY_PHONE_7,phone);
        cv.put(KEY_SERVICE_7,service);
        cv.put(KEY_CLIENT_DETAILS_7, clientdetails);
        cv.put(KEY_COMMENT_7, comment);
        cv.put(KEY_MESSENGER_7, messenger);
        cv.put(KEY_INSTAGRAM_LINK_7, instagram);
        db.insert(TABLE_NAME_7, null, cv);
    }

    /**
     * Empties the waiting list through the caller's connection; new ids keep rising afterwards.
     */
    public void clearWaitingList(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_NAME_7);
    }

    /**
     * Quoted id matches the integer key through column affinity; an unknown id removes nothing.
     */
    public void removeFromWaitingList(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_NAME_7 + " WHERE " + KEY_ID_7 + " = '" + id + "'";
        db.execSQL(deleteQuery);
    }
    /**
     * Rewrites every client field of one entry but keeps its stored seconds, which this method
     * never changes.
     */
    public void updateWaitingList(long id, String name, String phone, String service, String clientdetails, String comment, int messenger, String instagram, SQLiteDatabase db){
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME_7,name);
        cv.put(KEY_PHONE_7,phone);
        cv.put(KEY_SERVICE_7,service);
        cv.put(KEY_CLIENT_DETAILS_7, clientdetails);
        cv.put(KEY_COMMENT_7, comment);
        cv.put(KEY_MESSENGER_7, messenger);
        cv.put(KEY_INSTAGRAM_LINK_7, instagram);

        // The id is written into the WHERE text as a number rather than bound; with no matching
        // row nothing changes, and the count that update returns is not used.
        db.update(TABLE_NAME_7,cv,KEY_ID_7 + " = " + id, null);
    }
}
