/*
 * Robolectric tests of the dialog opened by tapping a date in the month grid, and of the client
 * card opened from its rows. Each test seeds checkin rows through a short-lived DBHelper, then
 * calls start to build MainActivity, so that order matters. The tests then tap a date cell and
 * inspect the AlertDialog, its row views, and the intents the activity records instead of
 * launching. setUp clears two first-run flags before any activity exists, so nothing covers the
 * grid.
 */
package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The day dialog of the month grid (tap on a date) and the client card opened from its rows. */
@RunWith(RobolectricTestRunner.class)
public class DayDialogTest {

    /**
     * Day 15 exists in every month, so the tests run on any date.
     */
    private static final int DAY = 15;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; null until a test calls it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // No instruction and no backup reminder over the grid.
        app.getSharedPreferences("first_start", Context.MODE_PRIVATE).edit().putBoolean("first_start", false).commit();
        // Clears the flag under "dialog_backup" so the backup reminder does not show.
        app.getSharedPreferences("dialog_backup", Context.MODE_PRIVATE).edit().putBoolean("dialog_backup_first_show", false).commit();
    }

    /** Day {@code day} of the shown month (monthShift months away) at 10:00. */
    private static Calendar day(int monthShift, int day) {
        Calendar c = Calendar.getInstance();
        // Pinning day 1 before the month shift means a late current day cannot clamp or roll the
        // month, e.g. adding one month from 31 January.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    /**
     * Matches the date column format of checkin, e.g. "2024-03-15" style, which the weekend and
     * count queries compare against.
     */
    private static String dbDate(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    private static String title(Calendar c) {
        // The day dialog heading, the card's last visit and the SMS text all use this format.
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(c.getTime());
    }

    private void add(Calendar c, int col, String time, String name, String phone, float income,
                     float expenses, float tips, String description, int messenger) {
        // A fresh helper per row is opened and closed, so seeding needs no cleanup.
        DBHelper helper = new DBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.addEvent(col, time, dbDate(c), name, phone, "Manicure", description, income,
                c.getTimeInMillis() / 1000, expenses, tips, "", "", messenger, db);
        helper.close();
    }

    private void start() {
        // setup runs the full create, start and resume path; idling then drains posted work before
        // the first tap.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the date cell of the given day; the grid ignores taps within 1.3 s of the last one. */
    private AlertDialog tapDate(int day) {
        // Moves the clock two seconds so repeated taps in one test pass the guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView grid = activity.findViewById(R.id.expandableHeightGridViewDates);
        // Cell index is day minus one, read from the laid-out children of the date grid.
        grid.performItemClick(grid.getChildAt(day - 1), day - 1, day - 1);
        ShadowLooper.idleMainLooper();
        // The day dialog is a framework AlertDialog, taken as the most recent dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View row(AlertDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listViewDayEvents);
        // Builds a fresh row view from the adapter, so clicks go through the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent nextIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dayDialogListsTheDaysAppointmentsByTimeWithTotals() {
        Calendar today = day(0, DAY);
        add(today, 1, "12:00", "Bob", "+200", 50f, 20f, 0f, "", 0);
        // Anna is inserted after Bob but must come first, because the list is ordered by time.
        add(today, 2, "10:00", "Anna", "+100", 100f, 5f, 10f, "", 0);
        add(today, 3, "14:00", "", "", 0f, 0f, 0f, "", 0); // a free time, not an appointment
        start();

        AlertDialog dialog = tapDate(DAY);
        assertTrue(dialog.isShowing());
        assertEquals(title(today), text(dialog.getWindow().getDecorView(), R.id.textViewDateDay));
        ListView list = dialog.findViewById(R.id.listViewDayEvents);
        // Only the two named rows are listed; the 14:00 free time is excluded.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("10:00", text(row(dialog, 0), R.id.textViewDateTime));
        assertEquals("Anna", text(row(dialog, 0), R.id.textViewDateName));
        assertEquals("Manicure", text(row(dialog, 0), R.id.textViewDateService));
        assertEquals("Bob", text(row(dialog, 1), R.id.textViewDateName));
        View decor = dialog.getWindow().getDecorView();
        // Totals over the listed appointments: income 100 + 50 = 150, tips 10 + 0 = 10, expenses 5
        // + 20 = 25.
        assertEquals("150", text(decor, R.id.textViewDayIncome));
        assertEquals("10", text(decor, R.id.textViewDayTips));
        assertEquals("25", text(decor, R.id.textViewDayExpenses));
        // With appointments present, the count text is hidden and the money block is shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.textViewEventsQuantity).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraintLayoutIncome).getVisibility());
        dialog.dismiss();

        // A day without appointments says so and hides the money blocks.
        AlertDialog empty = tapDate(DAY + 1);
        assertEquals(activity.getString(R.string.no_events_for_that_day),
                text(empty.getWindow().getDecorView(), R.id.textViewEventsQuantity));
        assertEquals(View.GONE, empty.findViewById(R.id.constraintLayoutIncome).getVisibility());
        assertEquals(0, ((ListView) empty.findViewById(R.id.listViewDayEvents)).getAdapter().getCount());
    }

    @Test
    public void weekendToggleMarksAndUnmarksTheDay() {
        start();
        String date = dbDate(day(0, DAY));
        // Column 1 of the same month, used to see how day 15's empty cell is drawn.
        GridView column = activity.findViewById(R.id.expandableHeightGridViewEventCol1);

        AlertDialog dialog = tapDate(DAY);
        TextView toggle = dialog.findViewById(R.id.textViewButtonMakeWeekend);
        assertEquals(activity.getString(R.string.main_make_weekend), toggle.getText().toString());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        // The toggle closes the dialog.
        assertFalse(dialog.isShowing());
        // readWeekend returns the date itself for a day off and an empty string otherwise.
        assertEquals(date, new DBHelper(app).readWeekend(date));
        // An empty cell of a day off loses its "+".
        assertEquals("", text(column.getAdapter().getView(DAY - 1, null, column), R.id.textViewSingleEvent));

        dialog = tapDate(DAY);
        toggle = dialog.findViewById(R.id.textViewButtonMakeWeekend);
        // On a day off the same button offers to make it a working day, and its empty cell shows
        // "+" again.
        assertEquals(activity.getString(R.string.do_working_day), toggle.getText().toString());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", new DBHelper(app).readWeekend(date));
        assertEquals("+", text(column.getAdapter().getView(DAY - 1, null, column), R.id.textViewSingleEvent));
    }

    @Test
    public void rowSendsSmsReminderAndGatesWhatsApp() {
        Calendar today = day(0, DAY);
        add(today, 1, "10:00", "Anna", "+100", 0f, 0f, 0f, "", 0);
        add(today, 2, "12:00", "Bob", "", 0f, 0f, 0f, "", 0);
        start();
        AlertDialog dialog = tapDate(DAY);

        row(dialog, 0).findViewById(R.id.buttonSendSMS).performClick();
        Intent sms = nextIntent();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS intent is ACTION_VIEW on an sms: URI built from the row's phone.
        assertEquals("sms:+100", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        // By default the body joins the date and time with " на ", then a newline and the appended
        // text.
        assertEquals(activity.getString(R.string.sms_text) + " " + title(today) + " на 10:00\n"
                + activity.getString(R.string.sms_text_append), sms.getStringExtra("sms_body"));

        // The English reminder joins date and time with "at".
        app.getSharedPreferences("sms_lang", Context.MODE_PRIVATE).edit().putString("RU", "EN").commit();
        row(dialog, 0).findViewById(R.id.buttonSendSMS).performClick();
        assertTrue(nextIntent().getStringExtra("sms_body").contains(title(today) + " at 10:00\n"));

        // No phone: a toast, nothing sent.
        row(dialog, 1).findViewById(R.id.buttonSendSMS).performClick();
        // The row with an empty phone starts nothing.
        assertNull(nextIntent());
        assertEquals(activity.getString(R.string.toast_no_phone_number), ShadowToast.getTextOfLatestToast());

        // WhatsApp is a paid feature: without a subscription it opens the subscribe screen.
        row(dialog, 0).findViewById(R.id.buttonSendWhatsUpMessage).performClick();
        assertEquals(ActivitySubscribe.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void rowOpensTheClientCard() {
        Calendar today = day(0, DAY);
        // Day 3 of next month is Anna's latest visit, so it becomes the card's last visit even
        // though it lies ahead.
        Calendar next = day(1, 3);
        String description = "Prefers short almond nails, no gel";
        // Three visits in three months: income 40 + 100 + 60 = 200, tips 5 + 10 + 0 = 15.
        // Messenger 2 is the one the card later opens as SMS.
        add(day(-1, 10), 1, "09:00", "Anna", "+100", 40f, 0f, 5f, description, 2);
        add(today, 1, "10:00", "Anna", "+100", 100f, 0f, 10f, description, 2);
        add(next, 1, "11:00", "Anna", "+100", 60f, 0f, 0f, description, 2);
        start();
        AlertDialog dialog = tapDate(DAY);

        row(dialog, 0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment card = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomerDayDialog");
        View view = card.requireView();
        assertEquals("Anna", text(view, R.id.textViewCustomerName));
        assertEquals("+100", text(view, R.id.textViewPhoneCustomer));
        assertEquals(title(next), text(view, R.id.textViewLastEvent));
        assertEquals("3", text(view, R.id.textViewEventCount));
        assertEquals("200", text(view, R.id.textViewIncomeCustomer));
        assertEquals("15", text(view, R.id.textViewTipsCustomer));
        // The 34-character description is cut to its first 25 characters plus "...".
        assertEquals(description.substring(0, 25) + "...", text(view, R.id.textViewCustomerDetails));

        view.findViewById(R.id.imageViewCallCustomer).performClick();
        Intent call = nextIntent();
        // The call icon only opens the dialer with the number rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+100", call.getScheme() + ":" + call.getData().getSchemeSpecificPart());
        // The client's messenger is SMS.
        view.findViewById(R.id.imageViewMessages).performClick();
        Intent sms = nextIntent();
        assertEquals("sms:+100", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());

        view.findViewById(R.id.textViewAllEvents).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment visits = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomerVisitsDialog");
        // The visits list holds all three of Anna's rows, across past, current and next month.
        assertEquals(3, ((ListView) visits.requireView().findViewById(R.id.listViewVisits)).getAdapter().getCount());
        visits.dismiss();

        // The description edited from the card is written to every visit of the client.
        view.findViewById(R.id.textViewCustomerDetails).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment edit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomerDescriptionDialog");
        ((TextView) edit.requireView().findViewById(R.id.editTextCustomertDetails)).setText("Short nails");
        edit.requireView().findViewById(R.id.textViewButtonOK).performClick();
        ShadowLooper.idleMainLooper();
        // The card shows the new text at once, before OK is pressed.
        assertEquals("Short nails", text(view, R.id.textViewCustomerDetails));
        view.findViewById(R.id.textViewButtonOKCustomer).performClick();
        ShadowLooper.idleMainLooper();
        // OK closes the card.
        assertFalse(card.isAdded());
        // All three of Anna's rows now carry the new description, not only the tapped one.
        assertEquals(3, DatabaseUtils.longForQuery(new DBHelper(app).getReadableDatabase(),
                "SELECT COUNT(*) FROM checkin WHERE name = 'Anna' AND description = 'Short nails'", null));
    }

    @Test
    public void viberOfTheClientCardWithoutTheAppDoesNotCrash() {
        // Messenger 3 is the one whose app the test device lacks.
        add(day(0, DAY), 1, "10:00", "Anna", "+100", 0f, 0f, 0f, "", 3);
        start();
        row(tapDate(DAY), 0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment card = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomerDayDialog");
        // With activity checking on, starting an intent that no installed activity handles throws
        // instead of being recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        card.requireView().findViewById(R.id.imageViewMessages).performClick();
        // The click records no intent, and the card stays open, so the failure is handled inside
        // the click.
        assertNull(nextIntent());
        assertTrue(card.isAdded());
    }
}
