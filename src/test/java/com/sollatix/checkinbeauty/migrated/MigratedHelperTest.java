/*
 * Checks the static MigratedHelper rules on plain model objects built in memory, with no Android
 * runtime. The tests cover three things: how the next appointment time for a day is chosen and
 * when a time clashes, how stored photo paths pass into StorageNotePhoto, and how the boolean
 * flags of getFinanceResult decide which result lists are filled. Two helpers build a note from
 * given values and wrap notes in a one-month list keyed by its id.
 */
package com.sollatix.checkinbeauty.migrated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollatix.checkinbeauty.migrated.model.IncomeMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules of the migrated (Firestore) database that the schedule and finance screens rest on. */
public class MigratedHelperTest {

    /**
     * Fills a NoteMigrated from the four arguments through its setters, in the order they are
     * passed.
     */
    private static NoteMigrated note(String date, String time, long timestamp, int income) {
        NoteMigrated note = new NoteMigrated();
        note.setD(date);
        note.setC(time);
        note.setB(timestamp);
        note.setL(income);
        return note;
    }

    private static List<MonthNotesMigrated> month(String id, NoteMigrated... notes) {
        MonthNotesMigrated month = new MonthNotesMigrated();
        month.setId(id);
        // Copies into ArrayLists, since List.of gives lists that cannot be changed.
        month.setNotes(new ArrayList<>(List.of(notes)));
        return new ArrayList<>(List.of(month));
    }

    @Test
    public void nextNoteTimeFollowsTheDaysLatestNoteClampedToTheDay() {
        List<MonthNotesMigrated> months = month("12_2026", note("15.12.2026", "09:30", 1, 0),
                note("15.12.2026", "11:00", 2, 0), note("16.12.2026", "23:00", 3, 0));
        // The latest note on that day is at 11:00. Reading 600 and 90 as minutes gives a 10:00
        // start and a 90-minute step, so the result is 11:00 + 1:30 = 12:30; the 09:30 note before
        // the start does not matter.
        assertEquals("12:30", MigratedHelper.getNextNoteTimeThisDay(months, "12_2026", "15.12.2026", 600, 90));
        // 23:00 + 1:30 would pass midnight, so the result is clamped to 23:59.
        assertEquals("23:59", MigratedHelper.getNextNoteTimeThisDay(months, "12_2026", "16.12.2026", 600, 90));
        // An empty day, or another month, starts at the start time.
        assertEquals("10:00", MigratedHelper.getNextNoteTimeThisDay(months, "12_2026", "17.12.2026", 600, 90));
        assertEquals("10:00", MigratedHelper.getNextNoteTimeThisDay(months, "01_2027", "15.12.2026", 600, 90));
        // A taken time on that day is a clash; the same time on another day is not.
        assertTrue(MigratedHelper.checkTimeThisDay("15.12.2026", "11:00", months.get(0).getNotes()));
        assertFalse(MigratedHelper.checkTimeThisDay("17.12.2026", "11:00", months.get(0).getNotes()));
    }

    @Test
    public void storagePhotosWithoutABaseKeepTheirStoredPaths() {
        PhotoMigrated photo = new PhotoMigrated();
        photo.setA(1);
        photo.setC("");
        photo.setD("photo.jpg?alt=media&token=t1");
        photo.setE("thumb.jpg?alt=media&token=t2");
        // Only one photo goes in, and the three other lists are passed empty.
        StorageNotePhoto shown = MigratedHelper.getStorageNotePhotos(List.of(photo), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>()).get(0);
        // Both paths come out exactly as stored, query text included.
        assertEquals("photo.jpg?alt=media&token=t1", shown.getPhotoPath());
        assertEquals("thumb.jpg?alt=media&token=t2", shown.getThumbnailPath());
    }

    @Test
    public void financeResultHoldsOnlyTheShownKinds() {
        List<MonthNotesMigrated> months = month("12_2026", note("15.12.2026", "10:00", 100L, 40), note("15.12.2026", "11:00", 200L, 60));
        IncomeMigrated income = new IncomeMigrated();
        income.setC(300L);
        income.setD(25);
        List<IncomeMigrated> incomes = List.of(income);

        // With the first and fourth flags set, both notes appear as income in input order, the
        // second with amount 60 and timestamp 200, and the single additional income gives 25.
        FinanceResult shown = MigratedHelper.getFinanceResult(true, false, false, true, false, months, incomes, new ArrayList<>());
        assertEquals(2, shown.getIncomeResults().size());
        assertEquals(60, shown.getIncomeResults().get(1).getAmount());
        assertEquals(200L, shown.getIncomeResults().get(1).getTimestamp());
        assertTrue(shown.getTipsResults().isEmpty());
        assertEquals(25, shown.getAdditionalIncomeResults().get(0).getAmount());

        // With every flag cleared, both the income list and the additional-income list stay empty,
        // though the same data is passed.
        FinanceResult hidden = MigratedHelper.getFinanceResult(false, false, false, false, false, months, incomes, new ArrayList<>());
        assertTrue(hidden.getIncomeResults().isEmpty());
        assertTrue(hidden.getAdditionalIncomeResults().isEmpty());
    }
}
