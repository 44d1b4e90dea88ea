/*
 * Robolectric tests that drive each settings destination through its own views and then check the
 * local database, shared preferences, Firestore documents, the Auth user, toasts and started
 * intents. The open helper starts MainActivity on its first call in each test and reuses it, so
 * any seeding done with exec or signIn must come before that first open. click spaces every tap
 * one second after the last, and current checks the class of the fragment NewerHost reports on
 * top, so each step also confirms which screen or dialog it landed on.
 */
package com.sollatix.checkinbeauty.screens.settings;

import static com.sollatix.checkinbeauty.ScreenTest.checked;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.prefs;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.ScreenTest;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreSites;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.screens.settings.account.DeleteAccountDialogFragment;
import com.sollatix.checkinbeauty.screens.settings.appPreferences.AppPreferencesFragment;
import com.sollatix.checkinbeauty.screens.settings.appPreferences.ConfirmSaveAppPreferencesDialogFragment;
import com.sollatix.checkinbeauty.screens.settings.database.TransferToAndroidViaFileFragment;
import com.sollatix.checkinbeauty.screens.settings.reminders.SMSRemindersFragment;
import com.sollatix.checkinbeauty.screens.settings.reminders.WhatsAppRemindersFragment;
import com.sollatix.checkinbeauty.screens.settings.services.EditServiceDialogFragment;
import com.sollatix.checkinbeauty.screens.settings.subscriptions.ExchangerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The settings destinations the newer screens open (app preferences and their reload dialog, the
 * auth-required dialog, service editing, account deletion, the reminder texts, the transfer through
 * a file and the exchangers), each reached from its row or button through NewerHost over
 * MainActivity, on the local database and the Auth and Firestore stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDestinationsTest {
    /**
     * The reminder test uses this day for the note's date column and for the day dialog's date and
     * monthYear arguments, so all three must agree.
     */
    private static final String DATE = "2030-03-15";
    /**
     * Local midnight of DATE in epoch seconds, using the system zone, so DAY + 36000 (ten hours of
     * seconds) is 10:00 local time, which matches the note's time column.
     */
    private static final long DAY = LocalDate.parse(DATE).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    private final Context context = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * JUnit builds a new instance for each test, so this starts out null and open fills it once;
     * every later open in the same test navigates this same activity.
     */
    private MainActivity activity;

    @Before
    public void freshState() {
        // Runs before every test, so no local rows carry over and each test seeds only what it
        // asserts on.
        NewerHost.resetLocalDatabase();
        // Tests start signed out, which is what the auth-required test relies on; the others that
        // need a user call signIn before their first open.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void appPreferencesAreSavedThroughTheReloadDialogThatRestartsTheApp() {
        View settings = open("settingsFragment", "");
        // Any dialog already showing is dismissed so that it cannot cover the row tapped next.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        click(settings.findViewById(R.id.relativeLayoutAppPreferences));
        View screen = current(AppPreferencesFragment.class).requireView();
        // Both animation switches start on.
        assertTrue(checked(screen, R.id.switchCompatAnimateFragments));
        assertTrue(checked(screen, R.id.switchCompatAnimateDialogs));
        click(screen.findViewById(R.id.relativeLayoutAnimateDialogs));
        // Tapping the row only flips the switch: the stored value is still true until Save is
        // pressed.
        assertTrue(prefs("shared_preferences_animate_dialogs").getBoolean("sp_animate_dialogs", true));

        click(screen.findViewById(R.id.appCompatButtonSaveAppPreferences));
        // After Save the dialogs flag reads false even though the default passed is true, which
        // proves it was written.
        assertFalse(prefs("shared_preferences_animate_dialogs").getBoolean("sp_animate_dialogs", true));
        // The default passed here is false, so a true result proves Save also wrote the fragments
        // flag.
        assertTrue(prefs("shared_preferences_animate_fragments").getBoolean("sp_animate_fragments", false));
        View reload = current(ConfirmSaveAppPreferencesDialogFragment.class).requireView();
        assertEquals(context.getString(R.string.app_preferences_reload_required), text(reload, R.id.textViewReloadRequired));
        click(reload.findViewById(R.id.appCompatButtonOk));
        // OK in the reload dialog restarts the app, which shows up as ProcessPhoenix being the
        // next started activity.
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The schedule preferences' save button opens the same dialog.
        click(open("schedulePreferencesFragment", "").findViewById(R.id.appCompatButtonSaveSchedulePreferences));
        // current asserts the type itself, so no separate assertion is needed here.
        current(ConfirmSaveAppPreferencesDialogFragment.class);
    }

    @Test
    public void aSignedOutMasterIsShownTheAuthRequiredDialogWhichOkCloses() {
        View screen = open("transferToAndroidViaStorageFragment", "");
        // The user is signed out, so Save is expected to open AuthRequiredDialogFragment.
        click(screen.findViewById(R.id.appCompatButtonSave));
        Fragment dialog = current(AuthRequiredDialogFragment.class);
        click(dialog.requireView().findViewById(R.id.appCompatButtonOk));
        // OK closes the dialog, so it is no longer the fragment on top.
        assertFalse(NewerHost.current(activity) instanceof AuthRequiredDialogFragment);
    }

    @Test
    public void aServiceIsEditedFromItsRowAndABlankNameIsNotSaved() {
        // These become _id 1 and 2. The rows are shown in name order, so "pedicure" sorts after
        // "Brows" and is row 1.
        exec("INSERT INTO service (name, time, price) VALUES ('pedicure', '01:30', 2000), ('Brows', '', 700)");
        View screen = open("servicesFragment", "");
        click(rows(screen).get(1).findViewById(R.id.imageFilterViewEditService));
        View dialog = current(EditServiceDialogFragment.class).requireView();
        assertEquals("pedicure", text(dialog, R.id.appCompatEditTextServiceName));
        assertEquals("2000", text(dialog, R.id.appCompatEditTextPrice));
        assertEquals("01:30", text(dialog, R.id.textViewServiceTime));
        ((TextView) dialog.findViewById(R.id.appCompatEditTextServiceName)).setText(" ");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // A name made only of a space counts as blank: OK still closes the dialog, but the next
        // check shows that nothing was written.
        assertFalse(NewerHost.current(activity) instanceof EditServiceDialogFragment);
        assertEquals(List.of("pedicure|2000|01:30"), query("SELECT name, price, time FROM service WHERE _id = 1"));

        click(rows(screen).get(1).findViewById(R.id.imageFilterViewEditService));
        dialog = current(EditServiceDialogFragment.class).requireView();
        ((TextView) dialog.findViewById(R.id.appCompatEditTextServiceName)).setText("Anna's pedicure");
        ((TextView) dialog.findViewById(R.id.appCompatEditTextPrice)).setText("2500");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // The apostrophe is removed from the saved name, and the time, which was not touched, is
        // kept.
        assertEquals(List.of("Annas pedicure|2500|01:30"), query("SELECT name, price, time FROM service WHERE _id = 1"));
        // The same screen view refreshes its list, and the renamed service now sorts ahead of
        // "Brows".
        assertEquals(Arrays.asList("Annas pedicure", "Brows"), serviceNames(screen));
    }

    @Test
    public void aMigratedMastersServiceIsReplacedInFirestore() {
        // A migrated master keeps its services in the database/services Firestore document rather
        // than in the local table.
        DocumentReference master = signIn(true);
        DocumentReference services = master.collection("database").document("services");
        ServicesMigrated stored = new ServicesMigrated();
        stored.setServiceLastId(4);
        stored.setMasterId(master.getId());
        stored.setType("services");
        // The entries have ids 3 and 4, and serviceLastId is 4, the highest id in use.
        stored.setServices(new ArrayList<>(List.of(service(3, "Nails", 900), service(4, "Brows", 700))));
        stored.setSelectedServices(new ArrayList<>());
        done(services.set(stored));
        View screen = open("servicesFragment", "");
        // Row 0 is "Brows", which shows the rows follow name order here too.
        click(rows(screen).get(0).findViewById(R.id.imageFilterViewEditService));
        View dialog = current(EditServiceDialogFragment.class).requireView();
        assertEquals("Brows", text(dialog, R.id.appCompatEditTextServiceName));
        ((TextView) dialog.findViewById(R.id.appCompatEditTextPrice)).setText("750");
        click(dialog.findViewById(R.id.appCompatButtonOk));

        List<ServiceMigrated> after = done(services.get()).toObject(ServicesMigrated.class).getServices();
        // The edit replaces the entry in place: there are still two entries, and the second keeps
        // A = 4 with D changed from 700 to 750.
        assertEquals(2, after.size());
        assertEquals(4, after.get(1).getA());
        assertEquals(750, after.get(1).getD());
        // serviceLastId stays 4, so the edit did not allocate a new id.
        assertEquals(4, done(services.get()).toObject(ServicesMigrated.class).getServiceLastId());
        // Nothing was written to the local service table.
        assertTrue(query("SELECT name FROM service").isEmpty());
    }

    @Test
    public void deletingTheAccountRemovesTheMasterAndTheUserAndSignsOut() {
        // A random address means each run creates a new Auth user, so its later failed sign-in can
        // only come from the deletion.
        String email = UUID.randomUUID() + "@example.com";
        DocumentReference master = signIn(false, email);
        View screen = open("accountFragment", "");
        click(screen.findViewById(R.id.relativeLayoutDeleteAccount));
        click(current(DeleteAccountDialogFragment.class).requireView().findViewById(R.id.appCompatButtonNo));
        // No leaves both the master document and the signed-in user in place.
        assertTrue(done(master.get()).exists());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        click(screen.findViewById(R.id.relativeLayoutDeleteAccount));
        click(current(DeleteAccountDialogFragment.class).requireView().findViewById(R.id.appCompatButtonYes));
        assertFalse(done(master.get()).exists());
        // Yes deletes the master document and signs the user out.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Task<?> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        // The sign-in task only settles once the main looper runs, so the looper is idled before
        // isSuccessful is read; failure shows that the Auth user itself was deleted.
        ShadowLooper.idleMainLooper();
        assertFalse(signIn.isSuccessful());
        // The default "-" tells an emptied email apart from a missing key.
        assertEquals("", prefs("shared_preferences_master").getString("sp_master_email", "-"));
        // The reminders time in the master preferences is reset to 600.
        assertEquals(600, prefs("shared_preferences_master").getInt("sp_master_reminders_time", 0));
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderTextsAreSavedWithTheirExampleAndTheDayDialogSendsThem() {
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        // The note belongs to client 1 and sits at DAY + 36000 seconds, which is 10:00 on DATE.
        exec("INSERT INTO note (timestamp, time, date, client_id) VALUES (" + (DAY + 36000) + ", '10:00', '" + DATE + "', 1)");
        View menu = open("manualRemindersFragment", "");
        click(menu.findViewById(R.id.relativeLayoutSMSReminders));
        View screen = current(SMSRemindersFragment.class).requireView();
        assertEquals(context.getString(R.string.sms_reminders_template_1), text(screen, R.id.appCompatEditTextTemplate1));
        // The WhatsApp Business row is hidden on the SMS screen.
        assertEquals(View.GONE, screen.findViewById(R.id.relativeLayoutWhatsAppBusiness).getVisibility());
        ((TextView) screen.findViewById(R.id.appCompatEditTextTemplate1)).setText("Hi, see you on");
        ((TextView) screen.findViewById(R.id.appCompatEditTextTemplate3)).setText(" Bye ");
        // Toggling the date format changes the example; the day dialog below shows the short
        // day.month form.
        click(screen.findViewById(R.id.relativeLayoutDateFormat));
        // The example is built from the current time, so the expected text applies the same Utils
        // formatters to now; the template " Bye " appears trimmed.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Hi, see you on " + Utils.getExampleDateShortFromTimestamp(now) + " at " + Utils.getExampleTimeFromTimestamp(now) + " Bye",
                text(screen, R.id.textViewExample));
        click(screen.findViewById(R.id.appCompatButtonSave));
        // Save confirms with the saved toast.
        assertEquals(context.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());

        View day = open("dayDialogFragment", "timestamp=" + DAY + "L,date=" + DATE + ",weekend=false,position=16,monthYear=03-2030");
        RecyclerView appointments = day.findViewById(R.id.recyclerViewAppointments);
        // The list is measured and laid out at 1080 by 4000 so that its first row, the note's
        // appointment, exists to be tapped.
        appointments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        appointments.layout(0, 0, 1080, 4000);
        click(appointments.getChildAt(0).findViewById(R.id.imageFilterViewSMS));
        // The SMS intent's body is built from the saved templates around the note's short date and
        // its 10:00 time.
        assertEquals("Hi, see you on 15.03 at 10:00 Bye", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

        menu = open("manualRemindersFragment", "");
        click(menu.findViewById(R.id.relativeLayoutWhatsAppReminders));
        screen = current(WhatsAppRemindersFragment.class).requireView();
        assertEquals(context.getString(R.string.whatsapp_reminders_template_1), text(screen, R.id.appCompatEditTextTemplate1));
        // The Business switch starts off, and tapping its row flips it before Save.
        assertFalse(checked(screen, R.id.switchCompatWhatsAppBusiness));
        click(screen.findViewById(R.id.relativeLayoutWhatsAppBusiness));
        click(screen.findViewById(R.id.appCompatButtonSave));
        SharedPreferences whatsApp = prefs("shared_preferences_whatsapp_reminders_template");
        // The Business choice is stored under the template version key.
        assertTrue(whatsApp.getBoolean("sp_whatsapp_reminders_template_version", false));
        // The date format flag is stored as true on this screen without being toggled.
        assertTrue(whatsApp.getBoolean("sp_whatsapp_reminders_template_date_format", false));
        // Template 3 was never edited, and it is stored as an empty string; the default "-" tells
        // that apart from a missing key.
        assertEquals("", whatsApp.getString("sp_whatsapp_reminders_template_3", "-"));
    }

    @Test
    public void theDatabaseIsSavedToAFileAndLoadedBack() {
        exec("INSERT INTO client (name) VALUES ('Rita')");
        View menu = open("transferToAndroidFragment", "");
        click(menu.findViewById(R.id.relativeLayoutTransferToAndroidViaFile));
        View screen = current(TransferToAndroidViaFileFragment.class).requireView();
        // The file lives in the app's cache directory, and it serves both as the picker's answer
        // for saving and for loading.
        File file = new File(context.getCacheDir(), "backup.db");
        pickFile(screen.findViewById(R.id.appCompatButtonSave), Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals(context.getString(R.string.toast_database_saved_to_file), ShadowToast.getTextOfLatestToast());
        // The saved file has the same length as the live database file.
        assertEquals(context.getDatabasePath("check_in_beauty.db").length(), file.length());

        // The client is removed before loading, so the row coming back can only come from the
        // file.
        exec("DELETE FROM client");
        pickFile(screen.findViewById(R.id.appCompatButtonLoad), Intent.ACTION_OPEN_DOCUMENT, file);
        // Loading restarts the app, just as the preference reload does.
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        NewerHost.resetLocalDatabase(); // as the restarted app opens it
        // The deleted client row is back after loading.
        assertEquals(List.of("Rita"), query("SELECT name FROM client"));
    }

    @Test
    public void exchangerSitesComeFromFirestoreAndOpenTheirLinks() {
        // The toast is reset so the latest toast can only come from opening this screen.
        ShadowToast.reset();
        open("exchangerFragment", "");
        // With no sites document stored yet, the exchanger screen shows the get-sites error.
        assertEquals(context.getString(R.string.toast_get_sites_error), ShadowToast.getTextOfLatestToast());

        FirestoreSites sites = new FirestoreSites();
        sites.setSites(List.of("https://one.example/pay", "https://two.example"));
        // The sites document is stored before the exchanger is reached again through the payments
        // screen.
        done(firestore.collection("utils").document("sites").set(sites));
        View payment = open("paymentRFFragment", "");
        click(payment.findViewById(R.id.relativeLayoutPaymentExchanger));
        View list = current(ExchangerFragment.class).requireView().findViewById(R.id.linearLayoutCompatSites);
        // The screen shows one child view for each stored site.
        assertEquals(2, ((android.view.ViewGroup) list).getChildCount());
        TextView second = (TextView) ((android.view.ViewGroup) list).getChildAt(1);
        // Each label is the link's host, without the scheme or path.
        assertEquals("two.example", second.getText().toString());
        click(second);
        // Tapping a site starts an intent whose data is that site's full link.
        assertEquals(Uri.parse("https://two.example"), shadowOf(activity).getNextStartedActivity().getData());
    }

    // ---------------------------------------------------------------- helpers

    /** A master signed in by email, as MainActivity loads one; migrated: its database is in Firestore. */
    private DocumentReference signIn(boolean migrated) {
        // A random address keeps each created Auth user unique.
        return signIn(migrated, UUID.randomUUID() + "@example.com");
    }

    /**
     * Call this before the first open: MainActivity starts on that first open and loads the
     * signed-in master then.
     */
    private DocumentReference signIn(boolean migrated, String email) {
        // Creating the Auth user also signs it in, and done returns the finished task's result.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")).getUser().getUid();
        // An auto-id document under masters, linked to the Auth user through authId.
        DocumentReference master = firestore.collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setEmail(email);
        firestoreMaster.setName("Olga");
        firestoreMaster.setNumber("");
        firestoreMaster.setSpeciality("");
        firestoreMaster.setThumbnailToken("");
        // The migrated flag decides whether the app reads the services from Firestore or from the
        // local table.
        firestoreMaster.setDbMigrated(migrated);
        done(master.set(firestoreMaster));
        return master;
    }

    /**
     * Puts the id in A, the name in B and the price in D, and leaves C empty; the migrated-service
     * test reads A and D back.
     */
    private static ServiceMigrated service(int id, String name, int price) {
        ServiceMigrated service = new ServiceMigrated();
        service.setA(id);
        service.setB(name);
        service.setC("");
        service.setD(price);
        return service;
    }

    /** Taps the button, then answers the file picker it starts (of this action) with the file. */
    private void pickFile(View button, String action, File file) {
        click(button);
        // Takes the pending start-for-result intent, which has to be the picker the tap just
        // opened.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Answers the picker with RESULT_OK and the file's URI, the way a user choosing that file
        // would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The looper is idled so the fragment finishes handling the result before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private View open(String destination, String args) {
        // The activity is started on the first call only.
        if (activity == null) activity = startMainActivity(false);
        return openView(activity, destination, args, 1000);
    }

    /** The fragment on top, which must be of this class. */
    private Fragment current(Class<? extends Fragment> type) {
        Fragment fragment = NewerHost.current(activity);
        // The failure message is the fragment's string, so a failing test names the screen that
        // was actually on top.
        assertTrue(String.valueOf(fragment), type.isInstance(fragment));
        return fragment;
    }

    /** Taps as a user does, a second after the last tap (the screens drop quicker taps); the tap must be taken. */
    private static void click(View view) {
        ScreenTest.click(view, 1000, 1000, true);
    }

    /** The rows of the services list, laid out 4000 high. */
    private static List<View> rows(View screen) {
        return ScreenTest.rows(screen, R.id.recyclerViewServices, 4000);
    }

    private static List<String> serviceNames(View screen) {
        // The names are collected in row order, so a comparison also checks the sort.
        List<String> names = new ArrayList<>();
        for (View row : rows(screen)) names.add(text(row, R.id.textViewServiceName));
        return names;
    }
}
