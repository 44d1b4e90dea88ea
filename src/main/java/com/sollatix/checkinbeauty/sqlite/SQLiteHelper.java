/*
 * Builds and serves the local SQLite database behind the schedule. It holds appointment slots in
 * note, clients and their groups, services linked to notes through selected_service, note photos,
 * a waiting queue, income and expense entries with their categories, and saved notifications. A
 * single SQLiteHelper, reached through getInstance, creates these tables on first open, seeds
 * three client groups and then copies rows out of the older DBHelper tables, turning their name
 * and service texts into ids along the way. Reads resolve links with one extra query per row for
 * the client, group, services or photos. A note with client_id 0 and personal_event 0 acts as an
 * empty seat, which many methods select, create or restore when notes are moved, emptied or
 * copied. Methods ending in MigrateToDevice insert rows with given _id values, and the
 * getFirestoreSQLite methods return whole tables as row models, so ids referenced from other
 * tables keep matching.
 */
package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClient;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClientGroup;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLitePhoto;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteQueue;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteSelectedService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteWeekend;
import com.sollatix.checkinbeauty.models.AdditionalExpenseResult;
import com.sollatix.checkinbeauty.models.AdditionalFinance;
import com.sollatix.checkinbeauty.models.AdditionalIncomeResult;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientDataToDelete;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientPhotoToDelete;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.ClientSort;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.ContactToSave;
import com.sollatix.checkinbeauty.models.CreatedNote;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.DayFinance;
import com.sollatix.checkinbeauty.models.ExpenseResult;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.FinanceMonthDetails;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.IncomeResult;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.NoteSortTime;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SavedNotification;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;
import com.sollatix.checkinbeauty.models.TipsResult;
import com.sollatix.checkinbeauty.models.WaitingClient;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class owns the whole schema of the app database and is reached only through getInstance.
 * Every table keys its rows by an "_id" column, which is the name Android cursor adapters expect.
 *
 * Migrates data from the old DBHelper schema into this helper's tables. The old tables are used as
 * scratch space along the way.
 *
 * Reads and writes the local schedule tables (note, client, client_group, service,
 * selected_service, weekend). Write methods take the database from the caller, so any transaction
 * around several calls is the caller's.
 *
 * Holds the app's note, service, client, queue and photo queries. Rows are read by column
 * position, so note column 1 is the timestamp, 2 the time, 3 the date and 4 the client id;
 * changing a table's column order changes what every read here returns.
 *
 * All reads go through getReadableDatabase(), while writes use the SQLiteDatabase passed in by the
 * caller. Write methods return false only when an exception escapes, and log it under the tag FS.
 *
 * Local SQLite store for clients, groups, services, notes, finances and notifications. Every
 * reader here fetches columns by position, so each index has to match the column order of the
 * CREATE TABLE statements in clearTables.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Kept only for copyDataFromDBHelper, which needs it to open the older DBHelper database.
     * getInstance hands in the application context, so the long-lived singleton holds no screen's
     * context.
     */
    private final Context context;

    /**
     * The one shared helper. It stays null until the first getInstance call and is then reused, so
     * every caller works with the same open database.
     */
    private static SQLiteHelper sqLiteHelper;

    /**
     * Returns the shared helper and builds it on the first call. The context argument matters only
     * on that first call; later calls ignore it and return the existing instance.
     */
    public static SQLiteHelper getInstance(Context context) {
        // Taking the application context keeps the singleton from holding on to an Activity that
        // passed itself in.
        if (sqLiteHelper == null) sqLiteHelper = new SQLiteHelper(context.getApplicationContext());
        return sqLiteHelper;
    }

    /**
     * Private, so getInstance is the only way in. The name and version go to SQLiteOpenHelper. On
     * the first open it calls onCreate for a new file, or onUpgrade when the stored version is
     * lower than DB_VERSION.
     */
    private SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    // Таблица заметок
    private static final String TABLE_NAME_NOTE = "note";
    // столбец с целочисленными ID для всех заметок
    private static final String NOTE_ID = "_id";
    // столбец с целочисленными временными метками заметок
    private static final String NOTE_TIMESTAMP = "timestamp";
    // столбец со строками текстов времени
    private static final String NOTE_TIME = "time";
    // столбец со строками текстов даты
    private static final String NOTE_DATE = "date";
    // столбец с целочисленными ID клиента
    private static final String NOTE_CLIENT_ID = "client_id";
    // столбец с длительностью сервиса (строкой)
    private static final String NOTE_SERVICE_TIME = "service_time";
    // столбец с комментарием
    private static final String NOTE_COMMENT = "comment";
    // столбец с признаком личного события
    private static final String NOTE_PERSONAL_EVENT = "personal_event";
    // столбец с денежным доходом за оказанную услугу
    private static final String NOTE_INCOME = "income";
    // столбец с денежными чаевыми
    private static final String NOTE_TIPS = "tips";
    // столбец с денежным расходом для заметки
    private static final String NOTE_EXPENSES = "expenses";
    // Таблица клиентов
    private static final String TABLE_NAME_CLIENT = "client";
    // столбец с целочисленными ID для всех клиентов
    private static final String CLIENT_ID = "_id";
    // столбец целочисленных id для групп клиентов привязанный к таблице client_group
    private static final String CLIENT_GROUP = "client_group";
    // столбец строк для хранения id клиента в firestore
    private static final String CLIENT_FIRESTORE_ID = "firestore_id";
    // столбец строк для хранения имён клиентов
    private static final String CLIENT_NAME = "name";
    // столбец строк для хранения телеф номеров
    private static final String CLIENT_PHONE_NUMBER = "phone_number";
    // столбец строк для хранения доп инфо об этом клиенте
    private static final String CLIENT_COMMENT = "comment";
    // столбец строк с ссылками для соцсетей пользователя
    private static final String CLIENT_INSTAGRAM = "instagram";
    /**
     * Two more contact handle columns. The create methods in this class store them as empty text,
     * and editClientContacts fills them later.
     */
    private static final String CLIENT_FACEBOOK = "facebook";
    private static final String CLIENT_TELEGRAM = "telegram";

    /**
     * File paths of a client's personal photo and its thumbnail. onUpgrade adds both with ALTER
     * TABLE, which appends them after telegram, so readers find them at positions 9 and 10 in
     * upgraded and freshly created databases alike.
     */
    private static final String CLIENT_PHOTO_PATH = "photo_path";
    private static final String CLIENT_THUMBNAIL_PATH = "thumbnail_path";
    // Таблица групп клиентов
    private static final String TABLE_NAME_CLIENT_GROUP = "client_group";
    // столбец целочисленных id для таблицы client_group
    private static final String CLIENT_GROUP_ID = "_id";
    // столбец строк для хранения имени группы
    private static final String CLIENT_GROUP_NAME = "name";
    // столбец целочисленности для хранения цвета группы
    private static final String CLIENT_GROUP_COLOR = "color";
    // Таблица услуг
    private static final String TABLE_NAME_SERVICE = "service";
    // столбец с целочисленными ID для всех услуг
    private static final String SERVICE_ID = "_id";
    // столбец с названием услуги
    private static final String SERVICE_NAME = "name";
    // столбец для хранения времени процедуры
    private static final String SERVICE_TIME = "time";
    // столбец для хранения сумма
    private static final String SERVICE_PRICE = "price";
    // Таблица выходных
    private static final String TABLE_NAME_WEEKEND = "weekend";
    // столбец с целочисленными ID для всех выходных
    private static final String WEEKEND_ID = "_id";
    // столбец с датами выходных
    private static final String WEEKEND_DATE = "date";
    // Таблица листа ожидания
    private static final String TABLE_NAME_QUEUE = "queue";
    // столбец с целочисленными ID для всех записей листа ожидания
    private static final String QUEUE_ID = "_id";
    // столбец с целочисленными ID клиента
    private static final String QUEUE_CLIENT_ID = "client_id";
    // столбец с комментарием
    private static final String QUEUE_COMMENT = "comment";
    // Таблица категорий доходов
    private static final String TABLE_NAME_CATEGORY_INCOME = "category_income";
    // столбец с целочисленными ID для всех категорий доходов
    private static final String CATEGORY_INCOME_ID = "_id";
    // столбец с названием категории доходов
    private static final String CATEGORY_INCOME_NAME = "name";
    // столбец с описанием категории доходов
    private static final String CATEGORY_INCOME_DESCRIPTION = "description";
    // столбец с иконкой категории доходов
    private static final String CATEGORY_INCOME_ICON = "icon";
    // столбец с цветом категории доходов
    private static final String CATEGORY_INCOME_COLOR = "color";
    // Таблица доходов
    private static final String TABLE_NAME_INCOME = "income";
    // столбец с целочисленными ID для всех доходов
    private static final String INCOME_ID = "_id";
    // столбец с целочисленными ID для доходов привязанных к таблице категории доходов
    private static final String INCOME_CATEGORY_ID = "category_id";
    // столбец с целочисленными метками времени для доходов
    private static final String INCOME_TIMESTAMP = "timestamp";
    // столбец с суммой дохода
    private static final String INCOME_AMOUNT = "amount";
    // столбец с комментарием для дохода
    private static final String INCOME_COMMENT = "comment";
    // Таблица категорий расходов
    private static final String TABLE_NAME_CATEGORY_EXPENSE = "category_expense";
    // столбец с целочисленными ID для всех категорий расходов
    private static final String CATEGORY_EXPENSE_ID = "_id";
    // столбец с названием категории расходов
    private static final String CATEGORY_EXPENSE_NAME = "name";
    // столбец с описанием категории расходов
    private static final String CATEGORY_EXPENSE_DESCRIPTION = "description";
    // столбец с иконкой категории расходов
    private static final String CATEGORY_EXPENSE_ICON = "icon";
    // столбец с цветом категории расходов
    private static final String CATEGORY_EXPENSE_COLOR = "color";
    // Таблица расходов
    private static final String TABLE_NAME_EXPENSE = "expense";
    // столбец с целочисленными ID для всех расходов
    private static final String EXPENSE_ID = "_id";
    // столбец с целочисленными ID для расходов привязанных к таблице категории расходов
    private static final String EXPENSE_CATEGORY_ID = "category_id";
    // столбец с целочисленными метками времени для расходов
    private static final String EXPENSE_TIMESTAMP = "timestamp";
    // столбец с суммой расхода
    private static final String EXPENSE_AMOUNT = "amount";
    // столбец с комментарием для расхода
    private static final String EXPENSE_COMMENT = "comment";
    // Таблица выбранных процедур
    private static final String TABLE_NAME_SELECTED_SERVICE = "selected_service";
    // id выбранной процедуры
    private static final String SELECTED_SERVICE_ID = "_id";
    // id события в TABLE_NAME_NOTE, которой касается выбранная процедура,
    private static final String SELECTED_SERVICE_NOTE_ID = "selected_service_note_id";
    // id успуги, из таблицы [service]
    private static final String SELECTED_SERVICE_SERVICE_ID = "selected_service_service_id";
    // таблица фото
    private static final String TABLE_NAME_PHOTO = "photo";
    // id фото
    private static final String PHOTO_ID = "_id";
    // id события в TABLE_NAME_NOTE, которой касается выбранное фото,
    private static final String PHOTO_NOTE_ID = "photo_note_id";
    // path фото,
    private static final String PHOTO_PHOTO_PATH = "photo_photo_path";
    // path миниатюры,
    private static final String PHOTO_THUMBNAIL_PATH = "photo_thumbnail_path";
    // Таблица уведомлений
    private static final String TABLE_NAME_NOTIFICATION = "notification";
    // id уведомления
    private static final String NOTIFICATION_ID = "_id";
    // метка времени уведомления
    private static final String NOTIFICATION_TIMESTAMP = "notification_timestamp";
    // заголовок уведомления
    private static final String NOTIFICATION_TITLE = "notification_title";
    // текст уведомления
    private static final String NOTIFICATION_MESSAGE = "notification_message";
    // Статус уведомления, было просмотрено или нет
    private static final String NOTIFICATION_READ = "notification_read";

    /**
     * File name that SQLiteOpenHelper opens in the app's database directory. With a different
     * name, the helper would start an empty file and run onCreate, including the copy from
     * DBHelper, again.
     */
    private static final String DB_NAME = "check_in_beauty.db";
    /**
     * Schema version stored in the database file. onUpgrade acts only when the new version equals
     * this value; if this were set to 10, its version 9 steps would be skipped on every upgrade.
     */
    private static final int DB_VERSION = 9;

    /**
     * Runs once, when the database file does not exist yet, inside the transaction that
     * SQLiteOpenHelper opens around it. It creates thirteen tables, seeds three client groups and
     * then fills the tables from the older DBHelper data.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column order here fixes the positions readers use: 0 _id, 1 timestamp, 2 time, 3 date, 4
        // client_id, 5 service_time, 6 comment, 7 personal_event, 8 income, 9 tips, 10 expenses.
        // NOT NULL with defaults lets inserts that leave a column out still succeed.
        database.execSQL("CREATE TABLE " + TABLE_NAME_NOTE + "(" + NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NOTE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " + NOTE_TIME + " TEXT NOT NULL DEFAULT '', " +
                NOTE_DATE + " TEXT NOT NULL DEFAULT '', " + NOTE_CLIENT_ID + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_SERVICE_TIME + " TEXT NOT NULL DEFAULT '', " + NOTE_COMMENT + " TEXT NOT NULL DEFAULT '', " +
                NOTE_PERSONAL_EVENT + " INTEGER NOT NULL DEFAULT 0, " + NOTE_INCOME + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_TIPS + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_EXPENSES + " INTEGER NOT NULL DEFAULT 0" +
                ")");

        // Client positions are 0 _id, 1 client_group, 2 firestore_id, 3 name, 4 phone_number, 5
        // comment, 6 instagram, 7 facebook, 8 telegram, 9 photo_path and 10 thumbnail_path.
        // client_group defaults to 1, the first group seeded below.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CLIENT + "(" + CLIENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLIENT_GROUP + " INTEGER NOT NULL DEFAULT 1, " + CLIENT_FIRESTORE_ID + " TEXT NOT NULL DEFAULT '', " + CLIENT_NAME + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_PHONE_NUMBER + " TEXT NOT NULL DEFAULT '', " + CLIENT_COMMENT + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_INSTAGRAM + " TEXT NOT NULL DEFAULT '', " + CLIENT_FACEBOOK + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_TELEGRAM + " TEXT NOT NULL DEFAULT '', " + CLIENT_PHOTO_PATH + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''" + ")");

        // Groups are read as 0 _id, 1 name, 2 color. color holds a plain integer, 0, 1 and 2 for
        // the three seeded groups.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CLIENT_GROUP + "(" + CLIENT_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLIENT_GROUP_NAME + " TEXT NOT NULL DEFAULT '', " + CLIENT_GROUP_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Service positions are 0 _id, 1 name, 2 time, 3 price. time is stored as text and price
        // as a whole number. Services created on the fly from a typed name get an empty time and
        // price 0.
        database.execSQL("CREATE TABLE " + TABLE_NAME_SERVICE + "(" + SERVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SERVICE_NAME + " TEXT NOT NULL DEFAULT '', " + SERVICE_TIME + " TEXT NOT NULL DEFAULT '', " +
                SERVICE_PRICE + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Days off are stored only as date text, read back at position 1. Nothing makes a date
        // unique, so the same day can be stored more than once.
        database.execSQL("CREATE TABLE " + TABLE_NAME_WEEKEND + "(" + WEEKEND_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WEEKEND_DATE + " TEXT NOT NULL DEFAULT ''" + ")");

        // Waiting list rows hold only a client id at position 1 and a comment at position 2.
        // Client details are joined in when the list is read, and getWaitingList prunes rows whose
        // client is gone.
        database.execSQL("CREATE TABLE " + TABLE_NAME_QUEUE + "(" + QUEUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                QUEUE_CLIENT_ID + " INTEGER NOT NULL DEFAULT 0, " + QUEUE_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        // Income categories use positions 0 _id, 1 name, 2 description, 3 icon and 4 color. icon
        // and color are plain integers chosen by the caller.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CATEGORY_INCOME + "(" +
                CATEGORY_INCOME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CATEGORY_INCOME_NAME + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_INCOME_DESCRIPTION + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_INCOME_ICON + " INTEGER NOT NULL DEFAULT 0, " +
                CATEGORY_INCOME_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Income entries use positions 0 _id, 1 category_id, 2 timestamp, 3 amount and 4 comment.
        // category_id points at category_income._id, and deleteFinanceCategory removes the entries
        // before their category.
        database.execSQL("CREATE TABLE " + TABLE_NAME_INCOME + "(" +
                INCOME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                INCOME_CATEGORY_ID + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_AMOUNT + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        // Expense categories use the same five-column layout as income categories, so readers
        // share the same positions.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CATEGORY_EXPENSE + "(" +
                CATEGORY_EXPENSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CATEGORY_EXPENSE_NAME + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_EXPENSE_DESCRIPTION + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_EXPENSE_ICON + " INTEGER NOT NULL DEFAULT 0, " +
                CATEGORY_EXPENSE_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Expense entries mirror income entries, with category_id pointing at
        // category_expense._id.
        database.execSQL("CREATE TABLE " + TABLE_NAME_EXPENSE + "(" +
                EXPENSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                EXPENSE_CATEGORY_ID + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_AMOUNT + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        // Link table between notes and services: position 1 is the note id and position 2 the
        // service id. A note can have several rows, and the same pair can appear more than once
        // because no uniqueness is declared.
        database.execSQL("CREATE TABLE " + TABLE_NAME_SELECTED_SERVICE + "(" +
                SELECTED_SERVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SELECTED_SERVICE_NOTE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                SELECTED_SERVICE_SERVICE_ID + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Photo rows belong to a note through position 1 and keep the file path at 2 and the
        // thumbnail path at 3. Deleting these rows leaves the files alone; methods such as
        // deleteClient return the paths to the caller.
        database.execSQL("CREATE TABLE " + TABLE_NAME_PHOTO + "(" +
                PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PHOTO_NOTE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                PHOTO_PHOTO_PATH + " TEXT NOT NULL DEFAULT '', " +
                PHOTO_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''" + ")");

        // Saved notifications use positions 0 _id, 1 timestamp, 2 title, 3 message and 4 read
        // flag, where 0 is unread and 1 read. onUpgrade also creates this table, and clearTables
        // leaves it in place.
        database.execSQL("CREATE TABLE " + TABLE_NAME_NOTIFICATION + "(" +
                NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NOTIFICATION_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                NOTIFICATION_TITLE + " TEXT NOT NULL DEFAULT '', " +
                NOTIFICATION_MESSAGE + " TEXT NOT NULL DEFAULT '', " +
                NOTIFICATION_READ + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Seeds three groups in a fresh table, so AUTOINCREMENT hands out _id 1, 2 and 3 in this
        // order. Group 1 is therefore _regular, the group that the client_group default, the
        // create methods and deleteClientGroup fall back to.
        ContentValues values = new ContentValues();
        values.put(CLIENT_GROUP_NAME, "_regular");
        values.put(CLIENT_GROUP_COLOR, 0);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);
        // The same ContentValues is reused. put replaces both keys, so the second and third
        // inserts carry only their own name and color.
        values.put(CLIENT_GROUP_NAME, "_vip");
        values.put(CLIENT_GROUP_COLOR, 1);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);
        values.put(CLIENT_GROUP_NAME, "_black_list");
        values.put(CLIENT_GROUP_COLOR, 2);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);

        // Guards the copy from the old database so that a failure, such as a SQLiteException for a
        // missing old table, is only logged. Because the exception is caught here, the surrounding
        // transaction still commits the new schema, the seeded groups and any rows copied before
        // the failure.
        try {
            // Start time for the log line below, which reports how many milliseconds the copy
            // took.
            long startTime = System.currentTimeMillis();
            copyDataFromDBHelper(database);
            Log.d("FS", "db copied for: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            Log.d("FS", "db copy error: " + e.getMessage());
        }
    }

    /**
     * Brings a database older than version 9 up to 9 by adding the two client photo columns and
     * the notification table. The stored schema must not have them yet; if they already exist, the
     * ALTER TABLE or CREATE TABLE statement throws.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any stored version below 9 when the target is 9. For example, 7 to 9 and 8 to 9
        // take the same path.
        if (oldVersion < DB_VERSION && newVersion == DB_VERSION) {
            db.execSQL("ALTER TABLE " + TABLE_NAME_CLIENT + " ADD COLUMN " + CLIENT_PHOTO_PATH + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_NAME_CLIENT + " ADD COLUMN " + CLIENT_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE TABLE " + TABLE_NAME_NOTIFICATION + "(" +
                    NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    NOTIFICATION_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                    NOTIFICATION_TITLE + " TEXT NOT NULL DEFAULT '', " +
                    NOTIFICATION_MESSAGE + " TEXT NOT NULL DEFAULT '', " +
                    NOTIFICATION_READ + " INTEGER NOT NULL DEFAULT 0" + ")");
            Log.d("FS", "SQLITE UPDATED TO V9");
        }
    }

   /**
    * Copies data from the older DBHelper tables into this schema in dependent stages. Clients and
    * services are created first. Their new ids are then written back into spare columns of the old
    * rows (col, smsstatus, messenger, date2, date3), and later stages read those ids to link
    * notes, queue rows and finance entries. Reordering the stages breaks those links.
    */
   private void copyDataFromDBHelper(SQLiteDatabase db) {

      //get info from DBHelper to convert
      DBHelper dbHelper = new DBHelper(context);
      try {
      // dbR is used for queries and db1 for writes back into the old tables. getReadableDatabase
      // normally returns the same writable object as getWritableDatabase, which is why updates
      // through db1 work.
      SQLiteDatabase dbR;
      dbR = dbHelper.getReadableDatabase();
      SQLiteDatabase db1;
      db1 = dbHelper.getReadableDatabase();

      //update Empty name field TO PHONE NUMBER
      Cursor c = dbR.query(
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "name=? and phone!=?",
              new String[]{"", ""},
              null,
              null,
              null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            int id = c.getInt(0);
            String phone = c.getString(5);
            if (phone.length() > 0) {
               cv.put("name", phone);
               // The row is addressed by its own _id, so only that row changes.
               db1.update(
                       "checkin", //table
                       cv, //values
                       "_id = '" + id + "'", //where
                       null
               );
            }
         }
         c.close();
      }

      //create clients--------------------------------------------------------------------------------
      c = dbR.query(
              true,
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "name!=?",
              new String[]{""},
              "name",
              null,
              null,
              null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            // Apostrophes are stripped from the name before it is formatted and stored.
            if (c.getString(4) != null) {
               String name = c.getString(4).replace("'", "");
               // A name of one to six spaces becomes no name. A name of seven or more spaces is
               // not caught by this check.
               if (name.equals(" ")
                       || name.equals("  ")
                       || name.equals("   ")
                       || name.equals("    ")
                       || name.equals("     ")
                       || name.equals("      ")) {
                  name = "no name";
               }
               // Per-row guard: a failure while building one client is logged and skips only that
               // client.
               try {
                  if (name.length() > 0) {
                     // Each space-separated part gets an upper-case first letter and a lower-case
                     // rest, and one-letter parts are upper-cased. For example, anna MARIA becomes
                     // Anna Maria, and a part x becomes X.
                     List<String> columnList = Utils.convertStringToListCustomSepatator(name, " ");
                     StringBuilder nameValue = new StringBuilder();
                     for (int i = 0; i < columnList.size(); i++) {
                        String part = columnList.get(i).toLowerCase();
                        if (part.length() > 1) {
                           nameValue
                                   .append(part.substring(0, 1).toUpperCase(Locale.getDefault()) + part.substring(1).toLowerCase(Locale.getDefault()));
                           nameValue.append(" ");
                        } else {
                           nameValue.append(part.toUpperCase(Locale.getDefault()));
                           nameValue.append(" ");
                        }
                     }
                     // Removes the space appended after the last part.
                     nameValue.setLength(nameValue.length() - 1);

                     String formattedName = (nameValue.toString());

                     // Null phone, comment and handle columns become empty text, so the NOT NULL
                     // client columns accept the insert.
                     String phone;
                     if (c.getString(5) != null) {
                        phone = c.getString(5);
                     } else {
                        phone = "";
                     }

                     String comment;
                     if (c.getString(7) != null) {
                        comment = c.getString(7).replace("'", "");
                     } else {
                        comment = "";
                     }

                     String instagram;
                     if (c.getString(14) != null) {
                        instagram = c.getString(14);
                     } else {
                        instagram = "";
                     }

                     // cv is reused for every client. All keys are put again each time, so nothing
                     // carries over from the previous row.
                     cv.put("client_group", 1);
                     cv.put("firestore_id", "");
                     cv.put("name", formattedName);
                     cv.put("phone_number", phone);
                     cv.put("comment", comment);
                     cv.put("instagram", instagram);
                     cv.put("facebook", "");
                     cv.put("photo_path", "");
                     cv.put("thumbnail_path", "");
                     // old name kept temporarily to link checkin rows to the new client
                     cv.put("telegram", name);
                     // Each new client starts in group 1 with no firestore id, and the cleaned
                     // name is parked in telegram for the linking step.
                     db.insert("client", null, cv);
                  }
               } catch (Exception e) {
                  Log.d("FS", "client name error: " + e.getMessage());
               }
            }
         }
         c.close();
      }

      //create services---------------------------------------------------------------------------------
      c = dbR.query(
              true,
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "service!=?",
              new String[]{""},
              "service",
              null,
              null,
              null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();
         while (c.moveToNext()) {
            if (c.getString(6) != null) {
               cv.put("name", c.getString(6).replace("'", ""));
               cv.put("time", "");
               cv.put("price", 0);
               db.insert("service", null, cv);
            }
         }
         c.close();
      }

      // Zeroes col and smsstatus in all old rows, because the next steps reuse them to hold the
      // new client id and service id. Rows that match nothing keep 0, which later means no client
      // and no service.
      ContentValues resetCv = new ContentValues();
      resetCv.put("col", 0);
      resetCv.put("smsstatus", 0);
      db1.update("checkin", resetCv, null, null);

      // Writes each new client's _id into col of the old rows whose name equals the name parked in
      // telegram. The column list is given explicitly, so telegram is position 8 in this cursor.
      Cursor clients = db.query("client", new String[]{"_id", "client_group", "firestore_id", "name", "phone_number", "comment", "instagram", "facebook", "telegram"},
              null, null, null, null, null);
      if (clients != null) {
         ContentValues cc = new ContentValues();
         while (clients.moveToNext()) {
               int id = clients.getInt(0);
               String name = clients.getString(8);
               cc.put("col", id);
               db1.update("checkin", cc, "name = ?", new String[]{name});
         }
         clients.close();
      }

      // The parked names are no longer needed once col is linked, so telegram is emptied for all
      // clients.
      ContentValues clearTelegram = new ContentValues();
      clearTelegram.put("telegram", "");
      db.update("client", clearTelegram, null, null);

      // Links services the same way: each service _id is written into smsstatus of the old rows
      // whose service text equals the service name.
      Cursor services = db.query("service", new String[]{"_id", "name"}, null, null, null, null, null);
      if (services != null) {
         ContentValues cc = new ContentValues();
         while (services.moveToNext()) {
               int id = services.getInt(0);
               String name = services.getString(1);
               cc.put("smsstatus", id);
               db1.update("checkin", cc, "service = ?", new String[]{name});
         }
         services.close();
      }

      //Migrate notes----------------------------------------------------------------------
      c = dbR.query(
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description", "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus", "instagramlink", "serviceTime", "personalEvent"},
              null, null, null, null, null
      );

      if (c != null) {
         long timestamp;
         String time;
         String date;
         int clientId;
         String serviceTime;
         String comment;
         int personalEvent;
         int income;
         int tips;
         int expenses;

         ContentValues insertNote = new ContentValues();

         while (c.moveToNext()) {
            // col now holds the new client id, or 0 for rows that matched no client, which makes
            // the note an empty seat or a personal event.
            clientId = c.getInt(1);
            time = "";
            if (c.getString(2) != null) time = c.getString(2);
            date = "";
            if (c.getString(3) != null) date = c.getString(3);
            // Money columns are read as floats and rounded to whole numbers; for example, 12.5
            // becomes 13 and 12.4 becomes 12. dateinseconds is rounded the same way into the
            // timestamp.
            income = Math.round(c.getFloat(8));
            timestamp = Math.round(c.getDouble(9));
            expenses = Math.round(c.getFloat(10));
            tips = Math.round(c.getFloat(11));
            comment = "";
            if (c.getString(12) != null) comment = c.getString(12).replace("'", "");
            // smsstatus holds the new service id. It is dropped for notes without a client, so
            // empty seats get no service link.
            int serviceID = c.getInt(13);
            if (clientId == 0) serviceID = 0;
            serviceTime = "";
            if (c.getString(15) != null) serviceTime = c.getString(15);
            personalEvent = c.getInt(16);

            insertNote.put("timestamp", timestamp);
            insertNote.put("time", time);
            insertNote.put("date", date);
            insertNote.put("client_id", clientId);
            insertNote.put("service_time", serviceTime);
            insertNote.put("comment", comment);
            insertNote.put("personal_event", personalEvent);
            insertNote.put("income", income);
            insertNote.put("tips", tips);
            insertNote.put("expenses", expenses);

            // The note id returned by insert is needed for the selected_service link below, so the
            // note has to be inserted first.
            long noteId = db.insert("note", null, insertNote);
            if (serviceID > 0) {
               ContentValues selectedService = new ContentValues();
               selectedService.put("selected_service_note_id", noteId);
               selectedService.put("selected_service_service_id", serviceID);
               db.insert("selected_service", null, selectedService);
            }
         }
         c.close();
      }
      //GET NON-WORK DAYS---------------------------------------------------------------------------------------
      c = dbR.query(
              "weekends",
              new String[]{"_id", "date5"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cc = new ContentValues();
         while (c.moveToNext()) {
            if (c.getString(1) != null) {
               cc.put("date", c.getString(1));
               db.insert("weekend", null, cc);
            }
         }
         c.close();
      }

      //GET WAITING LIST CLIENTS---------------------------------------------------------------------------------------
      Cursor clientsList = db.query("client", new String[]{"_id", "name", "phone_number"},
              null, null, null, null, null);
      if (clientsList != null) {
         ContentValues cc = new ContentValues();
         while (clientsList.moveToNext()) {
            int id = clientsList.getInt(0);
            String phone = clientsList.getString(2);
            cc.put("messenger", id);
            db1.update("waitinglist", cc, "phone = ?", new String[]{phone});
         }
         clientsList.close();
      }

      //GET WAITING LIST SERVICES---------------------------------------------------------------------------------------
      Cursor servicesList = db.query("service", new String[]{"_id", "name"},
              null, null, null, null, null);
      if (servicesList != null) {
         ContentValues cc = new ContentValues();
         while (servicesList.moveToNext()) {
            int id = servicesList.getInt(0);
            String name = servicesList.getString(1);
            cc.put("service", String.valueOf(id));
            db1.update("waitinglist", cc, "service = ?", new String[]{name});
         }
         servicesList.close();
      }

      //GET WAITING LIST---------------------------------------------------------------------------------------
      c = dbR.query(
              "waitinglist",
              new String[]{"dateinseconds", "name", "phone", "service", "clientdetails", "comment", "messenger", "instagramlink"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            Math.round(c.getFloat(1));
            String comment;
            if (c.getString(5) != null) {
               comment = c.getString(5).replace("'", "");
            } else {
               comment = "";
            }

            // This is 0 when no client phone matched in stage six. No AUTOINCREMENT client has _id
            // 0, so getWaitingList later removes such queue rows.
            int clientId = c.getInt(6);

            if (c.getString(4) != null) c.getString(4);

            cv.put("client_id", clientId);
            cv.put("comment", comment);

            db.insert("queue", null, cv);

         }
         c.close();
      }

      //GET ADDITIONAL INCOME CATEGORIES----------------------------------------------------------------------
      c = dbR.query(
              true,
              "additionalincome",
              new String[]{"_id", "dateinseconds2", "date2", "income2", "category2", "catname2"},
              "catname2!=?",
              new String[]{""},
              "catname2",
              null,
              null,
              null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            int category2 = c.getInt(4);

            if (c.getString(5) != null) {
               String inc2 = c.getString(5).replace("'", "");
               // Names longer than one character get a capital first letter and a lower-case rest;
               // for example, RENT becomes Rent. One-character names become no name.
               if (inc2.length() > 1) {
                  inc2 = inc2.substring(0, 1).toUpperCase(Locale.getDefault())
                          + inc2.substring(1).toLowerCase(Locale.getDefault());
               } else {
                  inc2 = "no name";
               }

               cv.put("name", inc2);
               cv.put("description", "");
               cv.put("icon", category2);
               cv.put("color", category2);

               db.insert("category_income", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL INCOME DATA----------------------------------------------------------------------
      Cursor categoryIncome = db.query("category_income",
              new String[]{"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      if (categoryIncome != null) {
         ContentValues cc = new ContentValues();

         while (categoryIncome.moveToNext()) {
            int catId = categoryIncome.getInt(0);
            int income2 = categoryIncome.getInt(3);
            cc.put("date2", String.valueOf(catId));
            db1.update("additionalincome", cc, "category2 = '" + income2 + "'", null);

         }
         categoryIncome.close();
      }

      // Stage nine turns old income rows into income entries. A row whose date2 does not parse as
      // a number gets catId 0 and is skipped, so the rows copied are the ones whose date2 holds a
      // positive number, such as those linked in the previous step.
      c = dbR.query(
              "additionalincome",
              new String[]{"_id", "dateinseconds2", "date2", "income2", "category2", "catname2"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            // Timestamp and amount are rounded as in the note stage.
            long timestamp = Math.round(c.getDouble(1));
            int income = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               catId = Integer.parseInt(dateLine);
            } catch (NumberFormatException nfe) {
               Log.d("LOG", "NFE income");
               catId = 0;
            }

            if (catId > 0) {

               cv.put("category_id", catId);
               cv.put("amount", income);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("income", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL EXPENSE CATEGORIES----------------------------------------------------------------------
      c = dbR.query(
              true,
              "additionalexpenses",
              new String[]{"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              "catname3!=?",
              new String[]{""},
              "category3",
              null,
              null,
              null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {

            int icon;
            int color;

            int category3 = c.getInt(4);
            switch (category3) {
               case 0:
                  icon = 18;
                  color = 5;
                  break;
               case 1:
                  icon = 17;
                  color = 1;
                  break;
               case 2:
                  icon = 14;
                  color = 2;
                  break;
               case 3:
                  icon = 12;
                  color = 3;
                  break;
               case 4:
                  icon = 6;
                  color = 0;
                  break;
               default:
                  icon = category3;
                  color = 9;
            }

            if (c.getString(5) != null) {
               String text2 = c.getString(5).replace("'", "");
               if (text2.length() > 1) {
                  text2 = text2.substring(0, 1).toUpperCase(Locale.getDefault())
                          + text2.substring(1).toLowerCase(Locale.getDefault());
               } else {
                  text2 = "no name";
               }
               cv.put("name", text2);
               cv.put("description", "");
               cv.put("icon", icon);
               cv.put("color", color);
               db.insert("category_expense", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL EXPENSE DATA------------------------------------------------------------------------
      Cursor categoryExpense = db.query("category_expense",
              new String[]{"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      if (categoryExpense != null) {
         ContentValues cc = new ContentValues();
         while (categoryExpense.moveToNext()) {
            int catId = categoryExpense.getInt(0);
            int category3 = categoryExpense.getInt(3);

            // map the new icon back to the old category number
            switch (category3) {
               case 18:
                  category3 = 0;
                  break;
               case 17:
                  category3 = 1;
                  break;
               case 14:
                  category3 = 2;
                  break;
               case 12:
                  category3 = 3;
                  break;
               case 6:
                  category3 = 4;
                  break;
            }
            cc.put("date3", String.valueOf(catId));
            db1.update("additionalexpenses", cc, "category3 = '" + category3 + "'", null);
         }
         categoryExpense.close();
      }

      // Stage eleven turns old expense rows whose date3 parses to a positive number into expense
      // entries; the rest are skipped, as with income.
      c = dbR.query(
              "additionalexpenses",
              new String[]{"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              null, null, null, null, null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();
         while (c.moveToNext()) {

            long timestamp = Math.round(c.getDouble(1));
            int expenses = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               catId = Integer.parseInt(dateLine);
            } catch (NumberFormatException nfe) {
               Log.d("LOG", "NFE expense");
               catId = 0;
            }

            if (catId > 0) {
               cv.put("category_id", catId);
               cv.put("amount", expenses);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("expense", null, cv);
            }
         }
         c.close();
      }
      } finally {
         dbHelper.close();
      }
   }

   //INCOME-EXPENSE--------------------------------------------------------------------------------------------
   public void copyOldExpenses(SQLiteDatabase db, SQLiteDatabase db1) {
      Cursor c;

      //GET ADDITIONAL EXPENSE CATEGORIES----------------------------------------------------------------------
      c = db.query("category_expense",
              new String[] {"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      if (c != null) {
         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            Log.d("FS", "");
            int catId = c.getInt(0);

            // Only categories with _id 1 to 5 are relinked; categories with _id 6 or more are left
            // out.
            if (catId < 6) {


            int category3 = c.getInt(3);

            // Turns the icon back into the old category number, the reverse of the table in
            // copyDataFromDBHelper: icon 18 gives 0, 17 gives 1, 14 gives 2, 12 gives 3 and 6
            // gives 4.
            switch (category3) {
               case 18:
                  category3 = 0;
                  break;
               case 17:
                  category3 = 1;
                  break;
               case 14:
                  category3 = 2;
                  break;
               case 12:
                  category3 = 3;
                  break;
               case 6:
                  category3 = 4;
                  break;
            }
            cv.put("date3", String.valueOf(catId));
            db1.update("additionalexpenses", cv, "category3 = '" + category3 + "'", null);
         }
      }
         c.close();
      }

      // Reads the old rows from db1 and inserts the new entries through db.
      c = db1.query(
              "additionalexpenses",
              new String[] {"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              null, null, null, null, null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();

         long timestamp;
         int expenses;

         while (c.moveToNext()) {

            timestamp = Math.round(c.getDouble(1));
            expenses = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               catId = Integer.parseInt(dateLine);
            } catch(NumberFormatException nfe) {
               Log.d("LOG", "NFE expense");
               catId = 0;
            }

            if (catId > 0) {
               cv.put("category_id", catId);
               cv.put("amount", expenses);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("expense", null, cv);
            }
         }
         c.close();
      }

   }

   /**
    * Returns the notes whose timestamp lies in the half-open range from dateFrom up to, but not
    * including, dateTo. The bounds are quoted, but SQLite applies the INTEGER affinity of
    * timestamp to the text literal, so the comparison is numeric. With 1000 and 2000, a note at
    * 1999 is in and one at 2000 is out.
    */
   public List<Note> getNotes(long dateFrom, long dateTo) {
      List<Note> noteList = new ArrayList<Note>();
      String selectQuery = "SELECT * FROM note WHERE timestamp >= '" + dateFrom + "' AND timestamp < '" + dateTo + "'";
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, null);

      // An empty result leaves the list empty rather than null.
      if (cursor.getCount()>0) {
         while (cursor.moveToNext()) {
            Note note = new Note();
            note.setId(cursor.getInt(0));
            note.setTimestamp(cursor.getLong(1));
            note.setTime(cursor.getString(2));
            note.setDate(cursor.getString(3));
            note.setClientId(cursor.getInt(4));
            note.setServiceTime(cursor.getString(5));
            note.setComment(cursor.getString(6));
            note.setPersonalEvent(cursor.getInt(7));
            note.setIncome(cursor.getInt(8));
            note.setTips(cursor.getInt(9));
            note.setExpenses(cursor.getInt(10));

            noteList.add(note);
         }
      }
      cursor.close();
      return noteList;
   }

   /**
    * Inserts one note and reports success. SQLiteDatabase.insert signals its own SQL failures by
    * returning -1 rather than throwing, so false comes back only from exceptions that insert lets
    * through.
    */
   public boolean addNote(SQLiteDatabase db, long timestamp, String time, String date, int clientId, String serviceTime,
                          String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      boolean createSuccessful;

      try {
         db.insert("note", null, insertNote);
         createSuccessful = true;
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         createSuccessful = false;
      }

      return createSuccessful;
   }

   /**
    * Same insert with a given _id, so ids coming from elsewhere still point at the same note from
    * client, selected_service and photo rows. If that _id is already taken, insert returns -1 and
    * this method still returns true.
    */
   public boolean addNoteMigrateToDevice(SQLiteDatabase db, int noteId, long timestamp, String time, String date, int clientId,
                                         String serviceTime, String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("_id", noteId);
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      boolean createSuccessful;

      try {
         db.insert("note", null, insertNote);
         createSuccessful = true;
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         createSuccessful = false;
      }

      return createSuccessful;
   }

   /**
    * Like addNote, but returns the new row id cast to int: the id on success, -1 when insert
    * reports failure, and 0 when an exception escapes.
    */
   public int addNoteReturnId(SQLiteDatabase db, long timestamp, String time, String date, int clientId, String serviceTime,
                              String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      int noteId;

      try {
         noteId = (int) db.insert("note", null, insertNote);
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         noteId = 0;
      }

      return noteId;
   }


    /**
     * Returns every stored day off in table order, as date text from position 1.
     */
    public List<String> getWeekends() {
        List<String> weekends = new ArrayList<>();
        String selectWeekends = "SELECT * FROM weekend";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectWeekends, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                weekends.add(cursor.getString(1));
            }
        }
        cursor.close();
        return weekends;
    }

    /**
     * Appends a day off without checking for an existing row with the same date.
     */
    public void addWeekend(SQLiteDatabase database, String date){
        ContentValues values = new ContentValues();
        values.put("date", date);
        database.insert("weekend", null, values);
    }

    /**
     * Removes all rows with that date, so duplicates added by addWeekend go together.
     */
    public void removeWeekend(SQLiteDatabase database, String date){
        database.execSQL("DELETE FROM weekend WHERE date = ?", new Object[]{String.valueOf(date)});
    }

    /**
     * Returns true when the date has at least one note with client_id 0 and personal_event 0, that
     * is, one or more empty seats. A day with none, or with no notes at all, gives false. The
     * quoted '0' compares numerically through column affinity.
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
     * Deletes the empty seats of a date and returns their ids. The ids are read through this
     * helper's own connection, while the deletes go through the caller's database, one statement
     * per id.
     */
    public List<Integer> deleteEmptySeatsDay(SQLiteDatabase database, String date) {
        List<Integer> noteIds = new ArrayList<>();
        try {
            String getAllNotes = "SELECT * FROM note WHERE date = ? AND client_id = '0' AND personal_event = '0'";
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
     * Same selection as deleteEmptySeatsDay without deleting, so the caller can learn the ids
     * first.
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
     * Returns the latest time on the date, or empty text when it has no notes. Times are compared
     * as numbers after dropping the colon, so 09:30 becomes 930, 14:05 becomes 1405, and 14:05
     * wins. A time that is empty or not made of digits and a colon makes parseInt throw out of
     * this method.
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
                noteSortTime.setTimeInt(Integer.parseInt(int_cursor.getString(2).replace(":", "")));

                noteSortTimes.add(noteSortTime);
            }
            noteSortTimes.sort(new Comparator<NoteSortTime>() {
                @Override
                public int compare(NoteSortTime o1, NoteSortTime o2) {
                    return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                }
            });

            // After the ascending sort, the last element holds the latest time.
            timeValue = noteSortTimes.get(noteSortTimes.size()-1).getTime();
        }
        int_cursor.close();

        return timeValue;
    }

    /**
     * Returns true when a note with exactly this date and time text exists. The match is on text,
     * so 9:30 and 09:30 count as different.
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
     * Suggests a time for the next note on a date from the schedule of an earlier day. If the date
     * already has n notes, it picks the (n+1)-th time of the day before, by ascending time; with
     * two notes today, it returns yesterday's third time. When that day has too few notes, it
     * tries two and then three days back, and returns empty text if none fits.
     */
    public String getNoteTimePreviousDay(String date) {
        String getNotesIfToday =  "SELECT * FROM note WHERE date = ?";
        SQLiteDatabase int_database = this.getReadableDatabase();
        Cursor int_cursor = int_database.rawQuery(getNotesIfToday, new String[]{String.valueOf(date)});

        // Position wanted in the earlier day's sorted times: 1 for an empty date, otherwise the
        // count plus 1.
        int id = 1;
        if(int_cursor.getCount() > 0){
            id = int_cursor.getCount()+1;
        }
        int_cursor.close();

        String timeValue = "";

        //getPreviousDay
        String dateDay = date.substring(date.length() - 2);
        // Treats the last two characters of date as the day and decrements it, so a date ending in
        // 15 leads to one ending in 14. The date text must end in two digits, or parseInt throws.
        int previousEndTimeInt = Integer.parseInt(dateDay) - 1;

        // Rebuilds the earlier date by replacing the last two characters with the zero-padded day;
        // for example, day 7 becomes 07.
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

            // Takes the element at position id-1 when it exists. When the earlier day has fewer
            // notes than id, timeValue stays empty and the fallbacks below run.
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
            // Reached only when the day before is above 1, so the day two back is at least 1; from
            // a date ending in 03, this looks at 01.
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
            // Reached only when the day before is above 2; from a date ending in 04, this looks at
            // 01.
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
     * Builds the day view for a date from the notes with a client; notes with client_id 0 are left
     * out. Each entry gets the client's name, phone, firestore id, group and linked services, and
     * the list is sorted by time. The master fields are set to empty text.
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
                dayAppointment.setClientId(cursor.getInt(4));
                // Sort key from the time text without its colon: 08:15 gives 815 and 10:00 gives
                // 1000. Two-digit minutes keep the numeric order the same as the time order.
                dayAppointment.setSort(Integer.parseInt(cursor.getString(2).replace(":", "")));

                dayAppointment.setMasterName("");

                dayAppointment.setMasterFirestoreId("");

                String select_client_details =  "SELECT * FROM client WHERE _id = '" + cursor.getInt(4) + "'";
                SQLiteDatabase database = this.getReadableDatabase();
                Cursor cursor_details_deleted = database.rawQuery(select_client_details, null);

                // When the client row is missing, the client fields keep the DayAppointment
                // defaults and only the note fields are set.
                if (cursor_details_deleted.moveToFirst()) {
                    dayAppointment.setClientFirestoreId(cursor_details_deleted.getString(2));
                    dayAppointment.setClientName(cursor_details_deleted.getString(3));
                    dayAppointment.setClientPhoneNumber(cursor_details_deleted.getString(4));
                    dayAppointment.setClientDeleted(false);

                    // Position 1 of the client row is its group id.
                    String select_client_details_with_group =  "SELECT * FROM client_group WHERE _id = '" + cursor_details_deleted.getInt(1) + "'";
                    SQLiteDatabase database_temp = this.getReadableDatabase();
                    Cursor cursor_details_with_group = database_temp.rawQuery(select_client_details_with_group, null);
                    if (cursor_details_with_group.moveToFirst()) {
                        dayAppointment.setClientGroupName(cursor_details_with_group.getString(1));
                        dayAppointment.setClientGroupColor(cursor_details_with_group.getInt(2));
                    }
                    cursor_details_with_group.close();
                }
                cursor_details_deleted.close();

                String docMaster = "";
                dayAppointment.setMasterFirestoreId(docMaster);

                String select_services =  "SELECT * FROM selected_service WHERE selected_service_note_id = '" + cursor.getInt(0) + "'";
                SQLiteDatabase someDatabase = this.getReadableDatabase();
                Cursor cursor_services = someDatabase.rawQuery(select_services, null);

                List<Service> selectableServices = new ArrayList<>();
                if (cursor_services.getCount() > 0) {
                    while (cursor_services.moveToNext()) {
                        // Position 2 of selected_service is the service id. A link to a deleted
                        // service finds no row and is skipped.
                        String select_service =  "SELECT * FROM service WHERE _id = '" + cursor_services.getInt(2) + "'";
                        SQLiteDatabase some_database = this.getReadableDatabase();
                        Cursor cursor_service = some_database.rawQuery(select_service, null);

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

        // Sorted after all rows are collected, since the query has no ORDER BY.
        dayAppointments.sort(new Comparator<DayAppointment>() {
            @Override
            public int compare(DayAppointment o1, DayAppointment o2) {
                return Integer.compare(o1.getSort(), o2.getSort());
            }
        });

        return dayAppointments;
    }

    /**
     * Sums income, tips and expenses over all notes of the date, empty seats included. A date
     * without notes yields a NULL sum, which Android's cursor reads as 0, so each value stays at
     * zero.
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
     * Returns every time text on the date, occupied or not, in table order.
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
     * Creates one empty seat per time on the target date, all with the same timestamp. addNote
     * catches its own insert errors, so false here comes from failures outside it, such as a null
     * list.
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
     * Deletes empty seats whose timestamp is in the half-open range from startTimestamp to
     * endTimestamp and returns their ids. The quoted bounds compare numerically, as in getNotes.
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
     * Same range and selection as deleteEmptySeats, returning the ids without deleting.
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

    /**
     * Returns every client with id, firestore id, name and phone, plus group name and color. A
     * client whose group row is missing keeps the ClientToNote defaults for those two fields.
     */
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
     * Loads a client by id together with its group. An unknown id returns a fresh Client with
     * nothing set. A known client whose group row is missing still gets an empty ClientGroup.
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

    /**
     * Returns all services in table order, each marked as not selected.
     */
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

    /**
     * Inserts a service without checking whether one with the same name exists.
     */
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
     * Inserts a service with a given _id, so selected_service rows copied alongside still point at
     * it. A taken _id makes insert return -1, and this method still returns true.
     */
    public boolean addServiceMigrateToDevice(SQLiteDatabase database, int serviceId, String serviceName, int servicePrice, String serviceTime) {
        ContentValues cv = new ContentValues();
        cv.put("_id", serviceId);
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
     * Inserts a note-service link with a given _id. The link resolves only if notes and services
     * were inserted with the matching ids.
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
     * Looks up each id in order, one query per id. Unknown ids are skipped and repeated ids give
     * repeated entries; ids 3, 9, 3 with 9 missing return services 3 and 3.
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
     * Removes the service's links from all notes first, then the service itself, so no note keeps
     * a link to a missing service.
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
     * Returns a fresh Service with nothing set when the id is unknown.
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

    /**
     * Overwrites name, price and time of the service with this id. An unknown id updates nothing
     * and still returns true.
     */
    public boolean updateService(SQLiteDatabase database, int serviceId, String serviceName, int servicePrice, String serviceTime) {
        ContentValues cv = new ContentValues();
        cv.put("name", serviceName);
        cv.put("price", servicePrice);
        cv.put("time", serviceTime);

        boolean service_updated;
        try {
            database.update("service", cv,"_id = " + serviceId, null);
            service_updated = true;
        } catch (Exception e){
            service_updated = false;
            Log.d("FS", "SQLiteHelper updateService error: " + e);
        }
        return service_updated;
    }


    /**
     * Creates a client in group 1, a note for that client and the note's service links, and
     * returns the new note id. The result stays 0 and nothing is written when the name is taken,
     * or when a non-empty phone is taken. A non-empty serviceName also adds a new service with
     * empty time and price 0 and links it.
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

            // The name match is exact and case-sensitive, since SQLite compares TEXT with binary
            // collation by default, so Anna and anna count as different clients.
            if (!cursorName.moveToFirst()) {
                // The phone is checked only when given, so clients without a phone never clash on
                // it.
                if (clientPhone.length() > 0) {
                    Cursor cursorPhone = getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?", new String[]{clientPhone});
                    if (!cursorPhone.moveToFirst()) {
                        // The new client's row id becomes the note's client_id, so the client must
                        // be inserted before the note.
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

                        // Cast to int for the link rows and the return value; -1 would come back
                        // if insert reported a failure.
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
                            // Links the new service only when its insert returned a positive id,
                            // so a failed insert adds no link pointing at -1.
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
                    // With no phone given, the client is created after the name check alone.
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
     * Loads one note by id. For a note with a client, it also loads the client with its group, the
     * linked services and the photos; a note with client_id 0 comes back with only its own
     * columns. An unknown id returns a fresh Note with nothing set.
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
            // No master is kept locally, so the master firestore id is set to empty text.
            note.setMasterFirestoreId("");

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
                // Links are looked up by the requested noteId, and position 2 of each link is the
                // service id.
                cursorSelectedService = getReadableDatabase().rawQuery("SELECT * FROM selected_service WHERE selected_service_note_id = '" + noteId + "'", null);
                if (cursorSelectedService.getCount() > 0) {
                    while (cursorSelectedService.moveToNext()) {
                        int selectedService = cursorSelectedService.getInt(2);
                        cursorService = getReadableDatabase().rawQuery("SELECT * FROM service WHERE _id = '" + selectedService + "'", null);
                        if (cursorService.moveToFirst()) {
                            Service service = new Service();
                            service.setId(cursorService.getInt(0));
                            service.setName(cursorService.getString(1));
                            service.setTime(cursorService.getString(2));
                            service.setPrice(cursorService.getInt(3));
                            service.setSelected(false);
                            selectedServices.add(service);
                        }
                        cursorService.close();
                    }
                }
                cursorSelectedService.close();
                note.setServices(selectedServices);

                List<Photo> photos = new ArrayList<>();
                // Photos are read in table order with note id, path and thumbnail path.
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
     * Overwrites every field of the note, then adds links for the given services and an optional
     * new service. Existing links are kept, so passing a service that is already linked adds a
     * second link; updateNoteClientAndServices clears the links first instead.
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
     * Deletes just the note row and leaves any selected_service and photo rows for that id in
     * place, unlike deleteNote.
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
     * Creates a client in group 1 and puts it on an existing note, overwriting the note's fields
     * and adding service links. Returns false without writing when the name, or a non-empty phone,
     * is already taken. Existing links on the note are kept and the new ones are added.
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
                        // The phone is already used by another client, so nothing is written.
                        isOk = false;
                    }
                    cursorPhone.close();
                } else {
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
                // The name is already used by another client, so nothing is written.
                isOk = false;
            }
            cursorName.close();
        } catch (Exception ex) {
            isOk = false;
            Log.d("FS", "SQLiteHelper createClientAndUpdateNote error: " + ex);
        }
        return isOk;
    }

    /**
     * Returns the number of photo rows. COUNT(*) returns one row even for an empty table, so the
     * starting value is replaced by the count, including 0.
     */
    public int getStoragePhotoCount() {
        int result = 5000;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM photo", null);
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a note with its service links and an optional new service, and returns the note id.
     * The result is 0 when an exception escapes before the id is set, and -1 if insert reports
     * failure.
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
     * Turns a note back into a free slot. Client, duration, comment and money fields are cleared,
     * personal_event is set from the argument, and the note's service links and photo rows are
     * deleted. Time, date and timestamp stay, so the slot keeps its place in the day, and photo
     * files are left alone.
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
            db.update("note", values, "_id = '" + noteId + "'", null);
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
            db.execSQL("DELETE FROM photo WHERE photo_note_id = '" + noteId + "'");
        } catch (Exception ex) {
            Log.d("FS", "SQLiteHelper removeClientFromNote exception: " + ex);
            isOk = false;
        }
        return isOk;
    }

    /**
     * Returns every photo row in table order.
     */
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
     * Adds a photo row to a note and returns the new id, -1 when insert reports failure, or 0 when
     * an exception escapes.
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
     * Inserts a photo with a given _id, so references to it still match; failures are only logged.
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
     * Replaces both paths of one photo. Returns true unless an exception escapes, even when no row
     * has that id.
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
     * Deletes one photo row by id; the file itself is left to the caller.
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


    /** It deletes a note and also removes the services and photos linked to that note. */
    public boolean deleteNote(SQLiteDatabase db, int noteId) {
        try {
            // Removes the note, then its service links and photo rows, so no link rows remain for
            // the deleted id.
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
            // Client, services and photos stay attached because the note keeps its id, and the old
            // slot is left with no note.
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
            // The old slot is read before the update, because afterwards the row would report the
            // new date and time. An unknown noteId leaves oldDay at 0 and the texts empty, and the
            // empty seat is still inserted with those values.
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
            // The new empty seat takes the old timestamp, time and date, with all other fields
            // cleared. Its id goes back in CreatedNote with the old timestamp and time.
            newNoteId = (int) db.insert("note", null, cv2);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper transferNoteOnDayAndCreateEmptySeat exception: " + e);
            // On failure, the old timestamp and time in the result are cleared to 0 and empty
            // text.
            oldDay = 0;
            oldTime = "";
        }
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
            // Only the replaced note row is deleted; its selected_service and photo rows stay in
            // their tables.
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
            // The old slot is read before the move, as in transferNoteOnDayAndCreateEmptySeat.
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
            // The replaced note is deleted after the move, and the moved note's old slot then
            // becomes a new empty seat.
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
            // Only the three money fields change. An unknown noteId updates nothing and still
            // returns true.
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
            // Date, timestamp and client_id are not part of this update, so the note stays in its
            // slot with its client.
            db.update("note", cv, "_id = '" + noteId + "'", null);
            // Existing links are deleted before the new list is inserted, so the given list
            // replaces the old set rather than adding to it.
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
            for (int i = 0; i < selectedServiceIdList.size(); i++) {
                ContentValues cv2 = new ContentValues();
                cv2.put("selected_service_note_id", noteId);
                cv2.put("selected_service_service_id", selectedServiceIdList.get(i));
                db.insert("selected_service", null, cv2);
            }
            if (newServiceName.length() > 0) {
                ContentValues cv4 = new ContentValues();
                cv4.put("time", "");
                cv4.put("price", 0);
                cv4.put("name", newServiceName);
                int serviceId = (int) db.insert("service", null, cv4);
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
        // The first pass deletes, through the caller's database, the queue rows whose client no
        // longer exists, so the second query returns only rows with a client.
        Cursor queueCoursor = getReadableDatabase().rawQuery("SELECT * FROM queue", null);
        if (queueCoursor.getCount() > 0) {
            while (queueCoursor.moveToNext()) {
                Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + queueCoursor.getInt(1) + "'", null);
                if (!clientCursor.moveToFirst()) {
                    // All queue rows for that missing client id are removed at once; later rows
                    // with the same id just repeat the delete.
                    db.execSQL("DELETE FROM queue WHERE client_id = '" + queueCoursor.getInt(1) + "'");
                    Log.d("FS", "deleted: " + queueCoursor.getInt(1));
                }
                clientCursor.close();
            }
        }
        queueCoursor.close();
        // The second pass runs over the cleaned table and builds the result with client name,
        // firestore id and group.
        Cursor queueCursor = getReadableDatabase().rawQuery("SELECT * FROM queue", null);
        if (queueCursor.getCount() > 0) {
            while (queueCursor.moveToNext()) {
                WaitingClient waitingClient = new WaitingClient();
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
            Cursor clientCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE name = ?",
                    new String[]{name});
            if (clientCursor.moveToFirst()) {
                // The name is taken, so nothing is written and false is returned.
                result = false;
            } else {
                if (phone.length() > 0) {
                    Cursor clientPhoneCursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE phone_number = ?",
                            new String[]{phone});
                    if (clientPhoneCursor.moveToFirst()) {
                        result = false;
                    } else {
                        // The new client's row id is stored as the queue row's client_id.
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
            Cursor selectedDayNotesCursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE date = ?",
                    new String[]{newNoteDate});
            // Finds the latest note time on the date in minutes; for example, 18:30 is 18*60+30 =
            // 1110. Times must have the form HH:MM with two-digit hours, since hours and minutes
            // are cut at fixed positions. A time like 9:30 makes parseInt throw, and the method
            // returns an empty result.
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
                // Worked example: a latest time of 18:30 is 1110, and a 30-minute break gives
                // 1140, which formats as 19:00. A latest time of 23:50 plus 30 gives 1460, which
                // is cut to 1439, or 23:59.
                int newNoteVauleInTime = endTimeInMinutes + defaultBreakTime;
                if (newNoteVauleInTime > 1439) newNoteVauleInTime = 1439;
                int newNoteTimeHours = newNoteVauleInTime / 60;
                int newNoteTimeMinutes = newNoteVauleInTime % 60;
                noteTimeValue = String.format("%02d", newNoteTimeHours) + ":" + String.format("%02d", newNoteTimeMinutes);
            } else {
                // Used when the date has no timed notes, or only one at 00:00, since 0 minutes
                // fails the check above. For example, 600 minutes gives 10:00.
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
            // When the note cannot be created, the queue row is kept and the result carries note
            // id 0, timestamp 0 and an empty time.
            return new CreatedNote(newNoteId, 0L, "");
        }
        // The queue row is removed in its own try, so a failure here still returns the created
        // note.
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
            // The client and comment are written over whatever the note held; its services, time
            // and money fields stay.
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
        // Pages count from 1, with the newest photo id first: page 1 skips 0 rows and page 3 skips
        // 20.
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
                // Note, client and group details are each filled only when their row exists, so a
                // photo whose note or client is gone keeps the defaults for those fields.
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


    /**
     * Returns every client with group details plus one metric picked by sort: 1 total income, 2
     * total tips, 3 number of notes, 4 timestamp and date of the latest note. Any other value
     * fills no metric. Rows come back in table order, since no ORDER BY is applied.
     */
    public List<ClientSort> getClientsSort(int sort){
        List<ClientSort> clients = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client", null);
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                ClientSort clientSort = new ClientSort();
                int clientId = cursor.getInt(0);
                clientSort.setId(clientId);
                clientSort.setClientFirestoreId(cursor.getString(2));
                clientSort.setName(cursor.getString(3));
                clientSort.setPhoneNumber(cursor.getString(4));
                Cursor cursor1 = this.getReadableDatabase().rawQuery("SELECT * FROM client_group WHERE _id = '" + cursor.getInt(1) + "'", null);
                if (cursor1.moveToFirst()) {
                    clientSort.setGroupName(cursor1.getString(1));
                    clientSort.setGroupColor(cursor1.getInt(2));
                }
                cursor1.close();
                if (sort == 1){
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
                    Cursor cursor2 = this.getReadableDatabase().rawQuery("SELECT MAX(timestamp) FROM note WHERE client_id = '" + clientId + "'", null);
                    if (cursor2.moveToFirst()){
                        long timestamp = cursor2.getLong(0);
                        clientSort.setTimestamp(timestamp);
                        String date = Utils.getDateFromTimestamp(timestamp);
                        // A client with no notes gets a NULL maximum, read as 0, and is given an
                        // empty date instead of what Utils would format for 0.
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

    /**
     * Returns all groups in table order, with id, name and color.
     */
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

    /**
     * Creates a client in the given group after the same duplicate checks as
     * createClientAddNoteAddServices. Returns false and writes nothing when the name, or a
     * non-empty phone, already exists.
     */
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
        return state;
    }

    /**
     * Inserts a client with all columns given, including _id, so notes and queue rows inserted
     * with the same ids resolve to it. A taken _id makes insert return -1, and this method still
     * returns true.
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

    /**
     * Adds a group without checking names for duplicates.
     */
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
     * Inserts a group with a given _id, so clients carrying that group id resolve to it.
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

    /**
     * Renames and recolors one group; its clients keep their group id.
     */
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

    /**
     * Moves the group's clients to group 1 before deleting the group, so none of them points at
     * the deleted id. Deleting group 1 itself moves its clients to 1 and then removes that row,
     * after which their group lookups find nothing.
     */
    public boolean deleteClientGroup(SQLiteDatabase db, int id){
        boolean state = false;
        ContentValues values = new ContentValues();
        // clients of the deleted group fall back to group 1
        values.put("client_group", 1);
        try{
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
     * Returns the names of all clients, from position 3, in table order.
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
     * Inserts each contact in the list as a client in group 1, without duplicate checks;
     * photo_path and thumbnail_path take their column defaults. Returns true once the whole list
     * is inserted. An exception partway leaves the earlier inserts in the caller's database and
     * returns false.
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
     * Loads a client with its group and the totals of income and tips over all of the client's
     * notes. For an unknown client the profile's client stays unset, and the totals come out as 0.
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
     * Deletes a client and detaches it from its history. For each of the client's notes, the photo
     * rows are collected and deleted and the service links deleted, while the note keeps its time
     * and money fields. Then the client row and its queue rows are deleted. The result carries the
     * note photos and the client's own photo paths for the caller; with no try block here,
     * exceptions reach the caller.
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
                db.execSQL("DELETE FROM photo WHERE photo_note_id = '" + cursor.getInt(0) + "'");
                db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + cursor.getInt(0) + "'");
                // the note itself is kept but detached from the client
                ContentValues values = new ContentValues();
                values.put("client_id", 0);
                values.put("comment", "");
                db.update("note", values, "_id = '" + cursor.getInt(0) + "'", null);
            }
        }
        cursor.close();
        String photoPath = "";
        String thumbnailPath = "";
        // The client's own photo paths are read before the client row is deleted, since nothing is
        // left to read afterwards.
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

    /**
     * Overwrites name, comment and group of one client, without the duplicate-name check used when
     * creating.
     */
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

    /**
     * Overwrites the phone and the three handle columns; the phone is not checked against other
     * clients here.
     */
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
     * Returns all notes of a client in table order, each with its photos and linked services.
     * monthYear and the master id are set to empty text.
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
                        int serviceId = cursor2.getInt(2);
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
     * Sum of note income with a timestamp in the half-open range; no matching notes gives 0.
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

    /**
     * Same range rule as getIncomesToday, summing note tips.
     */
    public int getTipsToday(long timestampStart, long timestampEnd){
        int tips = 0;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT SUM(tips) FROM note WHERE timestamp >= '" + timestampStart + "' AND timestamp < '" + timestampEnd + "'", null);
        if (cursor.moveToFirst()){
            tips = cursor.getInt(0);
        }
        cursor.close();
        return tips;
    }

    /**
     * Same range rule, summing note expenses.
     */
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
     * Sum of income table amounts in the range, kept apart from the income stored on notes.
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
     * Sum of expense table amounts in the range, kept apart from the expenses stored on notes.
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
     * Returns all income categories, each with the total and the number of its entries across all
     * time, at the cost of two extra queries per category.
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
     * Expense counterpart of getIncomeCategories, reading category_expense and summing the expense
     * table.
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


    /**
     * Adds an income category and returns true unless an exception escapes.
     */
    public boolean createIncomeCategory(SQLiteDatabase db, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_income", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper createIncomeCategory error: " + e);
            return false;
        }
    }

    /**
     * Inserts an income category with a given _id, so income entries with that category_id resolve
     * to it.
     */
    public boolean addIncomeCategoryMigrateToDevice(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("_id", categoryId);
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_income", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addIncomeCategoryMigrateToDevice error: " + e);
            return false;
        }
    }

    /**
     * Adds an expense category and returns true unless an exception escapes.
     */
    public boolean createExpenseCategory(SQLiteDatabase db, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_expense", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper createExpenseCategory error: " + e);
            return false;
        }
    }

    /**
     * Inserts an expense category with a given _id, so expense entries with that category_id
     * resolve to it.
     */
    public boolean addExpenseCategoryMigrateToDevice(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("_id", categoryId);
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_expense", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addExpenseCategoryMigrateToDevice error: " + e);
            return false;
        }
    }

    /**
     * Each flag gates one query: showIncomes the note income, showTips the note tips, showExpenses
     * the note expenses, showAdditionalIncomes the income table and showAdditionalExpenses the
     * expense table. Each list goes to FinanceResult in that same order, and a list stays empty
     * when its flag is false.
     */
    public FinanceResult getFinanceResult(boolean showIncomes, boolean showTips, boolean showExpenses, boolean showAdditionalIncomes, boolean showAdditionalExpenses) {
        List<IncomeResult> incomeResults = new ArrayList<>();
        if (showIncomes) {
            // Note rows with income above 0, paired as the timestamp from position 1 and the
            // income from position 8.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE income > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    IncomeResult incomeResult = new IncomeResult(cursor.getLong(1), cursor.getInt(8));
                    incomeResults.add(incomeResult);
                }
            }
            cursor.close();
        }

        List<TipsResult> tipsResults = new ArrayList<>();
        if (showTips) {
            // Tips from position 9 of notes with tips above 0.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE tips > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TipsResult tipsResult = new TipsResult(cursor.getLong(1), cursor.getInt(9));
                    tipsResults.add(tipsResult);
                }
            }
            cursor.close();
        }

        List<ExpenseResult> expenseResults = new ArrayList<>();
        if (showExpenses) {
            // Expenses from position 10 of notes with expenses above 0.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE expenses > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ExpenseResult expenseResult = new ExpenseResult(cursor.getLong(1), cursor.getInt(10));
                    expenseResults.add(expenseResult);
                }
            }
            cursor.close();
        }

        List<AdditionalIncomeResult> additionalIncomeResults = new ArrayList<>();
        if (showAdditionalIncomes) {
            // Every income entry, with the timestamp from position 2 and the amount from position
            // 3. Unlike the note lists, rows with amount 0 are included.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM income", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AdditionalIncomeResult additionalIncomeResult = new AdditionalIncomeResult(cursor.getLong(2), cursor.getInt(3));
                    additionalIncomeResults.add(additionalIncomeResult);
                }
            }
            cursor.close();
        }

        List<AdditionalExpenseResult> additionalExpenseResults = new ArrayList<>();
        if (showAdditionalExpenses) {
            // Every expense entry, read the same way as income entries.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM expense", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AdditionalExpenseResult additionalExpenseResult = new AdditionalExpenseResult(cursor.getLong(2), cursor.getInt(3));
                    additionalExpenseResults.add(additionalExpenseResult);
                }
            }
            cursor.close();
        }

        return new FinanceResult(incomeResults, tipsResults, expenseResults, additionalIncomeResults, additionalExpenseResults);
    }

    /**
     * Returns the entries of one category in table order, from the income table when isIncome is
     * true and from the expense table otherwise.
     */
    public List<AdditionalFinance> getAdditionalFinanceInCategory(boolean isIncome, int categoryId) {
        List<AdditionalFinance> finances = new ArrayList<>();

        Cursor cursor;
        if (isIncome) {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM income WHERE category_id = '" + categoryId + "'", null);
        } else {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM expense WHERE category_id = '" + categoryId + "'", null);
        }

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AdditionalFinance additionalFinance = new AdditionalFinance();
                additionalFinance.setId(cursor.getInt(0));
                additionalFinance.setCategoryId(cursor.getInt(1));
                additionalFinance.setTimestamp(cursor.getLong(2));
                additionalFinance.setAmount(cursor.getInt(3));
                additionalFinance.setComment(cursor.getString(4));
                finances.add(additionalFinance);
            }
        }
        cursor.close();
        return finances;
    }

    /**
     * Adds an entry to income or expense depending on isIncome; the category id is not checked
     * against the category table.
     */
    public boolean addAdditionalFinance(SQLiteDatabase db, boolean isIncome, int categoryId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("income", null, args);
            } else {
                ContentValues args = new ContentValues();
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("expense", null, args);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addAdditionalFinance error: " + e);
            return false;
        }
    }

    /**
     * Same as addAdditionalFinance, with a given _id.
     */
    public boolean addAdditionalFinanceMigrateToDevice(SQLiteDatabase db, boolean isIncome, int financeId, int categoryId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("_id", financeId);
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("income", null, args);
            } else {
                ContentValues args = new ContentValues();
                args.put("_id", financeId);
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("expense", null, args);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addAdditionalFinanceMigrateToDevice error: " + e);
            return false;
        }
    }

    /**
     * Changes timestamp, amount and comment of one entry; its category stays.
     */
    public boolean editAdditionalFinance(SQLiteDatabase db, boolean isIncome, int financeId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.update("income", args, "_id = '" + financeId + "'", null);
            } else {
                ContentValues args = new ContentValues();
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.update("expense", args, "_id = '" + financeId + "'", null);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editAdditionalFinance error: " + e);
            return false;
        }
    }

    /**
     * Deletes one entry from the table picked by isIncome.
     */
    public boolean deleteFinance(SQLiteDatabase db, boolean isIncome, int financeId) {
        try {
            if (isIncome) {
                db.execSQL("DELETE FROM income WHERE _id = '" + financeId + "'");
            } else {
                db.execSQL("DELETE FROM expense WHERE _id = '" + financeId + "'");
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteFinance error: " + e);
            return false;
        }
    }

    /**
     * Overwrites all four fields of one income category; its entries keep their category_id.
     */
    public boolean editIncomeCategory(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.update("category_income", args, "_id = '" + categoryId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editIncomeCategory error: " + e);
            return false;
        }
    }

    /**
     * Overwrites all four fields of one expense category; its entries keep their category_id.
     */
    public boolean editExpenseCategory(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.update("category_expense", args, "_id = '" + categoryId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editExpenseCategory error: " + e);
            return false;
        }
    }

    /**
     * Deletes the category's entries first, then the category, so no entry is left pointing at a
     * missing category.
     */
    public boolean deleteFinanceCategory(SQLiteDatabase db, boolean isIncome, int categoryId) {
        try {
            if (isIncome) {
                db.execSQL("DELETE FROM income WHERE category_id = '" + categoryId + "'");
                db.execSQL("DELETE FROM category_income WHERE _id = '" + categoryId + "'");
            } else {
                db.execSQL("DELETE FROM expense WHERE category_id = '" + categoryId + "'");
                db.execSQL("DELETE FROM category_expense WHERE _id = '" + categoryId + "'");
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteFinanceCategory error: " + e);
            return false;
        }
    }

    /**
     * Month summary over notes and entries with a timestamp in the half-open range. It returns the
     * count of notes with a client and with client_id 0 (empty seats and personal events), sums
     * and averages of income and tips, the sum of note expenses, and the sums of the income and
     * expense tables.
     */
    public FinanceMonthDetails getFinanceMonthDetails(long timestampFrom, long timestampTo) {
        Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM note WHERE client_id > '0' AND timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int countClient;
        if (cursorClient.moveToFirst()) {
            countClient = cursorClient.getInt(0);
        } else {
            countClient = 0;
        }
        cursorClient.close();

        Cursor cursorNonClient = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM note WHERE client_id = '0' AND timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int countNonClient;
        if (cursorNonClient.moveToFirst()) {
            countNonClient = cursorNonClient.getInt(0);
        } else {
            countNonClient = 0;
        }
        cursorNonClient.close();

        // The average runs over all notes in the range, empty ones included, and getInt reads it
        // as a whole number; incomes of 100, 0 and 0 average 33.3 and give 33.
        Cursor cursorParticipation = this.getReadableDatabase().rawQuery("SELECT SUM(income), AVG(income) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumIncome = 0, avgIncome = 0;
        if (cursorParticipation.moveToFirst()) {
            sumIncome = cursorParticipation.getInt(0);
            avgIncome = cursorParticipation.getInt(1);
        }
        cursorParticipation.close();

        Cursor cursorSumTips = this.getReadableDatabase().rawQuery("SELECT SUM(tips), AVG(tips) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumTips = 0, avgTips = 0;
        if (cursorSumTips.moveToFirst()) {
            sumTips = cursorSumTips.getInt(0);
            avgTips = cursorSumTips.getInt(1);
        }
        cursorSumTips.close();

        Cursor cursorSumExpenses = this.getReadableDatabase().rawQuery("SELECT SUM(expenses) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumExpenses = 0;
        if (cursorSumExpenses.moveToFirst()) {
            sumExpenses = cursorSumExpenses.getInt(0);
        }
        cursorSumExpenses.close();

        Cursor cursorSumIncome = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM income WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumAdditionalIncome = 0;
        if (cursorSumIncome.moveToFirst()) {
            sumAdditionalIncome = cursorSumIncome.getInt(0);
        }
        cursorSumIncome.close();

        Cursor cursorSumExpense = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM expense WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumAdditionalExpense = 0;
        if (cursorSumExpense.moveToFirst()) {
            sumAdditionalExpense = cursorSumExpense.getInt(0);
        }
        cursorSumExpense.close();

        return new FinanceMonthDetails(countClient, countNonClient, avgIncome, avgTips, sumIncome, sumTips, sumExpenses, sumAdditionalIncome, sumAdditionalExpense);
    }

    /**
     * Stores a firestore id on a local client only when no client already carries it. Returns
     * false when the id is taken or an exception escapes.
     */
    public boolean attachClient(SQLiteDatabase db, int clientId, String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        boolean result = false;
        if (cursor.getCount() == 0) {
            try {
                ContentValues args = new ContentValues();
                args.put("firestore_id", clientFirestoreId);
                db.update("client", args, "_id = '" + clientId + "'", null);
                result = true;
            } catch (Exception e) {
                Log.d("FS", "SQLiteHelper attachClient: " + e.getMessage());
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Puts the client with this firestore id onto a note and links the given services. This
     * happens only when the client exists and the note has client_id 0. Returns false when the
     * client is unknown, or the note is missing or already has a client.
     */
    public boolean addOnlineAppointment(SQLiteDatabase db, int noteId, String clientFirestoreId, List<Integer> servicesId) {
        boolean result = false;
        try {
            Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
            if (cursorClient.moveToFirst()) {
                Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
                if (cursor.moveToFirst() && cursor.getInt(4) == 0) {
                    ContentValues args = new ContentValues();
                    args.put("client_id", cursorClient.getInt(0));
                    db.update("note", args, "_id = '" + noteId + "'", null);

                    if (servicesId.size() > 0) {
                        for (int i = 0; i < servicesId.size(); i++) {
                            ContentValues argsService = new ContentValues();
                            argsService.put("selected_service_note_id", noteId);
                            argsService.put("selected_service_service_id", servicesId.get(i));
                            db.insert("selected_service", null, argsService);
                        }
                    }

                    result = true;
                }
                cursor.close();
            }
            cursorClient.close();
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper updateNoteAppointment: " + e.getMessage());
        }
        return result;
    }

    /**
     * Clears the client from the note when the note belongs to the client with this firestore id.
     * Once the lookups finish without an exception, the note's service links are deleted, even
     * when result stays false.
     */
    public boolean removeOnlineAppointment(SQLiteDatabase db, int noteId, String clientFirestoreId) {
        boolean result = false;
        try {
            Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
            if (cursorClient.moveToFirst()) {
                Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "' AND client_id = '" + cursorClient.getInt(0) + "'", null);
                if (cursor.moveToFirst()) {
                    ContentValues args = new ContentValues();
                    args.put("client_id", 0);
                    db.update("note", args, "_id = '" + noteId + "'", null);
                    result = true;
                }
                cursor.close();
            }
            cursorClient.close();

            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper removeOnlineAppointment: " + e.getMessage());
        }
        return result;
    }

    /**
     * Name of the client with this firestore id, or empty text when none matches.
     */
    public String getClientName(String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        String clientName = "";
        if (cursor.moveToFirst()) {
            clientName = cursor.getString(3);
        }
        cursor.close();

        return clientName;
    }

    /**
     * Local id for a firestore id, or 0 when none matches.
     */
    public int getClientId(String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        int clientId = 0;
        if (cursor.moveToFirst()) {
            clientId = cursor.getInt(0);
        }
        cursor.close();

        return clientId;
    }

    /**
     * Firestore id of a local client, or empty text when the id is unknown.
     */
    public String getClientFirestoreId(int clientId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + clientId + "'", null);

        String clientFirestoreId = "";
        if (cursor.moveToFirst()) {
            clientFirestoreId = cursor.getString(2);
        }
        cursor.close();

        return clientFirestoreId;
    }

    /**
     * Returns the non-empty comments from a client's notes, newest first, each with the note's
     * date formatted by Utils from its timestamp.
     */
    public List<Comment> getCommentsHistory(int clientId) {
        List<Comment> comments = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE client_id = '" + clientId + "' AND comment != '' ORDER BY timestamp DESC", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Comment comment = new Comment();
                comment.setDate(Utils.getDateFromTimestamp(cursor.getLong(1)));
                comment.setComment(cursor.getString(6));
                comments.add(comment);
            }
        }
        cursor.close();

        return comments;
    }

    /**
     * Returns the names for the given service ids in order; unknown ids are skipped.
     */
    public List<String> getServicesNames(List<Integer> servicesId) {
        List<String> servicesNames = new ArrayList<>();

        for (int i = 0; i < servicesId.size(); i++) {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM service WHERE _id = '" + servicesId.get(i) + "'", null);
            if (cursor.moveToFirst()) {
                servicesNames.add(cursor.getString(1));
            }
            cursor.close();
        }

        return servicesNames;
    }

    /**
     * Number of rows in the expense table.
     */
    public int getExpensesCount() {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM expense", null);
        int expensesCount = 0;
        if (cursor.getCount() > 0) {
            expensesCount = cursor.getCount();
        }
        cursor.close();

        return expensesCount;
    }

    /**
     * True when a note with this id exists.
     */
    public boolean isNoteExists(int noteId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);

        boolean result = cursor.getCount() != 0;
        cursor.close();

        return result;
    }

    /**
     * True when the note exists and has a client; false for a missing note or client_id 0.
     */
    public boolean isLocalClientNoted(int noteId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
        boolean result = false;

        if (cursor.moveToFirst()) {
            int clientId = cursor.getInt(4);
            if (clientId > 0) {
                result = true;
            }
        }
        cursor.close();

        return result;
    }

    /**
     * True when the client with this firestore id exists and the note holds some other client_id,
     * including 0 for an empty slot; a note with client 0 and a client with id 5 give true. False
     * for an unknown firestore id or a missing note.
     */
    public boolean isNotedAnotherClient(int noteId, String clientFirestoreId) {
        Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
        boolean result = false;

        if (cursorClient.moveToFirst()) {
            int clientId = cursorClient.getInt(0);

            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(4) != clientId) {
                    result = true;
                }
            }
            cursor.close();
        }
        cursorClient.close();

        return result;
    }

    /**
     * Returns every note as a row model with all eleven columns, in table order.
     */
    public List<FirestoreSQLiteNote> getFirestoreSQLiteNotes() {
        List<FirestoreSQLiteNote> notes = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteNote firestoreSQLiteNote = new FirestoreSQLiteNote();
                firestoreSQLiteNote.setId(cursor.getInt(0));
                firestoreSQLiteNote.setTimestamp(cursor.getLong(1));
                firestoreSQLiteNote.setTime(cursor.getString(2));
                firestoreSQLiteNote.setDate(cursor.getString(3));
                firestoreSQLiteNote.setClientId(cursor.getInt(4));
                firestoreSQLiteNote.setServiceTime(cursor.getString(5));
                firestoreSQLiteNote.setComment(cursor.getString(6));
                firestoreSQLiteNote.setPersonalEvent(cursor.getInt(7));
                firestoreSQLiteNote.setIncome(cursor.getInt(8));
                firestoreSQLiteNote.setTips(cursor.getInt(9));
                firestoreSQLiteNote.setExpenses(cursor.getInt(10));
                notes.add(firestoreSQLiteNote);
            }
        }
        cursor.close();

        return notes;
    }


    /**
     * Returns every client with all eleven columns, including group id and photo paths.
     */
    public List<FirestoreSQLiteClient> getFirestoreSQLiteClients() {
        List<FirestoreSQLiteClient> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM client", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteClient model = new FirestoreSQLiteClient();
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

    /**
     * Returns every group with id, name and color.
     */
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

    /**
     * Returns every service with id, name, time and price.
     */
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

    /**
     * Returns every day off with its id and date.
     */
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

    /**
     * Returns every queue row with id, client id and comment, including rows whose client is
     * missing, since no pruning happens here.
     */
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

    /**
     * Returns every income category with all five columns.
     */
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

    /**
     * Returns every income entry with category id, timestamp, amount and comment.
     */
    public List<FirestoreSQLiteIncome> getFirestoreSQLiteIncomes() {
        List<FirestoreSQLiteIncome> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM income", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteIncome model = new FirestoreSQLiteIncome();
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

    /**
     * Returns every expense category with all five columns.
     */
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

    /**
     * Returns every expense entry with category id, timestamp, amount and comment.
     */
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

    /**
     * Returns every note-service link with its note id and service id.
     */
    public List<FirestoreSQLiteSelectedService> getFirestoreSQLiteSelectedServices() {
        List<FirestoreSQLiteSelectedService> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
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

    /**
     * Returns every photo row with note id and both paths.
     */
    public List<FirestoreSQLitePhoto> getFirestoreSQLitePhotos() {
        List<FirestoreSQLitePhoto> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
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
        boolean succeed = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("photo_path", photoPath);
            cv.put("thumbnail_path", thumbnailPath);
            // Both paths are replaced together. An unknown client id updates nothing and still
            // returns true.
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
            cv.put("photo_path", "");
            cv.put("thumbnail_path", "");
            // Only the stored paths are cleared; the files are left to the caller.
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
        // Returns the clients whose photo_path is not empty, with both paths as stored.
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
        // Rows to skip for the page, newest notification first: page 1 skips 0 and page 2 skips
        // 50.
        int skipRaws = (page - 1) * 50;
        SQLiteDatabase db = getReadableDatabase();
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
        // Counts rows whose read flag is 0; the quoted '0' compares numerically through column
        // affinity.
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
        cv.put("notification_read", 0);
        try {
            db.insert("notification", null, cv);
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper saveNotification: " + e.getMessage());
        }
    }

    /**
     * Returns every client except the given id, with group name and color, as candidates to merge
     * into it.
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
            // Notes and queue rows move to the kept client before the merged client is deleted, so
            // no row is left with a missing client id. Service links and photos are tied to notes,
            // so they follow without changes.
            db.update("note", cv, "client_id = " + mergingClientId, null);
            ContentValues cv2 = new ContentValues();
            cv2.put("client_id", clientId);
            db.update("queue", cv2, "client_id = " + mergingClientId, null);
            // The kept client takes over the firestore id only when it has none and the merged
            // client has one.
            if (newFirestoreId.length() > 0 && oldFirestoreId.length() == 0) {
                ContentValues cv3 = new ContentValues();
                cv3.put("firestore_id", newFirestoreId);
                db.update("client", cv3, "_id = " + clientId, null);
            }
            String photoPath = "";
            String thumbPath = "";
            // The merged client's photo paths are read before its row is deleted, so they can
            // still be returned to the caller.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + mergingClientId + "'", null);
            if (cursor.moveToFirst()) {
                photoPath = cursor.getString(9);
                thumbPath = cursor.getString(10);
            }
            cursor.close();
            model.setPhotoPath(photoPath);
            model.setThumbnailPath(thumbPath);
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
            db.execSQL("CREATE TABLE note(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL DEFAULT 0, time TEXT NOT NULL DEFAULT '', date TEXT NOT NULL DEFAULT '', client_id INTEGER NOT NULL DEFAULT 0, service_time TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', personal_event INTEGER NOT NULL DEFAULT 0, income INTEGER NOT NULL DEFAULT 0, tips INTEGER NOT NULL DEFAULT 0, expenses INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE client(_id INTEGER PRIMARY KEY AUTOINCREMENT, client_group INTEGER NOT NULL DEFAULT 1, firestore_id TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', phone_number TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', instagram TEXT NOT NULL DEFAULT '', facebook TEXT NOT NULL DEFAULT '', telegram TEXT NOT NULL DEFAULT '', photo_path TEXT NOT NULL DEFAULT '', thumbnail_path TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE client_group(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE service(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', time TEXT NOT NULL DEFAULT '', price INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE weekend(_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE queue(_id INTEGER PRIMARY KEY AUTOINCREMENT, client_id INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE category_income(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', icon INTEGER NOT NULL DEFAULT 0, color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE income(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0, amount INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE category_expense(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', icon INTEGER NOT NULL DEFAULT 0, color INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE expense(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0, amount INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE selected_service(_id INTEGER PRIMARY KEY AUTOINCREMENT, selected_service_note_id INTEGER NOT NULL DEFAULT 0, selected_service_service_id INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE photo(_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_note_id INTEGER NOT NULL DEFAULT 0, photo_photo_path TEXT NOT NULL DEFAULT '', photo_thumbnail_path TEXT NOT NULL DEFAULT '')");
            succeed = true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper clearTables: " + e.getMessage());
        }
        return succeed;
    }
}
