/*
 * Drives MainActivity under Robolectric to test sign-in and database features. Each request is
 * written into an activity-scoped view model, and the main looper is drained so the activity's
 * observers can act. Results are then read back from SharedUser's MasterModel, Firestore
 * documents, Storage files, preferences and the views shown. Google sign-in works by relaying the
 * intent MainActivity started to GoogleSignInActivity and handing that activity's result back.
 * FirebaseAuth's signed-in user outlives each test, so every test ends by signing out. The helpers
 * read the activity field, so a test must start an activity before calling them.
 */
package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.shared.AuthModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedAuth;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** MainActivity as the host of the newer screens: the email and Google sign-in they ask for, the migrated database's listeners and the autosave on going to the background. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHostTest {

    /**
     * Reassigned by each test or by settings(). askFor, user and pickGoogleAccount read it, so
     * they use whichever activity was started last.
     */
    private MainActivity activity;

    @After
    public void signOut() {
        // FirebaseAuth.getInstance() returns one instance for the whole process. Without this
        // sign-out, the next test's activity would start already signed in.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Sets the credentials and one progress flag on the AuthModel held by the activity's
     * SharedAuth, and republishes it through setAuthModel. It then drains the main looper so the
     * activity's reaction finishes before returning. The returned model is the same object, so
     * callers read its finished flags from it.
     */
    private AuthModel askFor(String email, String password, boolean signUp) {
        SharedAuth sharedAuth = new ViewModelProvider(activity).get(SharedAuth.class);
        AuthModel authModel = sharedAuth.getAuthModel().getValue();
        authModel.setEmail(email);
        authModel.setPassword(password);
        // Only one of the two progress flags is raised, and that choice alone decides between
        // sign-up and sign-in.
        if (signUp) authModel.setEmailSignUpProgress(true);
        else authModel.setEmailSignInProgress(true);
        sharedAuth.setAuthModel(authModel);
        // Without draining, the finished flags and the published master would still hold their old
        // values when the caller asserts.
        ShadowLooper.idleMainLooper();
        return authModel;
    }

    private UserModel user() {
        // A ViewModelProvider on the same activity returns the same SharedUser instance the
        // activity publishes to, so this reads its latest UserModel.
        return new ViewModelProvider(activity).get(SharedUser.class).getUserModel().getValue();
    }

    /** Starts MainActivity (its first-start dialogs closed, no rate request) and opens the settings screen. */
    private View settings() {
        // Committed before the activity is built so that its start code already sees the value.
        ScreenTest.prefs("shared_preferences_master").edit().putLong("sp_master_show_rate_app", Long.MAX_VALUE).commit();
        activity = ScreenTest.startMainActivity(true);
        return ScreenTest.openView(activity, "settingsFragment", "", 500);
    }

    /** Picks Google in the settings screen's sign-in picker, continues with this promocode and taps this button of the account picker. */
    private void googleFromSettings(View settings, String promocode, String button) {
        ScreenTest.click(settings.findViewById(R.id.textViewAccountName));
        ScreenTest.click(ScreenTest.inDialog(R.id.linearLayoutCompatGoogleAuth));
        ScreenTest.type(ScreenTest.topDialog().getWindow().getDecorView(), R.id.appCompatEditTextPromocode, promocode);
        ScreenTest.click(ScreenTest.inDialog(R.id.appCompatButtonContinue));
        pickGoogleAccount(button);
    }

    /** Relays the started sign-in intent to the account picker (Google Sign-In stand-in), taps this button there and returns its result. */
    private void pickGoogleAccount(String button) {
        // Takes, and so consumes, the next intent the activity started for a result. A second call
        // would return the intent after it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() creates, starts and resumes the picker with the relayed intent, so its buttons
        // exist before the search below.
        GoogleSignInActivity picker = Robolectric.buildActivity(GoogleSignInActivity.class, started).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The button text is either an account name or Cancel. found.get(0) throws if no view
        // carries that text.
        picker.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        ScreenTest.click(found.get(0));
        // Delivers the picker's result code and intent to MainActivity as the result for the same
        // request. The idle after it lets the asynchronous sign-in that follows finish.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void addGoogleAccount(String name) {
        // Registers an account of type com.google with Robolectric's AccountManager so that the
        // picker can list it.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    @Test
    public void emailSignUpAndSignInPublishTheMasterAndAWrongPasswordIsRefused() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(user().getMasterModel().isAuth());

        AuthModel signUp = askFor("anna@example.com", "secret", true);
        assertTrue(signUp.isEmailSignUpFinished());
        MasterModel master = user().getMasterModel();
        assertTrue(master.isAuth());
        assertEquals("anna@example.com", master.getEmail());
        // getResult() reads the task at once, so this relies on the get() having already
        // completed. An unfinished Task throws IllegalStateException here.
        assertTrue(FirebaseFirestore.getInstance().collection("masters").document(master.getId()).get().getResult().exists());

        FirebaseAuth.getInstance().signOut();
        // A new activity has new view models, so its UserModel starts without the master published
        // before the sign-out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthModel wrong = askFor("anna@example.com", "wrong", false);
        assertTrue(wrong.isEmailSignInFinished());
        assertFalse(user().getMasterModel().isAuth());
        assertEquals(activity.getString(R.string.toast_auth_firebase_sign_in_error), ShadowToast.getTextOfLatestToast());

        askFor("anna@example.com", "secret", false);
        // The same id shows that the sign-in found the document made by the sign-up instead of
        // creating a second one.
        assertEquals(master.getId(), user().getMasterModel().getId());
    }

    @Test
    public void migratedListenersPublishTheWrittenClients() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        askFor("olga@example.com", "secret", true);
        // Called after the sign-up because the listeners need the master id. Until the first
        // snapshot arrives, the clients model reports loading.
        activity.startMigratedListeners();
        assertTrue(user().getClientsModel().isLoading());

        ClientMigrated client = new ClientMigrated();
        client.setA(1);
        client.setD("Olga");
        ClientsMigrated clients = new ClientsMigrated(1, 0, 0, user().getMasterModel().getId(), "clients", new ArrayList<>(List.of(client)), new ArrayList<>(), new ArrayList<>());
        // Written to masters/{id}/database/clients. The idle that follows delivers the snapshot to
        // the listener, which clears loading and publishes the client.
        FirebaseFirestore.getInstance().collection("masters").document(user().getMasterModel().getId())
                .collection("database").document("clients").set(clients);
        ShadowLooper.idleMainLooper();

        assertFalse(user().getClientsModel().isLoading());
        assertEquals("Olga", user().getClientsModel().getClientsMigrated().getClients().get(0).getD());
    }

    @Test
    public void aRestartShowsTheLastSaveAndTheAutosaveState() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        askFor("vera@example.com", "secret", true);
        Date dumped = new Date(1710504000000L);
        // Sets the dumped and dbToken fields directly on the master document, so the next start
        // has a last save to show.
        FirebaseFirestore.getInstance().collection("masters").document(user().getMasterModel().getId()).update("dumped", dumped, "dbToken", "token");
        ScreenTest.prefs("shared_preferences_master").edit().putBoolean("sp_master_db_autosave", true).commit();

        // Both the updated document and the autosave preference are read by this new activity when
        // it starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = ScreenTest.openView(activity, "autosaveFragment", "");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.autosave_state_on), ScreenTest.text(screen, R.id.textViewAutosaveState));
        // The pattern, including its two spaces and the default locale, must match how the screen
        // formats the date, or the strings differ.
        assertEquals(new SimpleDateFormat("dd MMM yyyy  HH:mm", Locale.getDefault()).format(dumped), ScreenTest.text(screen, R.id.textViewLastAutosave));
    }

    @Test
    public void goingToTheBackgroundWithAutosaveOnPutsTheDatabaseToTheCloudCopy() throws IOException {
        // Set before the activity is built so that the autosave is already on when it goes to the
        // background.
        ScreenTest.prefs("shared_preferences_master").edit().putBoolean("sp_master_db_autosave", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        askFor("nina@example.com", "secret", true);
        String masterId = user().getMasterModel().getId();
        // A known row gives the uploaded copy content that can be checked.
        ScreenTest.exec("INSERT INTO note (timestamp, comment) VALUES (1710504000, 'Autosaved')");
        // Pausing and stopping sends the activity to the background, which is what triggers the
        // upload. The idle lets the upload complete.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();

        File cloudCopy = new File(activity.getCacheDir(), "cloud.db");
        // Downloads the object at db-android/<masterId> into the cache directory, and the
        // assertions below read that file.
        ScreenTest.done(FirebaseStorage.getInstance().getReference().child("db-android/" + masterId).getFile(cloudCopy));
        // Opened read-only, and try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(cloudCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT comment FROM note", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Autosaved", cursor.getString(0));
        }
        String dbToken = ScreenTest.prefs("shared_preferences_master").getString("sp_master_db_token", "");
        // The token kept in preferences must equal the master document's dbToken, which ties this
        // device to the uploaded copy.
        assertEquals(dbToken, ScreenTest.done(FirebaseFirestore.getInstance().collection("masters").document(masterId).get()).getString("dbToken"));
        controller.restart().resume();
        View screen = ScreenTest.openView(activity, "autosaveFragment", "");
        ShadowLooper.idleMainLooper();
        // The screen's last save must match sp_master_last_dump. If that key were missing, its
        // default of 0 would format as the epoch and the match would fail.
        assertEquals(new SimpleDateFormat("dd MMM yyyy  HH:mm", Locale.getDefault()).format(new Date(ScreenTest.prefs("shared_preferences_master").getLong("sp_master_last_dump", 0))),
                ScreenTest.text(screen, R.id.textViewLastAutosave));

        // With autosave turned off, the next trip to the background must upload nothing. The new
        // row is therefore absent and the two downloads are byte for byte equal.
        ScreenTest.click(screen.findViewById(R.id.appCompatButtonTurnOff));
        ScreenTest.exec("INSERT INTO note (timestamp, comment) VALUES (1710507600, 'Not saved')");
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        File laterCopy = new File(activity.getCacheDir(), "later.db");
        ScreenTest.done(FirebaseStorage.getInstance().getReference().child("db-android/" + masterId).getFile(laterCopy));
        assertArrayEquals(Files.readAllBytes(cloudCopy.toPath()), Files.readAllBytes(laterCopy.toPath()));
    }

    @Test
    public void googleSignInFromTheSettingsPickerMakesAMasterWithThePromocodeAndReachesItAgain() {
        addGoogleAccount("gala@gmail.com");
        View screen = settings();
        googleFromSettings(screen, "GIFT", "gala@gmail.com");
        ScreenTest.click(screen.findViewById(R.id.relativeLayoutAccount));
        // NewerHost.current returns a Fragment, whose view is the account screen opened by the
        // click.
        View account = NewerHost.current(activity).requireView();
        assertEquals("gala@gmail.com", ScreenTest.text(account, R.id.textViewAccountEmail));
        String id = user().getMasterModel().getId();
        // Read synchronously with getResult(), like the sign-up check, and mapped to
        // FirestoreMaster to read the promocode.
        assertEquals("GIFT", FirebaseFirestore.getInstance().collection("masters").document(id).get().getResult().toObject(FirestoreMaster.class).getPromocode());

        ScreenTest.click(account.findViewById(R.id.relativeLayoutSignOut));
        ScreenTest.click(ScreenTest.inDialog(R.id.appCompatButtonYes));
        screen = settings();
        assertFalse(user().getMasterModel().isAuth());
        googleFromSettings(screen, "", "gala@gmail.com");
        assertEquals(id, user().getMasterModel().getId());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void linkingAGoogleAccountShowsItsEmailAndAGoogleSignInReachesThePhoneMaster() {
        String phone = "+15550100729";
        DocumentReference doc = FirebaseFirestore.getInstance().collection("masters").document();
        // nameUUIDFromBytes always gives the same UUID for the same phone bytes, so the fixture's
        // second value can be reproduced.
        doc.set(ScreenTest.fixture(doc.getId(), UUID.nameUUIDFromBytes(phone.getBytes()).toString(), "Zoya", phone, ""));
        addGoogleAccount("zoya@gmail.com");
        View screen = settings();
        ScreenTest.click(screen.findViewById(R.id.textViewAccountName));
        // Signs in by phone first, so the Google account below is linked to that phone master and
        // does not create a new one.
        ScreenTest.click(ScreenTest.inDialog(R.id.linearLayoutCompatPhoneAuth));
        View dialog = NewerHost.current(activity).requireView();
        ScreenTest.type(dialog, R.id.appCompatEditTextPhoneNumber, phone);
        ScreenTest.click(dialog.findViewById(R.id.appCompatButtonGetCode));
        ScreenTest.type(dialog, R.id.appCompatEditTextCode, "123456");
        ScreenTest.click(dialog.findViewById(R.id.appCompatButtonVerifyCode));

        View account = ScreenTest.openView(activity, "accountFragment", "", 500);
        ScreenTest.click(account.findViewById(R.id.appCompatButtonSignInGoogle));
        pickGoogleAccount("zoya@gmail.com");
        assertEquals("zoya@gmail.com", ScreenTest.text(account, R.id.textViewAccountEmail));
        // Once an account is linked, the row that offers Google sign-in is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.linearLayoutCompatGoogleAccount).getVisibility());

        FirebaseAuth.getInstance().signOut();
        googleFromSettings(settings(), "", "zoya@gmail.com");
        // After the sign-out, a plain Google sign-in resolves to the phone master's document id.
        assertEquals(doc.getId(), user().getMasterModel().getId());
    }

    @Test
    public void withNoGoogleAccountTheSignInShowsTheErrorAndEnds() {
        View screen = settings();
        // No Google account was added, so Cancel is the button tapped, and the failed result must
        // produce the error toast, a hidden progress bar and no signed-in master.
        googleFromSettings(screen, "", "Cancel");
        assertEquals(activity.getString(R.string.toast_auth_firebase_sign_in_error), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        assertFalse(user().getMasterModel().isAuth());
    }
}
