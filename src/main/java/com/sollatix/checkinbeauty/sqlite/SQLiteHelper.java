package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class owns the whole schema of the app database and is reached only through getInstance.
 * Every table keys its rows by an "_id" column, which is the name Android cursor adapters expect.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private final Context context;

    private static SQLiteHelper sqLiteHelper;

    public static SQLiteHelper getInstance(Context context) {
        // The application context is stored so the shared instance does not keep an Activity
        // alive. Every caller gets this one helper and therefore one connection pool.
        if (sqLiteHelper == null) sqLiteHelper = new SQLiteHelper(context.getApplicationContext());
        return sqLiteHelper;
    }

    private SQLiteHelper(Context context) {
        // Passing null uses the default cursor factory. The version given here is what
        // SQLiteOpenHelper compares against the stored one to decide between onCreate and
        // onUpgrade.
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
    private static final String CLIENT_FACEBOOK = "facebook";
    private static final String CLIENT_TELEGRAM = "telegram";

    /**
     * These two columns were added in version 9. They are declared both in onCreate and in the
     * ALTER statements in onUpgrade, and the two must stay in step.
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
     * Changing the file name opens a separate, empty database rather than migrating the old one.
     */
    private static final String DB_NAME = "check_in_beauty.db";
    /**
     * Raising this makes existing installs run onUpgrade, while new installs only run onCreate.
     * Both paths must end with the same tables and columns.
     */
    private static final int DB_VERSION = 9;

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Every column is NOT NULL with a default, so an insert that leaves a column out stores 0
        // or '' rather than null. Money and timestamps are INTEGER. Client ids are plain integers
        // with no FOREIGN KEY clause, so deleting a client does not touch its notes.
        database.execSQL("CREATE TABLE " + TABLE_NAME_NOTE + "(" + NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NOTE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " + NOTE_TIME + " TEXT NOT NULL DEFAULT '', " +
                NOTE_DATE + " TEXT NOT NULL DEFAULT '', " + NOTE_CLIENT_ID + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_SERVICE_TIME + " TEXT NOT NULL DEFAULT '', " + NOTE_COMMENT + " TEXT NOT NULL DEFAULT '', " +
                NOTE_PERSONAL_EVENT + " INTEGER NOT NULL DEFAULT 0, " + NOTE_INCOME + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_TIPS + " INTEGER NOT NULL DEFAULT 0, " +
                NOTE_EXPENSES + " INTEGER NOT NULL DEFAULT 0" +
                ")");

        // CLIENT_GROUP defaults to 1. That points at the "_regular" group only because it is the
        // first row inserted into a freshly created AUTOINCREMENT table.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CLIENT + "(" + CLIENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLIENT_GROUP + " INTEGER NOT NULL DEFAULT 1, " + CLIENT_FIRESTORE_ID + " TEXT NOT NULL DEFAULT '', " + CLIENT_NAME + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_PHONE_NUMBER + " TEXT NOT NULL DEFAULT '', " + CLIENT_COMMENT + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_INSTAGRAM + " TEXT NOT NULL DEFAULT '', " + CLIENT_FACEBOOK + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_TELEGRAM + " TEXT NOT NULL DEFAULT '', " + CLIENT_PHOTO_PATH + " TEXT NOT NULL DEFAULT '', " +
                CLIENT_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''" + ")");

        // This table shares its name with the client column that refers to it. Its rows are the
        // groups seeded at the end of onCreate.
        database.execSQL("CREATE TABLE " + TABLE_NAME_CLIENT_GROUP + "(" + CLIENT_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLIENT_GROUP_NAME + " TEXT NOT NULL DEFAULT '', " + CLIENT_GROUP_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_SERVICE + "(" + SERVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SERVICE_NAME + " TEXT NOT NULL DEFAULT '', " + SERVICE_TIME + " TEXT NOT NULL DEFAULT '', " +
                SERVICE_PRICE + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Days off are kept as date text, in the same text form as note dates, rather than as
        // timestamps.
        database.execSQL("CREATE TABLE " + TABLE_NAME_WEEKEND + "(" + WEEKEND_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WEEKEND_DATE + " TEXT NOT NULL DEFAULT ''" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_QUEUE + "(" + QUEUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                QUEUE_CLIENT_ID + " INTEGER NOT NULL DEFAULT 0, " + QUEUE_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_CATEGORY_INCOME + "(" +
                CATEGORY_INCOME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CATEGORY_INCOME_NAME + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_INCOME_DESCRIPTION + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_INCOME_ICON + " INTEGER NOT NULL DEFAULT 0, " +
                CATEGORY_INCOME_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_INCOME + "(" +
                INCOME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                INCOME_CATEGORY_ID + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_AMOUNT + " INTEGER NOT NULL DEFAULT 0, " +
                INCOME_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_CATEGORY_EXPENSE + "(" +
                CATEGORY_EXPENSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CATEGORY_EXPENSE_NAME + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_EXPENSE_DESCRIPTION + " TEXT NOT NULL DEFAULT '', " +
                CATEGORY_EXPENSE_ICON + " INTEGER NOT NULL DEFAULT 0, " +
                CATEGORY_EXPENSE_COLOR + " INTEGER NOT NULL DEFAULT 0" + ")");

        database.execSQL("CREATE TABLE " + TABLE_NAME_EXPENSE + "(" +
                EXPENSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                EXPENSE_CATEGORY_ID + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_AMOUNT + " INTEGER NOT NULL DEFAULT 0, " +
                EXPENSE_COMMENT + " TEXT NOT NULL DEFAULT ''" + ")");

        // This links a note to the services chosen for it by id. The schema does not reject the
        // same note and service pair being stored twice.
        database.execSQL("CREATE TABLE " + TABLE_NAME_SELECTED_SERVICE + "(" +
                SELECTED_SERVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SELECTED_SERVICE_NOTE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                SELECTED_SERVICE_SERVICE_ID + " INTEGER NOT NULL DEFAULT 0" + ")");

        // Photos belong to a note through photo_note_id. The paths are stored as text, and the
        // image files themselves are not kept in the database.
        database.execSQL("CREATE TABLE " + TABLE_NAME_PHOTO + "(" +
                PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PHOTO_NOTE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                PHOTO_PHOTO_PATH + " TEXT NOT NULL DEFAULT '', " +
                PHOTO_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''" + ")");

        // Read status is stored as an integer, 0 by default, for a notification that has not been
        // viewed.
        database.execSQL("CREATE TABLE " + TABLE_NAME_NOTIFICATION + "(" +
                NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NOTIFICATION_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                NOTIFICATION_TITLE + " TEXT NOT NULL DEFAULT '', " +
                NOTIFICATION_MESSAGE + " TEXT NOT NULL DEFAULT '', " +
                NOTIFICATION_READ + " INTEGER NOT NULL DEFAULT 0" + ")");

        // These inserts seed the groups in a fixed order, so they get ids 1, 2 and 3. The same
        // ContentValues is reused, and each put replaces both keys, so every insert carries a full
        // row.
        ContentValues values = new ContentValues();
        values.put(CLIENT_GROUP_NAME, "_regular");
        values.put(CLIENT_GROUP_COLOR, 0);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);
        values.put(CLIENT_GROUP_NAME, "_vip");
        values.put(CLIENT_GROUP_COLOR, 1);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);
        values.put(CLIENT_GROUP_NAME, "_black_list");
        values.put(CLIENT_GROUP_COLOR, 2);
        database.insert(TABLE_NAME_CLIENT_GROUP, null, values);

        // SQLiteOpenHelper runs onCreate inside a transaction. Catching here lets the tables and
        // seeded groups commit even when the copy throws. The elapsed time in milliseconds is
        // logged on success, and the message is logged on failure.
        try {
            long startTime = System.currentTimeMillis();
            copyDataFromDBHelper(database);
            Log.d("FS", "db copied for: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            Log.d("FS", "db copy error: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The constructor always passes DB_VERSION as newVersion, so this test comes down to
        // oldVersion < 9. Every older install, whatever its version, runs the same three
        // statements below.
        if (oldVersion < DB_VERSION && newVersion == DB_VERSION) {
            // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given. The
            // DEFAULT '' is what lets existing client rows take the new column.
            db.execSQL("ALTER TABLE " + TABLE_NAME_CLIENT + " ADD COLUMN " + CLIENT_PHOTO_PATH + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_NAME_CLIENT + " ADD COLUMN " + CLIENT_THUMBNAIL_PATH + " TEXT NOT NULL DEFAULT ''");
            // This must match the notification definition in onCreate column for column. A fresh
            // install only runs onCreate and an upgraded one only runs onUpgrade, so any
            // difference leaves two schemas in the field.
            db.execSQL("CREATE TABLE " + TABLE_NAME_NOTIFICATION + "(" +
                    NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    NOTIFICATION_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
                    NOTIFICATION_TITLE + " TEXT NOT NULL DEFAULT '', " +
                    NOTIFICATION_MESSAGE + " TEXT NOT NULL DEFAULT '', " +
                    NOTIFICATION_READ + " INTEGER NOT NULL DEFAULT 0" + ")");
            Log.d("FS", "SQLITE UPDATED TO V9");
        }
    }
}
