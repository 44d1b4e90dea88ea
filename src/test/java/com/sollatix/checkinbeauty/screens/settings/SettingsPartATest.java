/*
 * Robolectric tests of the newer settings header's email and phone sign-in, and of the account,
 * database, autosave, subscription and photo screens. Each test seeds a master with master() or a
 * phone fixture, calls start() to launch MainActivity, reaches screens with open(), and drives
 * them with tap(). The tests then compare what the screens wrote in three places: the stored
 * Firestore document through masterDoc, the MasterModel the activity holds in its SharedUser view
 * model through master(), and shared preferences. Toast checks go through tapExpecting, which
 * resets toasts first so that only the toast from that tap is read.
 */
package com.sollatix.checkinbeauty.screens.settings;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.fixture;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.inDialog;
import static com.sollatix.checkinbeauty.ScreenTest.offlinePicasso;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.prefs;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static com.sollatix.checkinbeauty.ScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreQiwi;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteDatabase;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The newer settings screen and its account, database and subscription screens, opened through
 * NewerHost over MainActivity with the Auth, Firestore, Storage and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPartATest {
    /** 15 March 2024, 12:00 UTC, in seconds as the app stores timestamps. */
    private static final long MARCH_15 = 1710504000L;
    /**
     * The application context, used to read the expected strings and to reach the database and
     * cache files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Set by start(), and open uses it without any check, so every test calls start before its
     * first open.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test begins with an empty local database, so each one inserts only the rows it
        // asserts on.
        NewerHost.resetLocalDatabase();
        // Tests begin signed out; master() creates a user, and creating it also signs it in.
        FirebaseAuth.getInstance().signOut();
        // The rate request was put off already (the first test answers it).
        prefs("shared_preferences_master").edit().putLong("sp_master_show_rate_app", Long.MAX_VALUE).commit();
        // Picasso loads nothing from the network here.
        offlinePicasso();
    }

    @Test
    public void headerEmailSignUpChecksSignInWithPasswordResetAndRows() {
        // nanoTime makes the address unique across runs that share Auth state.
        String email = "ira" + System.nanoTime() + "@example.com";
        master(email, "Ira", "", false);
        // master() leaves the new user signed in, so it is signed out here to test the signed-out
        // header.
        FirebaseAuth.getInstance().signOut();
        // The put-off from setUp is removed, so this test does see the rate request.
        prefs("shared_preferences_master").edit().remove("sp_master_show_rate_app").commit();
        start();
        View screen = open("settingsFragment");
        // The rate request appears on top of settings, and Later is tapped in it.
        tap(inDialog(R.id.appCompatButtonLater));
        // Later puts the request off by more than 863,000,000 ms from now, just under ten days
        // (864,000,000 ms), which leaves slack for the time between the tap and this check.
        assertTrue(prefs("shared_preferences_master").getLong("sp_master_show_rate_app", 0) > System.currentTimeMillis() + 863_000_000L);
        // Signed out, the header asks the user to authenticate and shows no active subscription.
        assertEquals(context.getString(R.string.auth_please), text(screen, R.id.textViewAccountName));
        assertEquals(context.getString(R.string.subscription_not_active), text(screen, R.id.textViewSubscriptionType));

        tap(screen.findViewById(R.id.textViewAccountName));
        Dialog authType = topDialog();
        tap(authType.findViewById(R.id.linearLayoutCompatEmailSignUp));
        // The sign-up dialog opens on top of the auth-type dialog; its decor view is searched for
        // the fields.
        View signUp = topDialog().getWindow().getDecorView();
        type(signUp, R.id.appCompatEditTextEmail, "ira@mail");
        // An incomplete address is refused with the email error toast.
        tapExpecting(signUp.findViewById(R.id.appCompatButtonContinue), R.string.toast_error_input_email);
        type(signUp, R.id.appCompatEditTextEmail, email);
        type(signUp, R.id.appCompatEditTextPassword, "12345");
        // A five-character password is refused; the six-character "secret" passes on to the
        // confirmation check.
        tapExpecting(signUp.findViewById(R.id.appCompatButtonContinue), R.string.toast_error_input_password);
        type(signUp, R.id.appCompatEditTextPassword, "secret");
        type(signUp, R.id.appCompatEditTextPasswordConfirm, "secreT");
        // The confirmation differs from the password only in case and is refused, so the
        // comparison is case-sensitive.
        tapExpecting(signUp.findViewById(R.id.appCompatButtonContinue), R.string.toast_error_input_password_confirm);
        topDialog().dismiss();
        // Dismissing sign-up leaves the user signed out and the auth-type dialog still open, and
        // that dialog is reused next.
        assertFalse(master().isAuth());

        tap(authType.findViewById(R.id.linearLayoutCompatEmailSignIn));
        View signIn = topDialog().getWindow().getDecorView();
        type(signIn, R.id.appCompatEditTextEmail, email);
        // Remind password with a typed address reports that the email was sent.
        tapExpecting(signIn.findViewById(R.id.textViewRemindPassword), R.string.toast_email_sent);
        type(signIn, R.id.appCompatEditTextEmail, email);
        type(signIn, R.id.appCompatEditTextPassword, "secret");
        tap(signIn.findViewById(R.id.appCompatButtonContinue));
        // Continue signs the user in, closes the auth-type dialog, and the header switches to the
        // master's name.
        assertTrue(master().isAuth());
        assertFalse(authType.isShowing());
        assertEquals("Ira", text(screen, R.id.textViewAccountName));

        NavController nav = NewerHost.host(activity).getNavController();
        int[][] rows = {{R.id.relativeLayoutAccount, R.id.accountFragment},
                {R.id.relativeLayoutSubscriptions, R.id.subscriptionsFragment}, {R.id.relativeLayoutDatabase, R.id.databaseFragment}};
        for (int[] row : rows) {
            // NewerHost.current is used on each pass because popping back makes settings the
            // fragment on top again.
            tap(NewerHost.current(activity).getView().findViewById(row[0]));
            assertEquals(row[1], nav.getCurrentDestination().getId());
            // Popping back and idling returns to settings before the next row is tapped.
            nav.popBackStack();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void phoneSignInRefusesABadOrUnknownNumberAndAWrongCode() {
        // A fresh number is made each run: "+1555" followed by seven digits from nanoTime, so a
        // value ending in 1234567 gives +15551234567.
        String phone = String.format("+1555%07d", System.nanoTime() % 10_000_000);
        DocumentReference doc = db.collection("masters").document();
        // The authId is the name-based UUID of the number's UTF-8 bytes; the successful phone
        // sign-in below finds this master through it. The set is not awaited.
        doc.set(fixture(doc.getId(), UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString(), "Vera", phone, ""));
        start();
        View screen = open("settingsFragment");
        View dialog = phoneDialog(screen);
        type(dialog, R.id.appCompatEditTextPhoneNumber, "5550100200");
        // A number without the leading + is refused with the format error.
        tapExpecting(dialog.findViewById(R.id.appCompatButtonGetCode), R.string.toast_auth_phone_number_format_error);
        type(dialog, R.id.appCompatEditTextPhoneNumber, "+1999 000 0000");
        tapExpecting(dialog.findViewById(R.id.appCompatButtonGetCode), R.string.toast_auth_user_not_found);
        // A well-formed number with no master is refused with user-not-found, and the dialog
        // closes back to settings.
        assertTrue(NewerHost.current(activity) instanceof SettingsFragment);

        dialog = phoneDialog(screen);
        type(dialog, R.id.appCompatEditTextPhoneNumber, phone);
        tapExpecting(dialog.findViewById(R.id.appCompatButtonGetCode), R.string.toast_auth_code_sent);
        // After the code is sent, the code field becomes visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appCompatEditTextCode).getVisibility());
        type(dialog, R.id.appCompatEditTextCode, "000000");
        tapExpecting(dialog.findViewById(R.id.appCompatButtonVerifyCode), R.string.toast_auth_code_not_match);
        // The code "000000" is refused, and the user stays signed out.
        assertFalse(master().isAuth());
        // The wrong code leaves the dialog open, so it is popped before the next attempt.
        NewerHost.host(activity).getNavController().popBackStack();

        dialog = phoneDialog(screen);
        type(dialog, R.id.appCompatEditTextPhoneNumber, phone);
        tap(dialog.findViewById(R.id.appCompatButtonGetCode));
        type(dialog, R.id.appCompatEditTextCode, "123456");
        tap(dialog.findViewById(R.id.appCompatButtonVerifyCode));
        // The code "123456" is accepted, and it signs in the master seeded with this number.
        assertTrue(master().isAuth());
        // The stored master id is the seeded document's id.
        assertEquals(doc.getId(), prefs("shared_preferences_master").getString("sp_master_id", ""));
        // A successful sign-in closes the dialog back to settings, where the header shows the
        // master's name.
        assertTrue(NewerHost.current(activity) instanceof SettingsFragment);
        assertEquals("Vera", text(screen, R.id.textViewAccountName));
    }

    @Test
    public void accountChangesNameAndSpecialityAndSignsOut() {
        // The returned id is used to read the stored document back.
        String id = master("mila" + System.nanoTime() + "@example.com", "Mila", "", false);
        start();
        View screen = open("accountFragment");
        assertEquals("Mila", text(screen, R.id.textViewAccountName));
        // The Google account section is hidden for a master who signed up by email.
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutCompatGoogleAccount).getVisibility());

        tap(screen.findViewById(R.id.relativeLayoutChangeName));
        // The name dialog is a fragment, so its view comes from NewerHost.current.
        View dialog = NewerHost.current(activity).getView();
        // The surrounding spaces and the apostrophe test the cleanup.
        type(dialog, R.id.appCompatEditTextName, "  Mila O'Neil ");
        tap(dialog.findViewById(R.id.appCompatButtonChange));
        // The name is trimmed, its apostrophe removed, and the result written to the document, the
        // view model and the name preference alike.
        assertEquals("Mila ONeil", masterDoc(id).getName());
        assertEquals("Mila ONeil", master().getName());
        assertEquals("Mila ONeil", prefs("shared_preferences_master").getString("sp_master_name", ""));

        tap(screen.findViewById(R.id.relativeLayoutChangeSpeciality));
        dialog = NewerHost.current(activity).getView();
        type(dialog, R.id.appCompatEditTextSpeciality, " Nails ");
        tap(dialog.findViewById(R.id.appCompatButtonChange));
        // The speciality is trimmed the same way.
        assertEquals("Nails", masterDoc(id).getSpeciality());
        // Change closes the dialog back to the account screen.
        assertTrue(NewerHost.current(activity) instanceof com.sollatix.checkinbeauty.screens.settings.account.AccountFragment);

        tap(screen.findViewById(R.id.relativeLayoutSignOut));
        tap(inDialog(R.id.appCompatButtonYes));
        // Yes signs the user out of Auth and clears the model's sign-in state and id.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(master().isAuth());
        assertEquals("", master().getId());
        // The reminders time in the master preferences is reset to 600 on sign out, just as on
        // account deletion.
        assertEquals(600, prefs("shared_preferences_master").getInt("sp_master_reminders_time", 0));
        // Signing out restarts the app.
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openAccountShowsTheNewName() {
        master("mira" + System.nanoTime() + "@example.com", "Mira", "", false);
        start();
        View screen = open("accountFragment");
        tap(screen.findViewById(R.id.relativeLayoutChangeName));
        type(NewerHost.current(activity).getView(), R.id.appCompatEditTextName, "Mira Lee");
        tap(NewerHost.current(activity).getView().findViewById(R.id.appCompatButtonChange));
        // After Change the same account view is on top again, and it already shows the new name.
        assertEquals(screen, NewerHost.current(activity).getView());
        assertEquals("Mira Lee", text(screen, R.id.textViewAccountName));
    }

    @Test
    public void premiumMasterMovesTheDatabaseToTheCloudAndBackOnANewDevice() throws Exception {
        // premium = true puts this master inside a premium trial, which the cloud transfer
        // requires.
        String id = master("olga" + System.nanoTime() + "@example.com", "Olga", "", true);
        exec("INSERT INTO client (name, phone_number) VALUES ('Rita', '+100')");
        // One client and one note, with the note's income set to 1000 and its timestamp at
        // MARCH_15.
        exec("INSERT INTO note (timestamp, date, time, client_id, income) VALUES (" + MARCH_15 + ", '2024-03-15', '12:00', 1, 1000)");
        start();
        View screen = open("databaseFragment");
        // A master whose database is still local is shown only the transfer to the cloud.
        assertEquals(View.GONE, screen.findViewById(R.id.relativeLayoutTransferToDevice).getVisibility());
        tap(screen.findViewById(R.id.relativeLayoutTransferToCloud));
        tap(inDialog(R.id.appCompatButtonTransferToCloud));

        // The reload dialog reports that the migration succeeded.
        assertEquals(context.getString(R.string.database_migrated_to_cloud_successful), text(topDialog().getWindow().getDecorView(), R.id.textViewReloadRequired));
        CollectionReference database = db.collection("masters").document(id).collection("database");
        // Migration sets dbMigrated on the master document.
        assertTrue(masterDoc(id).isDbMigrated());
        // The first client's D in the clients document is the client's name.
        assertEquals("Rita", database.document("clients").get().getResult().toObject(ClientsMigrated.class).getClients().get(0).getD());
        // The notes go under notes/notes, one document for each month, keyed month-year, here
        // 03-2024.
        MonthNotesMigrated march = database.document("notes").collection("notes").document("03-2024").get().getResult().toObject(MonthNotesMigrated.class);
        assertEquals(1000, march.getNotes().get(0).getL());
        // A database file was also uploaded to db-android/ followed by the id.
        assertTrue(FirebaseStorage.getInstance().getReference().child("db-android/" + id).getDownloadUrl().isSuccessful());
        tap(inDialog(R.id.appCompatButtonOk));
        // OK in the reload dialog restarts the app.
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new phone: an empty local database, the same account.
        context.deleteDatabase("check_in_beauty.db");
        // The helper is reset after the file is deleted, so it opens a new empty database, while
        // the Auth user stays signed in.
        NewerHost.resetLocalDatabase();
        start();
        screen = open("databaseFragment");
        // Once migrated, only the transfer back to the device is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.relativeLayoutTransferToCloud).getVisibility());
        tap(screen.findViewById(R.id.relativeLayoutTransferToDevice));
        tap(inDialog(R.id.appCompatButtonTransferToDevice));
        // The transfer back restores both the client row and the note's income in the local
        // tables.
        assertEquals(List.of("Rita|+100"), query("SELECT name, phone_number FROM client"));
        assertEquals(List.of("1000"), query("SELECT income FROM note"));
        // The transfer back clears dbMigrated and deletes the cloud clients document.
        assertFalse(masterDoc(id).isDbMigrated());
        assertFalse(database.document("clients").get().getResult().exists());
    }

    @Test
    public void freeMasterIsSentToPlansAutosaveTogglesAndTransfersGoThroughStorageAndFirestore() {
        String id = master("nina" + System.nanoTime() + "@example.com", "Nina", "", false);
        exec("INSERT INTO client (name) VALUES ('Rita')");
        start();
        View screen = open("databaseFragment");
        // A free master sees the database warning.
        assertEquals(context.getString(R.string.fragment_database_warning_title), text(screen, R.id.textViewDatabaseWarningTitle));
        tap(screen.findViewById(R.id.relativeLayoutTransferToCloud));
        // A free master who taps the cloud transfer is sent to the subscriptions screen instead.
        assertEquals(R.id.subscriptionsFragment, NewerHost.host(activity).getNavController().getCurrentDestination().getId());

        screen = open("autosaveFragment");
        assertEquals(context.getString(R.string.autosave_state_off), text(screen, R.id.textViewAutosaveState));
        tap(screen.findViewById(R.id.appCompatButtonTurnOn));
        // Turning autosave on updates both the view model and the preference.
        assertTrue(master().isDbAutosave());
        assertTrue(prefs("shared_preferences_master").getBoolean("sp_master_db_autosave", false));
        tap(screen.findViewById(R.id.appCompatButtonTurnOff));
        // The default here is true, so false proves Turn off wrote the preference.
        assertFalse(prefs("shared_preferences_master").getBoolean("sp_master_db_autosave", true));

        screen = open("transferToAndroidViaStorageFragment");
        // Download before any upload finds no file in storage.
        tapExpecting(screen.findViewById(R.id.appCompatButtonDownload), R.string.toast_error_no_database_file_on_storage);
        tap(screen.findViewById(R.id.appCompatButtonSave));
        // Save uploads the database file to db-android/ followed by the id.
        assertTrue(FirebaseStorage.getInstance().getReference().child("db-android/" + id).getDownloadUrl().isSuccessful());
        // Save also records the upload's token in both the master document and the preferences.
        assertEquals(masterDoc(id).getDbToken(), prefs("shared_preferences_master").getString("sp_master_db_token", "-"));
        // Save sets the master's dumped value above zero.
        assertTrue(master().getDumped() > 0);

        screen = open("transferToiOSFragment");
        // The iOS transfer reports the upload.
        tapExpecting(screen.findViewById(R.id.appCompatButtonSave), R.string.toast_database_uploaded);
        // The iOS transfer writes a copy of the database under sqlite, keyed by the master id.
        FirestoreSQLiteDatabase copy = db.collection("masters").document(id).collection("sqlite").document(id)
                .get().getResult().toObject(FirestoreSQLiteDatabase.class);
        assertEquals("Rita", copy.getClient().get(0).getName());
    }

    @Test
    public void openAutosaveShowsItTurnedOnThenOff() {
        master("inna" + System.nanoTime() + "@example.com", "Inna", "", false);
        start();
        View screen = open("autosaveFragment");
        tap(screen.findViewById(R.id.appCompatButtonTurnOn));
        assertEquals(context.getString(R.string.autosave_state_on), text(screen, R.id.textViewAutosaveState));
        // Each state hides the button that would set it again.
        assertEquals(View.GONE, screen.findViewById(R.id.appCompatButtonTurnOn).getVisibility());
        tap(screen.findViewById(R.id.appCompatButtonTurnOff));
        assertEquals(context.getString(R.string.autosave_state_off), text(screen, R.id.textViewAutosaveState));
        assertEquals(View.GONE, screen.findViewById(R.id.appCompatButtonTurnOff).getVisibility());
    }

    @Test
    public void offersComeFromTheStoreUnpaidTheTrialIsGrantedOnceAndQiwiShowsItsOffers() {
        String id = master("tanya" + System.nanoTime() + "@example.com", "Tanya", "", false);
        FirestoreQiwi qiwi = new FirestoreQiwi();
        qiwi.setAvailable(true);
        qiwi.setLink("https://pay.example/qiwi");
        qiwi.setBasicOffer6(1500);
        // The FirestoreQiwi document supplies the payment link and the six-month basic price shown
        // later. The set is not awaited.
        db.collection("utils").document("qiwi").set(qiwi);
        start();
        View screen = open("subscriptionsFragment");
        tap(screen.findViewById(R.id.appCompatButtonSubscribeBasic));
        View offers = topDialog().getWindow().getDecorView();
        assertEquals(context.getString(R.string.subscription_type_basic), text(offers, R.id.textViewSubscriptionName));
        // Offer 1 shows a price of 0.00 per month.
        assertEquals("0.00 " + context.getString(R.string.per_month), text(offers, R.id.appCompatButtonOffer1));
        tap(offers.findViewById(R.id.appCompatButtonOffer2));
        // Offer 2 stores a duration of 15,724,800,000 ms, which is 182 days of 86,400,000 ms.
        assertEquals(15724800000L, prefs("shared_preferences_selected_subscription").getLong("sp_selected_subscription_duration", 0));
        // Picking an offer does not activate a subscription.
        assertFalse(master().isSubsActive());

        tap(screen.findViewById(R.id.appCompatButtonTrialPremium));
        tap(inDialog(R.id.appCompatButtonYes));
        FirestoreMaster stored = masterDoc(id);
        // Yes stores trialPremium and subsType 2.
        assertTrue(stored.isTrialPremium());
        assertEquals(2, stored.getSubsType());
        // The trial expires 864,000,000 ms (ten days) after now, within a minute of tolerance.
        assertTrue(Math.abs(stored.getExpired().getTime() - System.currentTimeMillis() - 864_000_000L) < 60_000L);
        // The view model sees the subscription as active right away.
        assertTrue(master().isSubsActive());
        screen = open("subscriptionsFragment");
        // Once used, the premium trial is hidden while the basic trial is still offered.
        assertEquals(View.GONE, screen.findViewById(R.id.appCompatButtonTrialPremium).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appCompatButtonTrialBasic).getVisibility());

        tap(screen.findViewById(R.id.appCompatButtonSubscribeBasic));
        tap(inDialog(R.id.appCompatButtonPaymentsRF));
        tap(NewerHost.current(activity).getView().findViewById(R.id.relativeLayoutPaymentQiwi));
        screen = NewerHost.current(activity).getView();
        // The price comes from basicOffer6 in the FirestoreQiwi document, followed by the rouble
        // and six-month labels.
        assertEquals("1500 " + context.getString(R.string.rub) + " " + context.getString(R.string.per_6_month),
                text(screen, R.id.textViewOfferBasic6));
        tap(screen.findViewById(R.id.appCompatButtonPay));
        // Pay opens the document's link.
        assertEquals(Uri.parse("https://pay.example/qiwi"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void masterPhotoIsCroppedUploadedAndDeletedInItsDialog() throws Exception {
        String id = master("lena" + System.nanoTime() + "@example.com", "Lena", "", false);
        start();
        View screen = open("settingsFragment");
        tap(screen.findViewById(R.id.imageFilterViewPhoto));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without a photo, tapping it starts a GET_CONTENT picker for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(context.getCacheDir(), "lena.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 400 by 300 JPEG at quality 90, so the cropper has an image to decode.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
        // The picked image goes to UCropActivity, started for a result.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        Button cropButton = findButton(cropper.getWindow().getDecorView(), "Crop");
        // The cropper loads the image asynchronously, so the test waits for the Crop button to be
        // enabled, polling up to 100 times at 20 ms, about two seconds.
        for (int i = 0; i < 100 && !cropButton.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        tap(cropButton);
        // The cropper's own result code and intent are handed back to the main activity, as the
        // platform would.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();

        FirestoreMaster stored = masterDoc(id);
        // Cropping uploads the photo, which leaves the document with a non-empty thumbnail token.
        assertFalse(stored.getThumbnailToken().isEmpty());
        // The document's photo token matches the preference.
        assertEquals(stored.getPhotoToken(), prefs("shared_preferences_master").getString("sp_master_photo_token", ""));
        // The photo was uploaded to master-photo/ followed by the id.
        assertTrue(FirebaseStorage.getInstance().getReference().child("master-photo/" + id).getDownloadUrl().isSuccessful());

        tap(screen.findViewById(R.id.imageFilterViewPhoto));
        // With a photo present, tapping it opens the edit dialog instead of the picker.
        assertTrue(NewerHost.current(activity) instanceof EditMasterPhotoDialogFragment);
        tap(NewerHost.current(activity).getView().findViewById(R.id.imageFilterViewDeleteMasterPhoto));
        tap(inDialog(R.id.appCompatButtonYes));
        // Deleting clears the document's thumbnail token and the model's photo token.
        assertEquals("", masterDoc(id).getThumbnailToken());
        assertEquals("", master().getPhotoToken());
        // Deleting also removes the file at master-thumbnail/ followed by the id.
        assertFalse(FirebaseStorage.getInstance().getReference().child("master-thumbnail/" + id).getDownloadUrl().isSuccessful());
        // The dialog closes back to settings after the delete.
        assertTrue(NewerHost.current(activity) instanceof SettingsFragment);
    }

    @Test
    public void leavingPaymentsRightAfterTappingQiwiStaysOnTheSubscriptions() {
        master("zoya" + System.nanoTime() + "@example.com", "Zoya", "", false);
        start();
        NavController nav = NewerHost.open(activity, "subscriptionsFragment", "");
        nav.navigate(R.id.paymentRFFragment);
        ShadowLooper.idleMainLooper();
        // click is called directly with 0 in place of the 300 that tap uses, and the back pop
        // follows at once, before any wait.
        click(NewerHost.current(activity).requireView().findViewById(R.id.relativeLayoutPaymentQiwi), 1100, 0, true);
        nav.popBackStack();
        idle(500);
        // After idle(500) the current destination is still subscriptions, so the payment tap must
        // not navigate anywhere once its screen has been left.
        assertEquals(R.id.subscriptionsFragment, nav.getCurrentDestination().getId());
    }

    @Test
    public void aWrongCodeShowsTheGetCodeButtonAgain() {
        String phone = String.format("+1555%07d", System.nanoTime() % 10_000_000);
        DocumentReference doc = db.collection("masters").document();
        doc.set(fixture(doc.getId(), UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString(), "Vera", phone, ""));
        start();
        View dialog = phoneDialog(open("settingsFragment"));
        type(dialog, R.id.appCompatEditTextPhoneNumber, phone);
        tap(dialog.findViewById(R.id.appCompatButtonGetCode));
        // While a code is pending, the get-code button is made invisible.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.appCompatButtonGetCode).getVisibility());
        type(dialog, R.id.appCompatEditTextCode, "000000");
        tapExpecting(dialog.findViewById(R.id.appCompatButtonVerifyCode), R.string.toast_auth_code_not_match);
        // A refused code makes the get-code button visible again so that a new code can be
        // requested.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appCompatButtonGetCode).getVisibility());
    }

    @Test
    public void phoneSignInOfANumberWhoseMasterHasAnotherAccountClosesWithUserNotFound() {
        String phone = String.format("+1555%07d", System.nanoTime() % 10_000_000);
        DocumentReference doc = db.collection("masters").document();
        // This authId differs from the UUID derived from the number, which the other phone tests
        // use.
        doc.set(fixture(doc.getId(), "email-account-uid", "Vera", phone, ""));
        start();
        View dialog = phoneDialog(open("settingsFragment"));
        type(dialog, R.id.appCompatEditTextPhoneNumber, phone);
        tap(dialog.findViewById(R.id.appCompatButtonGetCode));
        type(dialog, R.id.appCompatEditTextCode, "123456");
        // The code itself is accepted, but the master does not match, so the flow ends with
        // user-not-found, returns to settings and stays signed out.
        tapExpecting(dialog.findViewById(R.id.appCompatButtonVerifyCode), R.string.toast_auth_user_not_found);
        assertTrue(NewerHost.current(activity) instanceof SettingsFragment);
        assertFalse(master().isAuth());
    }

    private static Button findButton(View view, String label) {
        // contentEquals compares the label with the button's CharSequence text.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        // Depth-first over the children; the search returns null when no Button carries the label.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** A master who signed up earlier by email and is still signed in; premium: within a premium trial. */
    private String master(String email, String name, String number, boolean premium) {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret").getResult().getUser().getUid();
        DocumentReference doc = db.collection("masters").document();
        // The document stores the email and name, its auto id as the master id, and the created
        // user's uid as authId.
        FirestoreMaster master = fixture(doc.getId(), uid, name, number, email);
        if (premium) {
            master.setTrialPremium(true);
            master.setSubsType(2);
            // The trial expiry is set 432,000,000 ms (five days) ahead.
            master.setExpired(new Date(System.currentTimeMillis() + 432_000_000L));
        }
        doc.set(master);
        return doc.getId();
    }

    private FirestoreMaster masterDoc(String id) {
        return db.collection("masters").document(id).get().getResult().toObject(FirestoreMaster.class);
    }

    private MasterModel master() {
        // This reads the model from the activity's SharedUser view model, that is, what the app
        // loaded, not what is stored in Firestore.
        return new ViewModelProvider(activity).get(SharedUser.class).getUserModel().getValue().getMasterModel();
    }

    private void start() {
        activity = startMainActivity(false);
    }

    private View open(String destination) {
        return openView(activity, destination, "", 500);
    }

    /** Opens the phone sign-in dialog from the settings header, as a signed-out master does. */
    private View phoneDialog(View settings) {
        // Tapping the signed-out header opens the auth-type dialog.
        tap(settings.findViewById(R.id.textViewAccountName));
        tap(topDialog().findViewById(R.id.linearLayoutCompatPhoneAuth));
        // Phone auth opens as a fragment, unlike the email dialogs, so its view comes from
        // NewerHost.
        assertTrue(NewerHost.current(activity) instanceof AuthDialogFragment);
        return NewerHost.current(activity).getView();
    }

    /** Taps as a user does, after the screens' double-tap guards, and lets the posted work run; the tap must be taken. */
    private static void tap(View view) {
        click(view, 1100, 300, true);
    }

    private void tapExpecting(View view, int toast) {
        // Toasts are reset so the assertion reads the toast from this tap, not an earlier one.
        ShadowToast.reset();
        tap(view);
        // If the tap shows no toast, the latest toast text is null and the assertion fails.
        assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
