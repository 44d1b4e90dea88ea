/*
 * Tests that the first use of SQLiteHelper builds its database from rows written through the
 * legacy DBHelper. Each test writes legacy rows, resets the local database through NewerHost, then
 * gets the singleton and reads back what was copied. The reset comes after the legacy writes and
 * before getInstance, so the helper the test gets is created with those rows already present.
 */
package com.sollatix.checkinbeauty.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.models.ClientSort;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.models.WaitingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** check_in_beauty.db: made on first use, with the legacy checkin.db rows copied in. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    @Test
    public void creationCopiesLegacyAppointmentsClientsServicesAndWeekends() {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper legacy = new DBHelper(context);
        SQLiteDatabase db = legacy.getWritableDatabase();
        legacy.addEvent(1, "10:00", "15.12.2026", "Anna", "+100", "Manicure", "", 50.4f,
                1765800000L, 5f, 2f, "first visit", "", 0, db);
        legacy.addEvent(2, "12:00", "15.12.2026", "", "+200", "Pedicure", "", 30f,
                1765807200L, 0f, 0f, "", "", 0, db);
        legacy.addWeekend("20.12.2026", db);

        NewerHost.resetLocalDatabase();
        SQLiteHelper helper = SQLiteHelper.getInstance(context);

        // The range 0 to Long.MAX_VALUE takes in every stored timestamp; the 10:00 visit is
        // expected first.
        List<Note> notes = helper.getNotes(0, Long.MAX_VALUE);
        assertEquals(2, notes.size());
        assertEquals("10:00", notes.get(0).getTime());
        // An income of 50.4f is read back as 50.
        assertEquals(50, notes.get(0).getIncome());
        assertEquals("first visit", notes.get(0).getComment());
        // A visit without a name gets its phone as the client's name.
        List<ClientSort> clients = helper.getClientsSort(0);
        assertEquals(2, clients.size());
        assertTrue(clients.stream().anyMatch(c -> c.getName().equals("Anna")));
        assertTrue(clients.stream().anyMatch(c -> c.getName().equals("+200")));
        List<Service> services = helper.getServiceList();
        assertTrue(services.stream().anyMatch(s -> s.getName().equals("Manicure")));
        // Only the one legacy weekend is expected.
        assertEquals(List.of("20.12.2026"), helper.getWeekends());
    }

    @Test
    public void creationKeepsVisitTimesAndWaitingClients() {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper legacy = new DBHelper(context);
        SQLiteDatabase db = legacy.getWritableDatabase();
        legacy.addEvent(1, "10:00", "15.12.2026", "Anna", "+100", "Manicure", "", 50f,
                1765800000L, 0f, 0f, "", "", 0, db);
        legacy.addToWaitingList(1765810000L, "Anna", "+100", "Manicure", "", "call back", 1, "", db);

        NewerHost.resetLocalDatabase();
        SQLiteHelper helper = SQLiteHelper.getInstance(context);

        // The legacy timestamp 1765800000 is copied unchanged.
        assertEquals(1765800000L, helper.getNotes(0, Long.MAX_VALUE).get(0).getTimestamp());
        // getWaitingList reads through the database it is given; here that is the helper's own
        // writable one.
        List<WaitingClient> waiting = helper.getWaitingList(helper.getWritableDatabase());
        assertEquals(1, waiting.size());
        assertEquals("Anna", waiting.get(0).getClientName());
        assertEquals("call back", waiting.get(0).getComment());
    }
}
