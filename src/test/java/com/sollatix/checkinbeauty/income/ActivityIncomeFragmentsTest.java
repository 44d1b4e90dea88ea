/*
 * Drives the income activity end to end under Robolectric. Each test seeds checkin.db through
 * DBHelper, starts the activity, moves the ViewPager2 to a page and reads the texts its fragment
 * or dialog shows. Where the screen writes data, the test then checks the rows with raw SQL. The
 * page indexes used are 0 monthly profit, 1 additional income, 2 today (the start page), 3
 * additional expenses and 4 records. The helpers share the open database, the activity and the
 * pager through fields, so data must be seeded before start(), and start() must run before page(),
 * row() or dialog(). Each UI step is followed by idling the main looper so that posted work lands
 * before the test asserts.
 */
package com.sollatix.checkinbeauty.income;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.settings.ActivitySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The income screen: a ViewPager2 of five pages fed from checkin.db, and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIncomeFragmentsTest {

    /**
     * Opened before each test and closed after it; it writes the rows the screens are expected to
     * show and reads back what they save.
     */
    private DBHelper helper;
    private SQLiteDatabase db;
    /**
     * Kept so that a test can move the activity through later lifecycle steps, as the bottom-bar
     * test does with pause and resume.
     */
    private ActivityController<ActivityIncomeFragments> controller;
    private ActivityIncomeFragments activity;
    private ViewPager2 pager;

    @Before
    public void openDb() {
        helper = new DBHelper(RuntimeEnvironment.getApplication());
        // Getting a writable database creates the tables if needed, so seeding works before the
        // activity starts.
        db = helper.getWritableDatabase();
    }

    @After
    public void closeDb() {
        helper.close();
    }

    /**
     * Builds Unix seconds for noon of a calendar day in the default time zone. The month is
     * 1-based here and passed 0-based to Calendar, so month 3 becomes Calendar index 2. clear()
     * zeroes the fields not set, including seconds and milliseconds, and noon keeps the day
     * unchanged when day() formats it back in the same zone.
     */
    private static long seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Current time in whole seconds, the unit the tables store, so entries seeded with it fall on
     * today.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Formats seconds as day, full month name and year in the default locale, the form the screens
     * are expected to show for dates.
     */
    private static String day(long seconds) {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(seconds * 1000);
    }

    /**
     * Adds an appointment in cell 1 where only name, service, income, direct expenses, tips and
     * time in seconds vary; the income screens are expected to place it by the seconds value.
     */
    private void event(String name, String service, float income, float dirExp, float tips, long when) {
        helper.addEvent(1, "10:00", "d", name, "+1", service, "", income, when, dirExp, tips, "", "", 0, db);
    }

    /**
     * Runs everything queued on the main looper, so fragment transactions, dialog shows and list
     * refreshes finish before the next assertion.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so rows must be
        // seeded first; rows added later show only where a page reloads.
        controller = Robolectric.buildActivity(ActivityIncomeFragments.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.viewPager2);
        idle();
    }

    /**
     * Returns the first fragment of that class among the activity's fragments. Each page is its
     * own class, so the class picks the page, and a page never created ends in an AssertionError
     * naming the class.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Shows page {@code position} (as a swipe would) and returns the view of its fragment. */
    private View page(int position, Class<? extends Fragment> type) {
        // false jumps straight to the page without a smooth scroll, so one idle is enough for it
        // to settle.
        pager.setCurrentItem(position, false);
        idle();
        Fragment f = fragment(type);
        // The page must reach the resumed state; the reload test depends on leaving a page and
        // coming back.
        assertTrue(f.isResumed());
        return f.requireView();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so its effects, such as a shown dialog, a toast or a refreshed list,
     * are in place.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog and fails if it is already closed, so a test
        // never reads from a dismissed one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static View dialogView() {
        // The decor view is the root under which the dialog's fields are found by id.
        return dialog().getWindow().getDecorView();
    }

    /**
     * Sets the text directly, without key events, standing for what the user types.
     */
    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Presses one button of the latest dialog, which must be an androidx AlertDialog, for example
     * BUTTON_POSITIVE to confirm a delete.
     */
    private static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** Text of {@code id} in row {@code position} of the list as the adapter draws it. */
    private static String row(ListView list, int position, int id) {
        // Passing null as the recycled view makes the adapter build a fresh row, so the text comes
        // from the adapter's current data rather than from a laid-out child.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static void clickRow(ListView list, int position) {
        // Fires the list's item click for that position with a freshly built row as the clicked
        // view, passing the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private long count(String table) {
        // The table name is joined into the SQL text, so only the literal table names used in
        // these tests go in.
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    // ---- 1. today ----

    @Test
    public void todayShowsTodaysIncomeTipsExpensesAndProfit() {
        // Only entries dated today count: the event three days back and the expense from another
        // year are left out.
        event("Anna", "Nails", 1000, 150, 200, now());
        event("Bob", "Brows", 500, 10, 20, now() - 3 * 86400);
        helper.addIncome(now(), "d", 300, 0, "", db);
        helper.addExpenses(now(), "d", 50, 0, "", db);
        helper.addExpenses(seconds(2021, 3, 15), "d", 70, 0, "", db);

        start();
        // The pager opens on page 2, the today page.
        assertEquals(2, pager.getCurrentItem());
        View v = fragment(FragmentToday.class).requireView();
        assertEquals(day(now()), text(v, R.id.textViewTodayIncomeDate));
        assertEquals("1000", text(v, R.id.textViewTodayIncome));
        assertEquals("200", text(v, R.id.textViewTodayTips));
        assertEquals("150", text(v, R.id.textViewTodayDirExp));
        assertEquals("300", text(v, R.id.textViewTodayAddInc));
        assertEquals("50", text(v, R.id.textViewTodayAddExp));
        // 1300 = 1000 income + 200 tips - 150 direct expenses + 300 additional income - 50
        // additional expenses.
        assertEquals("1300", text(v, R.id.textViewTodayTotal));
    }

    @Test
    @Config(qualifiers = "fa")
    public void todayShowsTodaysIncomeWhereTheLanguageWritesOtherDigits() {
        event("Anna", "Nails", 1000, 0, 0, now());
        start();
        View v = fragment(FragmentToday.class).requireView();
        // The expected text is built with DecimalFormat in the default locale under this
        // qualifier, so the page must write the digits of that language, not only the value 1000.
        assertEquals(new DecimalFormat("0").format(1000), text(v, R.id.textViewTodayIncome));
    }

    // ---- 2. monthly profit ----

    @Test
    public void monthlyProfitListsMonthsAndOpensMonthDetails() {
        // Four events in the newest month sum to 1900 income; one event two months earlier gives
        // the third row, and the expense alone gives the month between.
        event("Anna", "Nails", 1000, 200, 100, seconds(2024, 3, 15));
        event("Anna", "Nails", 500, 0, 0, seconds(2024, 3, 20));
        event("Bob", "Brows", 300, 0, 0, seconds(2024, 3, 21));
        event("", "", 100, 0, 0, seconds(2024, 3, 22));
        helper.addIncome(seconds(2024, 3, 10), "d", 400, 0, "", db);
        helper.addExpenses(seconds(2024, 3, 11), "d", 50, 0, "", db);
        helper.addExpenses(seconds(2024, 2, 11), "d", 30, 0, "", db);
        event("Cat", "Nails", 700, 0, 0, seconds(2024, 1, 10));

        start();
        View v = page(0, MonthlyProfitFragment.class);
        ListView list = v.findViewById(R.id.listViewMonthlyProfit);
        // One row per month with any entry, newest month first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("March 2024", row(list, 0, R.id.textViewMonthName));
        // With the chips at their start, only service income counts, so that month's tips, direct
        // expenses and additional entries leave 1900 unchanged.
        assertEquals("1900", row(list, 0, R.id.textViewMonthProfit));
        // a month with only an additional expense still gets its row
        assertEquals("February 2024", row(list, 1, R.id.textViewMonthName));
        assertEquals("0", row(list, 1, R.id.textViewMonthProfit));
        assertEquals("January 2024", row(list, 2, R.id.textViewMonthName));
        // All time is the sum of the shown rows: 1900 + 0 + 700 = 2600.
        assertEquals("2600", text(v, R.id.textViewMonthlyAllTime));

        clickRow(list, 0);
        Dialog d = dialog();
        View dv = d.getWindow().getDecorView();
        assertEquals("March 2024", text(dv, R.id.textViewMonthlyNameDialogTitle));
        assertEquals("1900", text(dv, R.id.textViewMonthlyIncome));
        assertEquals("100", text(dv, R.id.textViewMonthlyTips));
        assertEquals("200", text(dv, R.id.textViewMonthlyDirExp));
        assertEquals("400", text(dv, R.id.textViewMonthlyAddInc));
        assertEquals("50", text(dv, R.id.textViewMonthlyAddExp));
        // 2150 = 1900 + 100 tips - 200 direct expenses + 400 additional income - 50 additional
        // expenses; the dialog counts every kind even with the chips off.
        assertEquals("2150", text(dv, R.id.textViewMonthlyTotal));
        // the unnamed entry counts in the sums, not as an event or a client
        assertEquals("3", text(dv, R.id.textViewEventsQuantity));
        // Two distinct client names among the three named events.
        assertEquals("2", text(dv, R.id.textViewClientsQuantity));
        click(dv, R.id.textViewMonthlyDialogButtonOK);
        // The OK text in the dialog closes it.
        assertFalse(d.isShowing());
    }

    @Test
    public void monthlyProfitChipsChooseWhatIsCounted() {
        event("Anna", "Nails", 1000, 200, 100, seconds(2024, 3, 15));
        helper.addIncome(seconds(2024, 3, 10), "d", 400, 0, "", db);
        helper.addExpenses(seconds(2024, 3, 11), "d", 50, 0, "", db);

        start();
        View v = page(0, MonthlyProfitFragment.class);
        ListView list = v.findViewById(R.id.listViewMonthlyProfit);
        // chips[b] goes with parts[b]: tips add 100, direct expenses take 200, additional income
        // adds 400 and additional expenses take 50. The loop assumes all four start unselected (on
        // = 0).
        int[] chips = {R.id.chipTips, R.id.chipDirectExpenses, R.id.chipAdditionalIncome, R.id.chipAdditionalExpenses};
        double[] parts = {100, -200, 400, -50};
        // Gray code: one chip changes per step, so all 16 combinations are visited
        for (int i = 1; i < 16; i++) {
            // on is the Gray code of i, and bit b of on says whether chips[b] is selected after
            // this step.
            int on = i ^ (i >> 1);
            // From i - 1 to i the Gray code flips only the bit at i's lowest set bit, so clicking
            // that one chip turns the old set into the new one. At i = 4, on goes from 2 to 6 and
            // chips[2] is clicked.
            click(v, chips[Integer.numberOfTrailingZeros(i)]);
            double expected = 1000;
            // Starts from the 1000 income that every combination counts and adds the part of each
            // selected chip; for on = 5 it is 1000 + 100 + 400 = 1500.
            for (int b = 0; b < 4; b++) if ((on & (1 << b)) != 0) expected += parts[b];
            // The long cast drops the fraction, giving the whole number the screen is expected to
            // show.
            String shown = String.valueOf((long) expected);
            assertEquals("chips " + on, shown, row(list, 0, R.id.textViewMonthProfit));
            // With a single month, the all-time total must equal that row for every combination.
            assertEquals("chips " + on, shown, text(v, R.id.textViewMonthlyAllTime));
        }
    }

    // ---- 3. records ----

    @Test
    public void maxResultsShowsTheRecordEntries() {
        // Each record belongs to a different event, so a screen that took the client, service or
        // date from the wrong row would not match.
        event("Anna", "Nails", 1000, 10, 50, seconds(2024, 3, 15));
        event("Bob", "Pedicure", 400, 20, 300, seconds(2024, 4, 15));
        event("Cat", "Brows", 200, 90, 0, seconds(2024, 5, 15));
        helper.addIncome(seconds(2024, 6, 15), "d", 100, 1, "", db);
        helper.addIncome(seconds(2024, 7, 15), "d", 700, 3, "", db);
        helper.addExpenses(seconds(2024, 8, 15), "d", 60, 4, "", db);
        helper.addExpenses(seconds(2024, 9, 15), "d", 20, 0, "", db);

        start();
        View v = page(4, MaxResultsFragment.class);
        // The largest income (1000), tips (300) and direct expenses (90) each show the client and
        // service of their own event.
        assertEquals("1000", text(v, R.id.textViewMaxIncome));
        assertEquals("Anna", text(v, R.id.textViewMaxIncomeClientName));
        assertEquals("Nails", text(v, R.id.textViewMaxIncomeServiceName));
        assertEquals(day(seconds(2024, 3, 15)), text(v, R.id.textViewMaxIncomeDate));
        assertEquals("300", text(v, R.id.textViewMaxTips));
        assertEquals("Bob", text(v, R.id.textViewMaxTipsClientName));
        assertEquals("Pedicure", text(v, R.id.textViewMaxTipsServiceName));
        assertEquals("90", text(v, R.id.textViewMaxDirExp));
        assertEquals("Cat", text(v, R.id.textViewMaxDirExpClientName));
        assertEquals("Brows", text(v, R.id.textViewMaxDirExpServiceName));
        // 700 beats 100 among additional incomes and 60 beats 20 among additional expenses, and
        // each record shows the date of its own entry.
        assertEquals("700", text(v, R.id.textViewMaxAdditionalIncome));
        assertEquals(day(seconds(2024, 7, 15)), text(v, R.id.textViewDateMaxAdditionalIncome));
        assertEquals("60", text(v, R.id.textViewMaxAdditionalExpenses));
        assertEquals(day(seconds(2024, 8, 15)), text(v, R.id.textViewDateMaxAdditionalExpenses));
    }

    @Test
    public void maxResultsWithoutRecordsShowZerosAndReloadOnReturn() {
        start();
        View v = page(4, MaxResultsFragment.class);
        for (int id : new int[]{R.id.textViewMaxIncome, R.id.textViewMaxTips, R.id.textViewMaxDirExp,
                R.id.textViewMaxAdditionalIncome, R.id.textViewMaxAdditionalExpenses}) {
            assertEquals("0", text(v, id));
        }
        // With no events the client name is empty.
        assertEquals("", text(v, R.id.textViewMaxIncomeClientName));

        // Added after the page was shown, so it appears only if the page queries again.
        event("Anna", "Nails", 800, 0, 0, seconds(2024, 3, 15));
        // Leaving for page 3 and coming back pauses and resumes the records page, which then has
        // to show the new 800.
        page(3, AdditionalExpensesFragment.class);
        v = page(4, MaxResultsFragment.class);
        assertEquals("800", text(v, R.id.textViewMaxIncome));
        assertEquals("Anna", text(v, R.id.textViewMaxIncomeClientName));
    }

    // ---- 4. additional income ----

    @Test
    public void additionalIncomeIsAddedThroughTheDialog() {
        // Category 2 with the name Rent, dated in an older year, so it counts only in the all-time
        // sum.
        helper.addIncome(seconds(2021, 3, 15), "d", 100, 2, "Rent", db);
        start();
        // The left button moves from the start page to page 1; page() below then only confirms it.
        click(activity.getWindow().getDecorView(), R.id.buttonIncomeToLeft);
        View v = page(1, AdditionalIncomeFragment.class);
        ListView list = v.findViewById(R.id.listViewAdditionalIncome);
        // Before adding, only the seeded entry is listed.
        assertEquals(1, list.getAdapter().getCount());

        click(v, R.id.imageButtonAddIncome);
        Dialog add = dialog();
        View dv = add.getWindow().getDecorView();
        // radioButtonIcon3 stores category 2, one less than the number in the button id.
        click(dv, R.id.radioButtonIcon3);
        // picking a category offers the name last used with it
        assertEquals("Rent", text(dv, R.id.editTextAddIncCatName));
        type(dv, R.id.editTextAddIncome, "250");
        click(dv, R.id.textViewAddIncomeButtonOK);
        assertFalse(add.isShowing());
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        try (Cursor c = db.rawQuery("select income2, category2, catname2 from additionalincome order by _id", null)) {
            // With order by _id, the last row is the one just inserted.
            assertTrue(c.moveToLast());
            assertEquals(250, c.getDouble(0), 0);
            assertEquals(2, c.getInt(1));
            assertEquals("Rent", c.getString(2));
        }
        // newest first, and the sums of this month, year and all time
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("250", row(list, 0, R.id.textViewAdditionalIncome));
        assertEquals("100", row(list, 1, R.id.textViewAdditionalIncome));
        assertEquals("250", text(v, R.id.textViewAdditionalIncomeThisMonth));
        assertEquals("250", text(v, R.id.textViewAdditionalIncomeThisYear));
        // 350 = 250 + 100; the older entry is outside this month and this year.
        assertEquals("350", text(v, R.id.textViewAdditionalIncomeAllTime));
    }

    @Test
    public void additionalIncomeWithEmptyAmountIsSavedAsZero() {
        start();
        View v = page(1, AdditionalIncomeFragment.class);
        click(v, R.id.imageButtonAddIncome);
        View dv = dialogView();
        // Confirming with the amount left empty still inserts one row, with amount 0.
        click(dv, R.id.textViewAddIncomeButtonOK);
        try (Cursor c = db.rawQuery("select income2 from additionalincome", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getDouble(0), 0);
        }
        assertEquals("0", text(v, R.id.textViewAdditionalIncomeAllTime));
    }

    @Test
    public void additionalIncomeWithCommaDecimalIsSaved() {
        start();
        View v = page(1, AdditionalIncomeFragment.class);
        click(v, R.id.imageButtonAddIncome);
        View dv = dialogView();
        // A comma is taken as the decimal separator: 12,5 is stored as 12.5.
        type(dv, R.id.editTextAddIncome, "12,5");
        click(dv, R.id.textViewAddIncomeButtonOK);
        try (Cursor c = db.rawQuery("select income2 from additionalincome", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(12.5, c.getDouble(0), 0);
        }
    }

    @Test
    public void additionalIncomeIsEditedAndDeletedFromItsRow() {
        long when = seconds(2021, 3, 15);
        helper.addIncome(when, "d", 100, 3, "Rent", db);
        helper.addIncome(seconds(2020, 3, 15), "d", 40, 0, "Gift", db);
        start();
        View v = page(1, AdditionalIncomeFragment.class);
        ListView list = v.findViewById(R.id.listViewAdditionalIncome);
        // Row 0 is the newer entry, shown with its own date.
        assertEquals(day(when), row(list, 0, R.id.textViewDateAdditionalIncome));

        clickRow(list, 0);
        View dv = dialogView();
        assertEquals("100", text(dv, R.id.editTextEditIncome));
        assertEquals(day(when), text(dv, R.id.textViewDateEdit));
        // Category 3 checks radioButtonIcon4, the same off-by-one mapping as when adding.
        assertTrue(((RadioButton) dv.findViewById(R.id.radioButtonIcon4)).isChecked());
        type(dv, R.id.editTextEditIncome, "120");
        click(dv, R.id.textViewEditIncomeButtonOK);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        try (Cursor c = db.rawQuery("select income2, dateinseconds2, category2 from additionalincome where catname2 = 'Rent'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(120, c.getDouble(0), 0);
            // Changing the amount keeps the entry's time and category.
            assertEquals(when, c.getLong(1));
            assertEquals(3, c.getInt(2));
        }
        assertEquals("120", row(list, 0, R.id.textViewAdditionalIncome));
        // 160 = 120 + 40.
        assertEquals("160", text(v, R.id.textViewAdditionalIncomeAllTime));

        clickRow(list, 0);
        dv = dialogView();
        click(dv, R.id.imageViewButtonDeleteEdit);
        // The delete icon asks first, and the positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Income deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("additionalincome"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("40", row(list, 0, R.id.textViewAdditionalIncome));
        // The list and the all-time sum refresh right after the delete, leaving only the 40 entry.
        assertEquals("40", text(v, R.id.textViewAdditionalIncomeAllTime));
    }

    @Test
    public void editedIncomeKeepsItsOwnNameWhenItsCategoryHasANewerName() {
        helper.addIncome(seconds(2021, 3, 15), "d", 100, 3, "Rent", db);
        // Both rows share category 3. Lease is inserted second, so it is the newest name stored
        // for that category, although its time is older and Rent is listed first.
        helper.addIncome(seconds(2020, 3, 15), "d", 40, 3, "Lease", db);
        start();
        ListView list = page(1, AdditionalIncomeFragment.class).findViewById(R.id.listViewAdditionalIncome);
        clickRow(list, 0);
        View dv = dialogView();
        assertEquals("Rent", text(dv, R.id.editTextEditIncCatName));
        click(dv, R.id.textViewEditIncomeButtonOK);
        // Saving unchanged must leave exactly one Rent row: renamed to Lease the count would be 0,
        // and a copied row would make it 2.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "additionalincome", "catname2 = 'Rent'"));
    }

    @Test
    public void additionalIncomeInfoAndDeleteAll() {
        start();
        View v = page(1, AdditionalIncomeFragment.class);
        click(v, R.id.imageButtonAdditionalIncomeInfo);
        // The info dialog is a fragment found by its tag; dismissing its dialog keeps later
        // dialog() calls from seeing it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AdditionalIncomeInfoDialog"));
        dialog().dismiss();

        click(v, R.id.imageButtonAdditionalIncomeDeleteAll);
        // With an empty table no confirmation is shown, only this toast.
        assertEquals("Nothing to delete", ShadowToast.getTextOfLatestToast());

        helper.addIncome(seconds(2021, 3, 15), "d", 100, 0, "", db);
        helper.addIncome(seconds(2021, 4, 15), "d", 50, 0, "", db);
        click(v, R.id.imageButtonAdditionalIncomeDeleteAll);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps both rows.
        assertEquals(2, count("additionalincome"));
        click(v, R.id.imageButtonAdditionalIncomeDeleteAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All additional incomes deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("additionalincome"));
        // The list and the sums refresh right after everything is deleted.
        assertEquals(0, ((ListView) v.findViewById(R.id.listViewAdditionalIncome)).getAdapter().getCount());
        assertEquals("0", text(v, R.id.textViewAdditionalIncomeAllTime));
    }

    // ---- 5. additional expenses ----

    @Test
    public void additionalExpenseIsAddedWithAPickedDate() {
        start();
        // The right button moves from the start page to page 3.
        click(activity.getWindow().getDecorView(), R.id.buttonIncomeToRight);
        View v = page(3, AdditionalExpensesFragment.class);
        click(v, R.id.buttonAddExpenses);
        Dialog add = dialog();
        View dv = add.getWindow().getDecorView();
        // radioButtonIcon5Expenses stores category 4, one less than its number.
        click(dv, R.id.radioButtonIcon5Expenses);
        type(dv, R.id.editTextAddExpCatName, "Tools");
        type(dv, R.id.editTextAddExpenses, "75");
        click(dv, R.id.imageViewButtonCalendar);
        // The calendar icon opens a DatePickerDialog over the add dialog, which makes it the
        // latest dialog.
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Months are 0-based here, hence Calendar.MARCH.
        picker.updateDate(2025, Calendar.MARCH, 10);
        // Confirming the picker hands the chosen day to the still-open add dialog, whose OK is
        // clicked next.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(dv, R.id.textViewAddExpensesButtonOK);
        assertFalse(add.isShowing());
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        // strftime with 'unixepoch' and 'localtime' turns the stored seconds back into the local
        // calendar day, which must be the picked one.
        try (Cursor c = db.rawQuery("select expenses3, category3, catname3, "
                + "strftime('%Y-%m-%d', dateinseconds3, 'unixepoch', 'localtime') from additionalexpenses", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(75, c.getDouble(0), 0);
            assertEquals(4, c.getInt(1));
            assertEquals("Tools", c.getString(2));
            assertEquals("2025-03-10", c.getString(3));
        }
        ListView list = v.findViewById(R.id.listViewAdditionalExpenses);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("75", row(list, 0, R.id.textViewAdditionalExpenses));
        assertEquals(day(seconds(2025, 3, 10)), row(list, 0, R.id.textViewDateAdditionalExpenses));
        assertEquals("75", text(v, R.id.textViewAdditionalExpensesAllTime));
    }

    @Test
    public void additionalExpensesWithEmptyAmountIsSavedAsZeroAndSummed() {
        // One expense now and one in an older year, so this month and this year show 30 while all
        // time shows 50.
        helper.addExpenses(now(), "d", 30, 0, "", db);
        helper.addExpenses(seconds(2021, 3, 15), "d", 20, 0, "", db);
        start();
        View v = page(3, AdditionalExpensesFragment.class);
        assertEquals("30", text(v, R.id.textViewAdditionalExpensesThisMonth));
        assertEquals("30", text(v, R.id.textViewAdditionalExpensesThisYear));
        assertEquals("50", text(v, R.id.textViewAdditionalExpensesAllTime));

        click(v, R.id.buttonAddExpenses);
        View dv = dialogView();
        // An empty amount adds a zero row: three rows, and the sum stays at 50.
        click(dv, R.id.textViewAddExpensesButtonOK);
        assertEquals(3, count("additionalexpenses"));
        assertEquals(3, ((ListView) v.findViewById(R.id.listViewAdditionalExpenses)).getAdapter().getCount());
        assertEquals("50", text(v, R.id.textViewAdditionalExpensesAllTime));
    }

    @Test
    public void additionalExpenseWithCommaDecimalIsSaved() {
        start();
        View v = page(3, AdditionalExpensesFragment.class);
        click(v, R.id.buttonAddExpenses);
        View dv = dialogView();
        // As with income, 12,5 must be stored as 12.5.
        type(dv, R.id.editTextAddExpenses, "12,5");
        click(dv, R.id.textViewAddExpensesButtonOK);
        try (Cursor c = db.rawQuery("select expenses3 from additionalexpenses", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(12.5, c.getDouble(0), 0);
        }
    }

    @Test
    public void additionalExpenseIsEditedAndDeletedFromItsRow() {
        long when = seconds(2021, 3, 15);
        helper.addExpenses(when, "d", 90, 1, "Rent", db);
        helper.addExpenses(seconds(2020, 3, 15), "d", 10, 0, "Tea", db);
        start();
        View v = page(3, AdditionalExpensesFragment.class);
        ListView list = v.findViewById(R.id.listViewAdditionalExpenses);

        clickRow(list, 0);
        View dv = dialogView();
        assertEquals("90", text(dv, R.id.editTextEditExpenses));
        assertEquals(day(when), text(dv, R.id.textViewDateExpensesEdit));
        // Category 1 checks radioButtonIcon2Expenses.
        assertTrue(((RadioButton) dv.findViewById(R.id.radioButtonIcon2Expenses)).isChecked());
        type(dv, R.id.editTextEditExpenses, "95");
        click(dv, R.id.textViewEditExpensesButtonOK);
        try (Cursor c = db.rawQuery("select expenses3, dateinseconds3, category3 from additionalexpenses where catname3 = 'Rent'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(95, c.getDouble(0), 0);
            // Changing the amount keeps the expense's time and category.
            assertEquals(when, c.getLong(1));
            assertEquals(1, c.getInt(2));
        }
        assertEquals("95", row(list, 0, R.id.textViewAdditionalExpenses));
        // 105 = 95 + 10.
        assertEquals("105", text(v, R.id.textViewAdditionalExpensesAllTime));

        clickRow(list, 0);
        dv = dialogView();
        click(dv, R.id.imageViewButtonDeleteEdit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Expense deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("additionalexpenses"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10", text(v, R.id.textViewAdditionalExpensesAllTime));
    }

    @Test
    public void editedExpenseKeepsItsOwnNameWhenItsCategoryHasANewerName() {
        helper.addExpenses(seconds(2021, 3, 15), "d", 90, 1, "Rent", db);
        // Tea, inserted second in the same category 1, is the newest name stored for it, while
        // Rent, with the later time, is listed first.
        helper.addExpenses(seconds(2020, 3, 15), "d", 10, 1, "Tea", db);
        start();
        ListView list = page(3, AdditionalExpensesFragment.class).findViewById(R.id.listViewAdditionalExpenses);
        clickRow(list, 0);
        View dv = dialogView();
        assertEquals("Rent", text(dv, R.id.editTextEditExpCatName));
        click(dv, R.id.textViewEditExpensesButtonOK);
        // Saving unchanged must leave exactly one Rent row, neither renamed nor copied.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "additionalexpenses", "catname3 = 'Rent'"));
    }

    @Test
    public void additionalExpensesInfoAndDeleteAll() {
        start();
        View v = page(3, AdditionalExpensesFragment.class);
        click(v, R.id.imageButtonAdditionalExpensesInfo);
        // Found by its tag like the income info dialog, then dismissed.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AdditionalExpensesInfoDialog"));
        dialog().dismiss();

        click(v, R.id.imageButtonAdditionalExpensesDeleteAll);
        assertEquals("Nothing to delete", ShadowToast.getTextOfLatestToast());

        helper.addExpenses(seconds(2021, 3, 15), "d", 100, 0, "", db);
        click(v, R.id.imageButtonAdditionalExpensesDeleteAll);
        // Cancelling keeps the row.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count("additionalexpenses"));
        click(v, R.id.imageButtonAdditionalExpensesDeleteAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All additional expenses deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("additionalexpenses"));
        assertEquals(0, ((ListView) v.findViewById(R.id.listViewAdditionalExpenses)).getAdapter().getCount());
    }

    // ---- 6. paging and the bottom bar ----

    private void swipe(float dx) {
        // beginFakeDrag returns false when a drag cannot start, which stops the test here.
        assertTrue(pager.beginFakeDrag());
        // Ten steps of dx / 10 move the content by dx in total; a negative dx pulls it left,
        // toward the next page.
        for (int i = 0; i < 10; i++) pager.fakeDragBy(dx / 10);
        pager.endFakeDrag();
        // Two seconds of looper time let the settle animation finish before the current item is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void pagesChangeWithTheButtonsAndSwipes() {
        start();
        View decor = activity.getWindow().getDecorView();
        click(decor, R.id.buttonIncomeToLeft);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(fragment(AdditionalIncomeFragment.class).isResumed());
        click(decor, R.id.buttonIncomeToRight);
        // From page 1 the right button goes to page 3, not back to page 2.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(fragment(AdditionalExpensesFragment.class).isResumed());

        float width = pager.getWidth();
        // A fake drag needs the pager laid out with a real width.
        assertTrue(width > 0);
        // Dragging 70% of the width passes the halfway point, so the pager settles on the next
        // page.
        swipe(-width * 0.7f);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(fragment(MaxResultsFragment.class).isResumed());
        swipe(-width * 0.7f);
        // On the last page, a further drag left stays on page 4.
        assertEquals(4, pager.getCurrentItem());
        swipe(width * 0.7f);
        // A drag to the right goes back one page.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void bottomBarOpensTheOtherScreens() {
        start();
        BottomNavigationView bar = activity.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.menu_income, bar.getSelectedItemId());

        // Each row pairs a menu item id with the activity that its click must start.
        Object[][] items = {
                {R.id.menu_check_in_table, MainActivity.class},
                {R.id.menu_customers, ActivityCustomers.class},
                {R.id.menu_settings, ActivitySettings.class},
        };
        for (Object[] item : items) {
            click(bar, (Integer) item[0]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
        }
        click(bar, R.id.menu_income);
        // The income item starts nothing, since this screen is already open.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // back on this screen the income item is selected again and nothing else starts
        controller.pause().resume();
        // Lets work posted during resume run before the selection is read.
        idle();
        assertEquals(R.id.menu_income, bar.getSelectedItemId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
