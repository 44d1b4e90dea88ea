/*
 * Writes one appointment through addEvent and reads it back two ways: through getId by cell number
 * and date text, and through getPhone by client name.
 */
package com.sollatix.checkinbeauty.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** checkin.db: the tables are created and an appointment written by addEvent reads back. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void addEventIsReadBackByCellAndDate() {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Argument order as used here: cell, time, date text, name, phone, service, an empty text,
        // income, time in seconds, direct expenses, tips, details, link text, SMS status, then the
        // open database.
        helper.addEvent(3, "10:00", "15.12.2026", "Anna", "+100", "Manicure", "", 50f,
                1765800000L, 5f, 2f, "details", "insta", 1, db);
        // getId returns an open Cursor over the rows matching cell and date, and
        // try-with-resources closes it.
        try (Cursor c = helper.getId(3, "15.12.2026", db)) {
            assertTrue(c.moveToFirst());
            assertEquals("Anna", c.getString(c.getColumnIndexOrThrow(DBHelper.KEY_NAME)));
            assertEquals("insta", c.getString(c.getColumnIndexOrThrow(DBHelper.KEY_INSTAGRAM_LINK)));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(DBHelper.KEY_SMS_STATUS)));
        }
        // getPhone takes only the name, with no database handle passed in.
        assertEquals("+100", helper.getPhone("Anna"));
    }
}
