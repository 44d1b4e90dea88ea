/*
 * Drives the customers screen under Robolectric against the app's real database. Visit rows are
 * seeded through DBHelper, and results are read back from list rows, dialogs, started intents,
 * toasts and direct SQL queries. Each test follows the same order: seed rows, set the subscription
 * preference, start the activity, then interact, because the screen reads data when it is created.
 * Helpers share the activity and database fields, and most of them idle the main looper after a
 * click so fragment transactions and filter results land before the next assertion.
 */
package com.sollatix.checkinbeauty.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.HistoryEventDetailsDialog;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;
import com.sollatix.checkinbeauty.settings.ActivitySettings;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** The customers screen: list and sorts from checkin.db, the customer card and its dialogs, editing, bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCustomersTest {

    private static final long PAST = 1741608000L; // 10 March 2025, noon UTC
    /**
     * Seconds in one day, used to space seeded visits whole days after PAST so expected dates and
     * orders never depend on the run date.
     */
    private static final long DAY = 86400L;

    private Context app;
    private DBHelper helper;
    private SQLiteDatabase db;
    /**
     * Set by start(); every helper that looks up views, rows or started intents reads it, so they
     * only work after start().
     */
    private ActivityCustomers activity;
    /**
     * Epoch seconds of Anna's future visit, fixed by seed() relative to the current clock so it
     * stays ahead of now on any run.
     */
    private long upcoming;

    @Before
    public void setUp() {
        // Each test gets a fresh Robolectric application, so the database opened here starts
        // empty; emptyDatabaseSaysNoCustomers relies on that.
        app = RuntimeEnvironment.getApplication();
        helper = new DBHelper(app);
        db = helper.getWritableDatabase();
    }

    @After
    public void tearDown() {
        // Closing the helper releases the database shared by the test and the screen.
        helper.close();
    }

    private void visit(String name, String phone, float income, float tips, long seconds,
                       String description, String details, String insta, int messenger) {
        // Every row gets the same time text "10:00" and service "Manicure"; seconds is the visit
        // moment in epoch seconds, as date() shows by multiplying it by 1000.
        helper.addEvent(1, "10:00", "d", name, phone, "Manicure", description, income, seconds,
                0f, tips, details, insta, messenger, db);
    }

    /** Anna: two past visits and one upcoming; Boris: one, no phone; Clara: four; one free slot. */
    private void seed() {
        // Thirty days ahead of now, so this visit counts as upcoming and is Anna's latest.
        upcoming = System.currentTimeMillis() / 1000 + 30 * DAY;
        // The padded phone checks trimming: the card is expected to show "+100" for Anna.
        visit("Anna", " +100 ", 100f, 5f, PAST, "", "Red gel", "", 2);
        visit("Anna", "+100", 50f, 0f, PAST + 20 * DAY, "Allergic to latex, prefers mornings", "", "", 2);
        visit("Anna", "+100", 0f, 0f, upcoming, "Allergic to latex, prefers mornings", "", "", 2);
        // Boris has an empty phone, which drives the no-phone toasts.
        visit("Boris", "", 300f, 1f, PAST + 40 * DAY, "", "", "", 2);
        // Clara's four visits total 80 income and 40 tips, the lowest income and the highest tips.
        visit("Clara", "+555", 20f, 10f, PAST + 10 * DAY, "", "", "", 0);
        visit("Clara", "+555", 20f, 10f, PAST + 11 * DAY, "", "", "", 0);
        visit("Clara", "+555", 20f, 10f, PAST + 12 * DAY, "", "", "", 0);
        visit("Clara", "+555", 20f, 10f, PAST + 13 * DAY, "", "", "", 0);
        // A row with an empty name; the list leaves it out, so only three customers appear.
        visit("", "", 0f, 0f, PAST, "", "", "", 0);
    }

    private void subscribe(boolean on) {
        // The two flag values differ, and the tests show paid sorts and links work only with the
        // one written for true; commit() is synchronous, so the value is in place before start()
        // or the next tap.
        app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                .putInt(ActivityCustomers.CLIENT_SECOND_ID, on ? 3687 : 1).commit();
    }

    private ActivityCustomers start() {
        // setup() runs the create, start and resume steps and the first layout, so the list is
        // filled before idling.
        activity = Robolectric.buildActivity(ActivityCustomers.class).setup().get();
        idle();
        return activity;
    }

    /** Runs posted work (fragment transactions, search filter results). */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return activity.findViewById(R.id.listViewCustomers);
    }

    /**
     * Builds every row through the adapter with no recycled view and reads one text view, so the
     * result follows adapter order rather than what happens to be laid out on screen.
     */
    private List<String> column(int viewId) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            out.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return out;
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Taps the customer's row and returns the card dialog. */
    private Dialog open(String name) {
        // Finds the position by name in the current adapter order, so it works under any sort or
        // filter.
        int i = column(R.id.textViewCustomerName).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        // The position is also passed as the row id.
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        idle();
        // The card is a plain Dialog, not a fragment, so it is found as the latest shown dialog.
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        return card;
    }

    private static void tap(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private DialogFragment fragment(String tag) {
        // Idles first so a dialog fragment shown by a click is committed before the lookup; the
        // result is null when no fragment with that tag is attached.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Intent nextStarted() {
        // Pops the next recorded started intent, so each call consumes one; null means nothing was
        // started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        Intent intent = nextStarted();
        assertNotNull("started " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Picks a method in MessengerDialog (opened by a long press on the icon) and confirms it. */
    private void chooseMessenger(Dialog card, int radioId) {
        // A long press opens the chooser, while a plain tap on the same icon sends a message.
        card.findViewById(R.id.imageViewMessages).performLongClick();
        View chooser = fragment("MessengerDialog").requireView();
        chooser.findViewById(radioId).performClick();
        // The choice only takes effect on OK.
        chooser.findViewById(R.id.textViewMessengerButtonOK).performClick();
        idle();
    }

    private static String date(long seconds) {
        // Uses the same pattern and the default locale, so the expected text matches the dates the
        // screen shows.
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    private List<String> rowsOf(String name, String column) {
        List<String> out = new ArrayList<>();
        // Reads one column of every checkin row for a name straight from the table, bypassing the
        // screen.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM checkin WHERE name = ?", new String[]{name})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    // Job 1: the list from checkin.db, the five sort orders (sort table) and the search field.

    @Test
    public void listIsBuiltFromCheckinAndSortedByEachChip() {
        seed();
        subscribe(true);
        start();
        // With the default name sort, the three named customers come alphabetically, and the
        // empty-name row is not listed.
        assertEquals(List.of("Anna", "Boris", "Clara"), column(R.id.textViewCustomerName));
        // The count line is hidden when customers exist; emptyDatabaseSaysNoCustomers shows it
        // with a message.
        assertEquals(View.GONE, activity.findViewById(R.id.textViewCustomersQuantity).getVisibility());

        click(R.id.chipSortByIncomes);
        // Incomes are summed per customer and listed high to low: Boris 300, Anna 100+50+0=150,
        // Clara 4×20=80.
        assertEquals(List.of("Boris", "Anna", "Clara"), column(R.id.textViewCustomerName));
        assertValues(column(R.id.textViewIncomeCustomer), 300, 150, 80);

        click(R.id.chipSortByTips);
        // Tips: Clara 4×10=40, Anna 5+0+0=5, Boris 1.
        assertEquals(List.of("Clara", "Anna", "Boris"), column(R.id.textViewCustomerName));
        assertValues(column(R.id.textViewTipsCustomer), 40, 5, 1);

        click(R.id.chipSortByVisitsQuantity);
        // Every row counts as a visit, past or upcoming: Clara 4, Anna 3, Boris 1.
        assertEquals(List.of("Clara", "Anna", "Boris"), column(R.id.textViewCustomerName));
        assertValues(column(R.id.textViewVisitsQuantity), 4, 3, 1);

        click(R.id.chipSortByLastVisits);
        // Newest visit first: Anna's upcoming one, then Boris at PAST plus 40 days, then Clara's
        // latest at PAST plus 13 days.
        assertEquals(List.of("Anna", "Boris", "Clara"), column(R.id.textViewCustomerName));
        assertEquals(date(upcoming), column(R.id.textViewDateVisit).get(0));
        assertEquals(date(PAST + 40 * DAY), column(R.id.textViewDateVisit).get(1));
        assertEquals(date(PAST + 13 * DAY), column(R.id.textViewDateVisit).get(2));

        // Sorting again refills the scratch table instead of adding to it.
        click(R.id.chipSortByIncomes);
        assertEquals(List.of("Boris", "Anna", "Clara"), column(R.id.textViewCustomerName));
        // sort is the scratch table the screen fills; three rows, one per named customer, after
        // several sorts in a row.
        try (Cursor c = db.rawQuery("SELECT customername FROM sort", null)) {
            assertEquals(3, c.getCount());
        }

        click(R.id.chipSortByName);
        assertEquals(List.of("Anna", "Boris", "Clara"), column(R.id.textViewCustomerName));
        // With a subscription, no chip starts another screen.
        assertNull(nextStarted());
    }

    /**
     * Compares shown texts as numbers within 0.001, so "150" and "150.0" both pass.
     */
    private static void assertValues(List<String> shown, double... expected) {
        assertEquals(expected.length, shown.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Double.parseDouble(shown.get(i)), 0.001);
        }
    }

    @Test
    public void searchFiltersByNameOrPhone() {
        seed();
        start();
        EditText search = activity.findViewById(R.id.editTextSearch);
        // Matching ignores case: "BOR" finds Boris.
        search.setText("BOR");
        // Filter results are posted, so the looper is idled before reading rows.
        idle();
        assertEquals(List.of("Boris"), column(R.id.textViewCustomerName));
        // The filter also matches the phone, not only the name.
        search.setText("555");
        idle();
        assertEquals(List.of("Clara"), column(R.id.textViewCustomerName));
        // Clearing the text brings back all three customers.
        search.setText("");
        idle();
        assertEquals(3, list().getAdapter().getCount());
    }

    /**
     * Without a subscription, each paid chip keeps the name order and starts the subscription
     * screen; assertStarted consumes one intent per chip, so each chip is checked on its own.
     */
    @Test
    public void paidSortsWithoutSubscriptionFallBackToNamesAndOpenSubscription() {
        seed();
        subscribe(false);
        start();
        for (int chip : new int[]{R.id.chipSortByIncomes, R.id.chipSortByTips,
                R.id.chipSortByVisitsQuantity, R.id.chipSortByLastVisits}) {
            click(chip);
            assertEquals(List.of("Anna", "Boris", "Clara"), column(R.id.textViewCustomerName));
            assertStarted(ActivitySubscribe.class);
        }
    }

    @Test
    public void emptyDatabaseSaysNoCustomers() {
        // Nothing is seeded, so checkin is empty and the count line carries the no-customers text.
        start();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_customers),
                ((TextView) activity.findViewById(R.id.textViewCustomersQuantity)).getText().toString());
    }

    // Job 2: the customer card.

    @Test
    public void cardShowsTotalsAndCallsSmsAndMessengers() {
        seed();
        start();
        Dialog card = open("Anna");
        // The first row's padded phone shows trimmed.
        assertEquals("+100", text(card, R.id.editTextPhoneCustomer));
        // The count includes the upcoming visit, and that upcoming date is shown as the last
        // event.
        assertEquals("3", text(card, R.id.textViewEventCount));
        assertEquals(date(upcoming), text(card, R.id.textViewLastEvent));
        // Income 150 and tips 5 match the totals in the list.
        assertEquals(150.0, Double.parseDouble(text(card, R.id.textViewIncomeCustomer)), 0.001);
        assertEquals(5.0, Double.parseDouble(text(card, R.id.textViewTipsCustomer)), 0.001);

        // The call icon opens the dialer with a tel URI rather than placing a call.
        tap(card, R.id.imageViewCallCustomer);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+100", dial.getData().getSchemeSpecificPart());

        // Stored messenger 2 is SMS.
        tap(card, R.id.imageViewMessages);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("+100", sms.getData().getSchemeSpecificPart());

        // After another method is chosen, the same tap opens a web address carrying the trimmed
        // phone.
        chooseMessenger(card, R.id.radioButtonWhatsup);
        tap(card, R.id.imageViewMessages);
        assertEquals("https://api.whatsapp.com/send?phone=+100", nextStarted().getData().toString());

        // This choice targets a specific app package with the phone in the data.
        chooseMessenger(card, R.id.radioButtonViber);
        tap(card, R.id.imageViewMessages);
        Intent viber = nextStarted();
        assertEquals("com.viber.voip", viber.getComponent().getPackageName());
        assertEquals("+100", viber.getData().getSchemeSpecificPart());

        // The test expects this choice to start nothing and show the not-installed toast instead.
        chooseMessenger(card, R.id.radioButtonTelegram);
        tap(card, R.id.imageViewMessages);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.toast_telegram_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viberWithoutTheAppDoesNotCrash() {
        seed();
        start();
        Dialog card = open("Anna");
        chooseMessenger(card, R.id.radioButtonViber);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // when the app is absent; the card must stay open with nothing started.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(card, R.id.imageViewMessages);
        assertNull(nextStarted());
        assertTrue(card.isShowing());
    }

    @Test
    public void noPhoneGivesToastInsteadOfCallOrSms() {
        seed();
        start();
        // Boris has an empty phone, so both call and message fall back to a toast.
        Dialog card = open("Boris");
        tap(card, R.id.imageViewCallCustomer);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.toast_no_phone_number), ShadowToast.getTextOfLatestToast());
        // Resetting clears the last toast, so the second assertion proves the message tap showed
        // its own toast.
        ShadowToast.reset();
        tap(card, R.id.imageViewMessages);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.toast_no_phone_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visitsListNewestFirstAndWhatsAppOfUpcomingVisitsNeedsSubscription() {
        seed();
        // The subscription is off first, so the send button shows the subscription screen.
        subscribe(false);
        start();
        // The all-events text opens a dialog fragment over the card.
        tap(open("Anna"), R.id.textViewAllEvents);
        View visits = fragment("CustomerVisitsDialog").requireView();
        ListView rows = visits.findViewById(R.id.listViewVisits);
        // All three of Anna's visits are listed, upcoming included.
        assertEquals(3, rows.getAdapter().getCount());
        // Row 1 is the newer past visit: newest first puts the upcoming visit at 0, PAST plus 20
        // days at 1 and PAST at 2.
        View newestPast = rows.getAdapter().getView(1, null, rows);
        assertEquals(date(PAST + 20 * DAY), ((TextView) newestPast.findViewById(R.id.textViewDateVisit)).getText().toString());
        assertEquals("50", ((TextView) newestPast.findViewById(R.id.textViewIncomeVisit)).getText().toString());
        assertEquals("10:00", ((TextView) newestPast.findViewById(R.id.textViewTimeVisit)).getText().toString());

        visits.findViewById(R.id.textViewSendAllAppointments).performClick();
        assertStarted(ActivitySubscribe.class);

        // The same dialog stays open; the preference is read again at tap time with no restart.
        subscribe(true);
        visits.findViewById(R.id.textViewSendAllAppointments).performClick();
        // The URI is decoded so the appointment text can be compared as plain text.
        String url = Uri.decode(nextStarted().getData().toString());
        assertTrue(url, url.startsWith("https://api.whatsapp.com/send?phone=+100&text="
                + activity.getString(R.string.whatsapp_send_appointments)));
        // Only upcoming visits go into the message: the future date is present and the past one is
        // not.
        assertTrue(url, url.contains(date(upcoming)));
        assertFalse(url, url.contains(date(PAST + 20 * DAY)));
    }

    @Test
    public void whatsAppWithOnlyPastVisitsSaysNoVisits() {
        seed();
        subscribe(true);
        start();
        // Clara has only past visits, so the message would have nothing to list.
        tap(open("Clara"), R.id.textViewAllEvents);
        fragment("CustomerVisitsDialog").requireView().findViewById(R.id.textViewSendAllAppointments).performClick();
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.toast_no_visits), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsVisitDetailsOrSaysNone() {
        seed();
        start();
        tap(open("Anna"), R.id.textViewHistoryEventDetails);
        DialogFragment history = fragment("HistoryEventDetailsDialog");
        assertTrue(history instanceof HistoryEventDetailsDialog);
        ListView rows = history.requireView().findViewById(R.id.listViewHistoryEventDetails);
        // Only visits with non-empty details appear; Anna has one, dated at her first visit.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Red gel", ((TextView) row.findViewById(R.id.textViewEventDetailsHistory)).getText().toString());
        assertEquals(date(PAST), ((TextView) row.findViewById(R.id.textViewDateHistory)).getText().toString());
        assertEquals(View.GONE, history.requireView().findViewById(R.id.textViewNoHistory).getVisibility());
        history.dismiss();
        idle();

        // Closes Anna's card before Clara's is opened, so the latest dialog is the new card.
        ShadowDialog.getLatestDialog().dismiss();
        tap(open("Clara"), R.id.textViewHistoryEventDetails);
        View none = fragment("HistoryEventDetailsDialog").requireView();
        // Clara has no details, so the no-history label shows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.textViewNoHistory).getVisibility());
    }

    @Test
    public void descriptionIsShortenedOnTheCardAndEditedInItsDialog() {
        seed();
        start();
        Dialog card = open("Anna");
        // A long description shows as its first 25 characters followed by "...".
        assertEquals("Allergic to latex, prefer...", text(card, R.id.textViewCustomerDetails));

        tap(card, R.id.textViewCustomerDetails);
        View dialog = fragment("CustomerDescriptionDialog").requireView();
        EditText field = dialog.findViewById(R.id.editTextCustomertDetails);
        assertEquals("Allergic to latex, prefers mornings", field.getText().toString());
        field.setText("  Short note  ");
        // The counter counts the raw text, spaces included: 14 characters leaves 1000-14=986.
        assertEquals(String.valueOf(1000 - 14),
                ((TextView) dialog.findViewById(R.id.textViewSymbolCounterCustomerDetails)).getText().toString());
        dialog.findViewById(R.id.textViewButtonOK).performClick();
        idle();
        // OK dismisses the dialog fragment.
        assertNull(fragment("CustomerDescriptionDialog"));
        // The card shows the trimmed text.
        assertEquals("Short note", text(card, R.id.textViewCustomerDetails));

        tap(card, R.id.textViewButtonOKCustomer);
        // Saving the card writes the new description to all three of Anna's rows.
        assertEquals(List.of("Short note", "Short note", "Short note"), rowsOf("Anna", "description"));
    }

    @Test
    public void instagramLinkOpensOrIsAskedForBehindSubscription() {
        seed();
        // Gives Clara's rows the stored method the test treats as the link method, plus a stored
        // value that is not a valid link.
        db.execSQL("UPDATE checkin SET smsstatus = 5, instagramlink = 'not a link' WHERE name = 'Clara'");
        subscribe(false);
        start();
        Dialog card = open("Clara");
        // Without a subscription, the tap leads to the subscription screen.
        tap(card, R.id.imageViewMessages);
        assertStarted(ActivitySubscribe.class);

        subscribe(true);
        tap(card, R.id.imageViewMessages);
        // With a subscription, the invalid stored link makes the card ask for a new one instead of
        // opening a browser.
        assertNull(nextStarted());
        View linkDialog = fragment("InstagramLinkDialog").requireView();
        EditText link = linkDialog.findViewById(R.id.editTextInstagramLink);
        assertEquals("not a link", link.getText().toString());
        // Padding checks that the link is trimmed.
        link.setText(" https://instagram.com/clara ");
        linkDialog.findViewById(R.id.textViewButtonOK).performClick();
        idle();

        tap(card, R.id.imageViewMessages);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://instagram.com/clara", browser.getData().toString());

        tap(card, R.id.textViewButtonOKCustomer);
        // Saving writes the trimmed link to all of Clara's rows; distinct reduces the four rows to
        // one value.
        assertEquals(List.of("https://instagram.com/clara"),
                rowsOf("Clara", "instagramlink").stream().distinct().collect(Collectors.toList()));
    }

    // Job 3: editing a customer.

    @Test
    public void savedNameAndPhoneAndDetailsGoToEveryRowOfTheCustomer() {
        seed();
        start();
        Dialog card = open("Anna");
        ((EditText) card.findViewById(R.id.editTextCustomerName)).setText("Anna K");
        ((EditText) card.findViewById(R.id.editTextPhoneCustomer)).setText(" +777 ");
        // The new method choice is saved together with the name and phone.
        chooseMessenger(card, R.id.radioButtonWhatsup);
        tap(card, R.id.textViewButtonOKCustomer);

        assertFalse(card.isShowing());
        assertEquals(activity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        // Rows are rewritten under the new name, so none keep the old one.
        assertTrue(rowsOf("Anna", "phone").isEmpty());
        // The phone is trimmed on every row, including the one that first held a padded phone.
        assertEquals(List.of("+777", "+777", "+777"), rowsOf("Anna K", "phone"));
        assertEquals(3, rowsOf("Anna K", "description").stream()
                .filter("Allergic to latex, prefers mornings"::equals).count());
        // The chosen method is stored as smsstatus 4 on every row.
        assertEquals(List.of("4", "4", "4"), rowsOf("Anna K", "smsstatus"));
        // Other customers' rows are left as they were.
        assertEquals(List.of(""), rowsOf("Boris", "phone"));
        // The list reloads after saving.
        assertTrue(column(R.id.textViewCustomerName).contains("Anna K"));
        assertFalse(column(R.id.textViewCustomerName).contains("Anna"));
    }

    @Test
    public void emptyNameAsksToDeleteAndBlanksTheRowsOnlyOnYes() {
        seed();
        start();
        Dialog card = open("Anna");
        ((EditText) card.findViewById(R.id.editTextCustomerName)).setText("''");
        // A name made of two apostrophes is expected to count as no name, so OK raises the delete
        // question.
        tap(card, R.id.textViewButtonOKCustomer);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.attention_no_name_detected),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // No keeps the rows and leaves the card open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, rowsOf("Anna", "phone").size());
        assertTrue(card.isShowing());

        tap(card, R.id.textViewButtonOKCustomer);
        ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Yes blanks the customer instead of deleting rows: Anna's three rows become nameless and
        // join the free slot, making four.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rowsOf("Anna", "phone").isEmpty());
        assertEquals(4, rowsOf("", "phone").size());
        // Blanked rows keep no phone, description, link or method value.
        try (Cursor c = db.rawQuery("SELECT * FROM checkin WHERE name = '' AND (phone != '' OR description != ''"
                + " OR instagramlink != '' OR smsstatus != 0)", null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(activity.getString(R.string.toast_customer_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(card.isShowing());
        // Anna is gone from the reloaded list.
        assertEquals(List.of("Boris", "Clara"), column(R.id.textViewCustomerName));
    }

    // Job 4: the bottom bar.

    @Test
    public void bottomBarLeadsHereFromMainAndFromHereToTheOtherScreens() {
        // Preferences are written before MainActivity is built, so it starts without its
        // first-start state and with the transfer and waiting-list switches off.
        app.getSharedPreferences(MainActivity.FIRST_START, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_START, false)
                .putLong(MainActivity.FIRST_START_SYSTEM_TIME, System.currentTimeMillis()).commit();
        app.getSharedPreferences(MainActivity.TRANSFER_EVENT, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.TRANSFER_SWITCH, false).commit();
        app.getSharedPreferences(MainActivity.WAITING_LIST_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.WAITING_LIST_SWITCH, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The customers item in the main screen's bottom bar leads here.
        main.findViewById(R.id.menu_customers).performClick();
        idle();
        Intent toCustomers = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCustomers.class.getName(), toCustomers.getComponent().getClassName());

        start();
        // Tapping the current screen's own item starts nothing.
        click(R.id.menu_customers);
        assertNull(nextStarted());
        click(R.id.menu_income);
        assertStarted(ActivityIncomeFragments.class);
        click(R.id.menu_settings);
        assertStarted(ActivitySettings.class);
        click(R.id.menu_check_in_table);
        // The check-in table item leads back to MainActivity.
        assertStarted(MainActivity.class);
    }
}
