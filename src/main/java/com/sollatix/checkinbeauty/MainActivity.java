/*
 * Runs the main check-in screen and acts as the host of shared state for newer screens. In
 * onCreate it applies the saved color theme and day/night mode, records first-start preferences,
 * queries Play Billing for an owned subscription and for the basic and premium products, and
 * publishes fresh ViewModel models. Auth requests that arrive through SharedAuth become Firebase
 * email sign-up, email sign-in or Google sign-in and linking, and each one ends in loadMaster.
 * loadMaster fills the one shared UserModel and, for a migrated database or a salon, starts
 * Firestore snapshot listeners that republish that model on every change. onResume runs the ad and
 * backup-dialog timers and wires the bottom menu, which, like the back button, first cancels a
 * transfer or waiting-list mode before it navigates; onStop uploads the local database when
 * autosave applies.
 */
package com.sollatix.checkinbeauty;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.Saloon;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.settings.ActivitySettings;
import com.sollatix.checkinbeauty.shared.AuthModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedAuth;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements PurchasesUpdatedListener so that isUserHasSubscription can pass this activity to the
 * BillingClient builder; the purchase callback itself does nothing.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    // Переменные для реализации подписки и рекламы
    BillingClient billingClient;
    /**
     * The FIRST_START file holds three keys: the FIRST_START flag, SHOW_ADS, and
     * FIRST_START_SYSTEM_TIME, which is the millisecond timestamp that both onResume timers count
     * from.
     */
    SharedPreferences sharedPreferencesFirstStart;
    /**
     * Holds CLIENT_SECOND_ID, which is set to 1 on first start and when billing finds no purchased
     * subscription while a network is up, and to 3687 when it finds one.
     */
    SharedPreferences sharedPreferencesClient;
    /**
     * Holds only ADS_LIMIT_TIME, which onCreate writes back to 0 on every launch.
     */
    SharedPreferences sharedPreferencesAdsLimit;

    // переменные для диалога обратного создания резервной копии базы данных
    SharedPreferences sharedPreferencesDialogBackUp;

    // Переменные для показа нуме по вайтлист
    SharedPreferences sharedPreferencesWaitingList;

    // Переменные для трансфера
    SharedPreferences sharedPreferencesTransferEvent;

    // Время ограничения показа рекламы
    public static final String ADS_LIMIT_TIME = "ads_limit_time";
    /**
     * Names the preferences file, while ADS_LIMIT_TIME above names the key inside it.
     */
    public static final String ADS_LIMIT = "ads_limit";

    // Первый запуск
    public static final String FIRST_START = "first_start";

    // Использование рекламы
    public static final String SHOW_ADS = "show_ads";

    // for In App Subscription
    public static final String CLIENT_PREFERENCES = "client_preferences";
    /**
     * Stored in the CLIENT_PREFERENCES file and not in the FIRST_START file.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";

    /**
     * Stored in the FIRST_START file; when it is absent, onResume reads a default of 1, so a
     * missing value counts as far in the past and both timers treat their delay as already over.
     */
    public static final String FIRST_START_SYSTEM_TIME = "first_start_system_time";

    // Для обратного бэкапа базы данных
    public static final String SP_DIALOG_BACKUP = "dialog_backup";
    /**
     * Time of the latest backup dialog; a repeat waits five days from this value.
     */
    public static final String SP_DIALOG_BACKUP_SYSTEM_TIME = "dialog_backup_system_time";
    /**
     * Counts backup dialogs shown. onResume reads a default of 10 when the key is absent, so
     * repeats stay off until the first dialog stores a count of 1.
     */
    public static final String SP_DIALOG_BACKUP_SHOW_COUNT = "dialog_backup_show_count";
    /**
     * Stays true until the first backup dialog, which can appear only once 24 hours have passed
     * since first start.
     */
    public static final String SP_DIALOG_BACKUP_FIRST_SHOW = "dialog_backup_first_show";

    // Ключи для выбора дня ночи
    public static final String SHARED_PREFERENCES_DAY_NIGHT_MODE = "shared_preferences_day_night_mode";
    /**
     * onCreate checks three stored values: "system", "night" and "day"; any other value falls back
     * to following the system.
     */
    public static final String SP_SELECTED_DAY_NIGHT_MODE = "sp_selected_day_night_mode";
    /**
     * Opened in onCreate and read only there.
     */
    SharedPreferences sharedPreferencesDayNightMode;

    // Ключи для выбора цвета
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Only "purple" and "tiffany" are checked; any other stored value gets the purple theme and
     * the purple resources everywhere in this class.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    SharedPreferences sharedPreferencesColor;

    /**
     * WAITING_LIST_SWITCH in this file is true while waiting-list mode is on; both the back button
     * and the bottom menu clear it, and a missing key reads as true in those checks.
     */
    public static final String WAITING_LIST_PREFERENCES = "waiting_list";
    public static final String WAITING_LIST_SWITCH = "waiting_list_switch";

    /**
     * TRANSFER_SWITCH in this file is true while transfer mode is on and is checked before the
     * waiting-list switch; a missing key also reads as true.
     */
    public static final String TRANSFER_EVENT = "transfer_event";
    public static final String TRANSFER_SWITCH = "transfer_switch";

    // Доп переменные
    public CheckInView checkInView;
    /**
     * Its selected item is reset to the check-in table on every onResume.
     */
    private BottomNavigationView bottomNavigationView;
    /**
     * Set by a back press that has nothing to cancel and cleared by a Handler 2000 ms later; a
     * second press inside that window leaves through the default back handling.
     */
    boolean doubleBackToExitPressedOnce = false; // для реализации навигации нажатием 2 раза

    // Хост новых экранов: подписки (basic, premium), модели и слушатели перенесённой базы
    public List<ProductDetails> products;
    /**
     * The ViewModel through which UserModel is published. Every Firestore callback changes
     * userModel in place and then passes the same instance back to it.
     */
    private SharedUser sharedUser;
    /**
     * Carries the AuthModel that screens use to ask for a sign-up, a sign-in or Google auth, and
     * through which this activity reports the result.
     */
    private SharedAuth sharedAuth;
    /**
     * A single mutable instance built in startNewerHost; loadMaster, the listeners and
     * autosaveDatabase all change its sub-models rather than replacing it.
     */
    private UserModel userModel;
    /**
     * Holds only the registrations made by startMigratedListeners. They are removed and cleared on
     * each restart, so calling it again does not stack duplicate listeners; the salon listeners
     * are not kept here.
     */
    private final List<ListenerRegistration> migratedListeners = new ArrayList<>();

    /**
     * Theme, night mode, preferences and the first-start setup all run before billing and the
     * newer-screen host start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Объявляем shared preferences colors
        sharedPreferencesColor = getSharedPreferences(SHARED_PREFERENCES_COLOR, MODE_PRIVATE);
        // Мне нужно, чтобы по дефолту цвет был фиолетовый

        String color = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");

        // setTheme is called before super.onCreate and setContentView so that the views inflated
        // from activity_main pick up the chosen theme's attributes.
        if (color.equals("purple")) {
            setTheme(R.style.AppTheme);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            setTheme(R.style.AppTheme_Tiffany);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Объявляем shared preferences day night mode
        sharedPreferencesDayNightMode = getSharedPreferences(SHARED_PREFERENCES_DAY_NIGHT_MODE, MODE_PRIVATE);

        // The stored string is read once here, but the later branches read it again from
        // preferences and get the same value.
        final String getDayNightMode = sharedPreferencesDayNightMode.getString(SP_SELECTED_DAY_NIGHT_MODE, "system");
        // Мне нужно, чтобы по дефолту был system
        if (getDayNightMode.equals("system")) {
            // setDefaultNightMode applies to the whole app and not just this activity.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (sharedPreferencesDayNightMode.getString(SP_SELECTED_DAY_NIGHT_MODE, "system").equals("night")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (sharedPreferencesDayNightMode.getString(SP_SELECTED_DAY_NIGHT_MODE, "system").equals("day")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            // Если что-то пошло не так, то по дефолту:
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        // Идентифицируем
        checkInView = findViewById(R.id.checkInView);

        // Its listener is attached in onResume and not here, so it is set again on every return to
        // this screen.
        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        // Объявляем Shared Preferences
        sharedPreferencesFirstStart = getSharedPreferences(FIRST_START, MODE_PRIVATE);
        sharedPreferencesClient = getSharedPreferences(CLIENT_PREFERENCES, MODE_PRIVATE);
        // Resetting to 0 on every launch means an ad limit from an earlier launch never carries
        // over.
        sharedPreferencesAdsLimit = getSharedPreferences(ADS_LIMIT, MODE_PRIVATE);
        // Обнуляю время ограничения при каждом запуске приложения
        sharedPreferencesAdsLimit.edit().putLong(ADS_LIMIT_TIME, 0).apply();

        // Объявелние shared preferences для бэкапа
        sharedPreferencesDialogBackUp = getSharedPreferences(SP_DIALOG_BACKUP, MODE_PRIVATE);

        // Первый запуск: показываем инструкцию
        if (sharedPreferencesFirstStart.getBoolean(FIRST_START, true)) {
            // Указываем, чтобы при первом запуске приложения рекламы всё-таки не показывалось
            sharedPreferencesFirstStart.edit().putBoolean(FIRST_START, false).apply();
            // Ads stay off after first start until onResume finds that ten hours have passed, or
            // until billing finds no subscription while a network is up.
            sharedPreferencesFirstStart.edit().putBoolean(SHOW_ADS, false).apply();
            // The client id starts at 1, the same value the billing check writes when it finds no
            // subscription.
            sharedPreferencesClient.edit().putInt(CLIENT_SECOND_ID, 1).apply();
            // This timestamp is the base for the ten-hour ad delay and the 24-hour first backup
            // dialog in onResume.
            sharedPreferencesFirstStart.edit().putLong(FIRST_START_SYSTEM_TIME, System.currentTimeMillis()).apply();

            FragmentManager fm = getSupportFragmentManager();
            InstructionDialog instructionDialog = new InstructionDialog();
            // Shown only on the launch that finds FIRST_START still true; the flag is written
            // false just above, so it will not appear again.
            instructionDialog.show(fm, "InstructionDialog");
        }

        // Проверяем наличие подписки
        isUserHasSubscription();

        // Runs after isUserHasSubscription has built billingClient, which selectProduct needs. The
        // product details arrive asynchronously, so products can still be null when a newer screen
        // first opens.
        startNewerHost();
    }

    /**
     * Hosts the newer screens: publishes the first models they observe, signs in a master who is
     * signed in already (with the listeners of a migrated database and of a salon) and answers
     * their Google sign-in (or link) and email sign-up and sign-in requests.
     */
    private void startNewerHost() {
        // Scoped to this activity, so fragments that ask this activity's provider get the same
        // SharedReload, SharedAuth, SharedUser and SharedSaloonMastersEntity instances.
        ViewModelProvider provider = new ViewModelProvider(this);
        provider.get(SharedReload.class).setReloadModel(new ReloadModel());
        sharedAuth = provider.get(SharedAuth.class);
        // A fresh AuthModel with no request flags set, so the observer below starts nothing on its
        // first delivery.
        sharedAuth.setAuthModel(new AuthModel());
        sharedUser = provider.get(SharedUser.class);
        // Every sub-model starts empty, with empty lists for notes and salon masters and null data
        // for the rest, so observers have a defined model before anyone signs in.
        userModel = new UserModel(new MasterModel(), new NotesModel(false, false, new ArrayList<>()),
                new ClientsModel(false, false, null), new ServicesModel(false, false, null),
                new PhotosModel(false, false, null), new FinanceModel(false, false, null),
                new SaloonModel(false, false, null), new SaloonMastersModel(false, false, new ArrayList<>()));
        sharedUser.setUserModel(userModel);
        // Publishes an entity model of five empty lists for the salon screens to fill.
        provider.get(SharedSaloonMastersEntity.class).setSaloonMastersEntityModel(new SaloonMastersEntityModel(new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        // Each delivery is checked for one pending request, in the order sign-up, sign-in, Google.
        // The email flags are cleared before their async call starts; the Google flag stays set
        // until finishAuth, which uses it to choose which finished flag to raise.
        sharedAuth.getAuthModel().observe(this, authModel -> {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (authModel.isEmailSignUpProgress()) {
                authModel.setEmailSignUpProgress(false);
                // A new auth user gets a new master document through createMaster with signUp
                // true, so its outcome is reported as a finished sign-up.
                auth.createUserWithEmailAndPassword(authModel.getEmail(), authModel.getPassword())
                        .addOnSuccessListener(result -> createMaster(result.getUser().getUid(), authModel.getEmail(), authModel, true))
                        .addOnFailureListener(e -> finishAuth(authModel, true, false));
            } else if (authModel.isEmailSignInProgress()) {
                authModel.setEmailSignInProgress(false);
                // A sign-in only reads an existing master: with newEmail null, a missing master
                // ends as a failed sign-in and is never created.
                auth.signInWithEmailAndPassword(authModel.getEmail(), authModel.getPassword())
                        .addOnSuccessListener(result -> loadMaster(result.getUser().getUid(), authModel, false, null))
                        .addOnFailureListener(e -> finishAuth(authModel, false, false));
            } else if (authModel.isGoogleAuthInProgress()) {
                // The ID token requested with the web client id is what the googleSignIn callback
                // turns into a Firebase credential.
                googleSignIn.launch(GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()).getSignInIntent());
            }
        });
        // A user still signed in from a previous session is loaded at once and silently: with a
        // null AuthModel, loadMaster never calls finishAuth, so no toast or finished flag results.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) loadMaster(user.getUid(), null, false, null);
    }

    /** Signs in (or, with changeFromPhoneNumber, links) the Google account that the sign-in activity returns. */
    private final ActivityResultLauncher<Intent> googleSignIn = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The value is the AuthModel whose Google flag started this launch in the observer above.
        AuthModel authModel = sharedAuth.getAuthModel().getValue();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A cancelled or failed account pick makes this task fail, which ends as a failed Google
        // auth and shows the error toast.
        GoogleSignIn.getSignedInAccountFromIntent(result.getData())
                .addOnSuccessListener(account -> {
                    // Only the ID token is passed, with null for the access token. After a link,
                    // the master's email is updated and loadMaster runs whether or not that update
                    // succeeded, because it uses a completion listener. The plain sign-in passes
                    // the account email, so a first Google sign-in creates its master.
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    // A master signed in by phone links the Google account to the same user and master.
                    if (authModel.isChangeFromPhoneNumber()) auth.getCurrentUser().linkWithCredential(credential)
                            .addOnSuccessListener(linked -> FirebaseFirestore.getInstance().collection("masters").document(userModel.getMasterModel().getId())
                                    .update("email", account.getEmail()).addOnCompleteListener(task -> loadMaster(linked.getUser().getUid(), authModel, false, null)))
                            .addOnFailureListener(e -> finishAuth(authModel, false, false));
                    else auth.signInWithCredential(credential)
                            .addOnSuccessListener(signedIn -> loadMaster(signedIn.getUser().getUid(), authModel, false, account.getEmail()))
                            .addOnFailureListener(e -> finishAuth(authModel, false, false));
                })
                .addOnFailureListener(e -> finishAuth(authModel, false, false));
    });

    /** Makes the master document of a new sign-up with this email and the request's promocode, then loads it. */
    private void createMaster(String authId, String email, AuthModel authModel, boolean signUp) {
        // document() with no path gives a new random id, which becomes both the document's key and
        // its id field; this id is not the auth uid.
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(authId);
        firestoreMaster.setEmail(email);
        // Name, number, speciality and both tokens start as empty strings and not null.
        firestoreMaster.setName("");
        firestoreMaster.setNumber("");
        firestoreMaster.setSpeciality("");
        firestoreMaster.setPhotoToken("");
        firestoreMaster.setThumbnailToken("");
        // The promocode is taken from the request, so it is empty or null for Google sign-ups
        // unless that screen set it.
        firestoreMaster.setPromocode(authModel.getPromocode());
        firestoreMaster.setAndroid(true);
        // loadMaster runs on completion even if the write failed. A master that was never stored
        // is then not found, and with newEmail null the request ends as failed instead of trying
        // to create the master again.
        master.set(firestoreMaster).addOnCompleteListener(task -> loadMaster(authId, authModel, signUp, null));
    }

    /**
     * Reads the master of this sign-in into SharedUser and starts its listeners when its database is
     * migrated; a Google sign-in with no master yet makes one with the account's email (newEmail).
     */
    private void loadMaster(String authId, @Nullable AuthModel authModel, boolean signUp, @Nullable String newEmail) {
        // Finds the master by its authId field, at most one document, because the document key is
        // the random id from createMaster and not the auth uid.
        FirebaseFirestore.getInstance().collection("masters").whereEqualTo("authId", authId).limit(1).get()
                .addOnCompleteListener(task -> {
                    // There are three outcomes. A successful empty query with a newEmail (a first
                    // Google sign-in) creates the master and comes back here with newEmail null. A
                    // failed query, or an empty one without newEmail, ends the request as failed.
                    // A found master fills the model.
                    if (!task.isSuccessful() || task.getResult().isEmpty()) {
                        if (task.isSuccessful() && newEmail != null) createMaster(authId, newEmail, authModel, signUp);
                        else if (authModel != null) finishAuth(authModel, signUp, false);
                        // With a null authModel, from the silent start-up load, a missing master
                        // shows nothing.
                        return;
                    }
                    // limit(1) means index 0 is the only document.
                    FirestoreMaster firestoreMaster = task.getResult().toObjects(FirestoreMaster.class).get(0);
                    // Copies into the existing MasterModel in place, so any holder of userModel
                    // sees the new values.
                    MasterModel masterModel = userModel.getMasterModel();
                    masterModel.setId(firestoreMaster.getId());
                    masterModel.setAuthId(firestoreMaster.getAuthId());
                    masterModel.setName(firestoreMaster.getName());
                    masterModel.setNumber(firestoreMaster.getNumber());
                    masterModel.setEmail(firestoreMaster.getEmail());
                    masterModel.setSpeciality(firestoreMaster.getSpeciality());
                    masterModel.setPromocode(firestoreMaster.getPromocode());
                    masterModel.setPhotoToken(firestoreMaster.getPhotoToken());
                    masterModel.setThumbnailToken(firestoreMaster.getThumbnailToken());
                    masterModel.setSubsType(firestoreMaster.getSubsType());
                    masterModel.setTrialBasic(firestoreMaster.isTrialBasic());
                    masterModel.setTrialPremium(firestoreMaster.isTrialPremium());
                    masterModel.setGoogle(firestoreMaster.isGoogle());
                    masterModel.setApple(firestoreMaster.isApple());
                    masterModel.setCrypto(firestoreMaster.isCrypto());
                    masterModel.setOnline(firestoreMaster.isOnline());
                    masterModel.setReminders(firestoreMaster.isReminders());
                    masterModel.setRemindersTime(firestoreMaster.getRemindersTime());
                    masterModel.setDbMigrated(firestoreMaster.isDbMigrated());
                    // dumped and dbToken are copied only together and only when a dump date
                    // exists; otherwise the values already in the model stay.
                    if (firestoreMaster.getDumped() != null) {
                        masterModel.setDumped(firestoreMaster.getDumped().getTime());
                        masterModel.setDbToken(firestoreMaster.getDbToken());
                    }
                    // Autosave is a per-device setting read from local preferences and not from
                    // Firestore; onStop checks it.
                    masterModel.setDbAutosave(getSharedPreferences("shared_preferences_master", MODE_PRIVATE).getBoolean("sp_master_db_autosave", false));
                    // A null salon id is stored as an empty string so that the isEmpty check below
                    // can decide whether to start salon listeners.
                    masterModel.setSaloonId(firestoreMaster.getSaloonId() == null ? "" : firestoreMaster.getSaloonId());
                    // Подписка активна только до даты окончания
                    if (firestoreMaster.getExpired() != null) {
                        // For example, an expiry one second in the past gives subsActive false and
                        // one a day ahead gives true; with no expiry date, both fields keep their
                        // earlier values.
                        masterModel.setExpired(firestoreMaster.getExpired().getTime());
                        masterModel.setSubsActive(firestoreMaster.getExpired().getTime() > System.currentTimeMillis());
                    }
                    // isAuth becoming true is what lets onStop autosave.
                    masterModel.setAuth(true);
                    // The master id is also saved locally under sp_master_id in the same
                    // preferences file that autosave reads.
                    getSharedPreferences("shared_preferences_master", MODE_PRIVATE).edit().putString("sp_master_id", firestoreMaster.getId()).apply();
                    sharedUser.setUserModel(userModel);
                    // Only a master whose database is migrated gets the database listeners.
                    if (masterModel.isDbMigrated()) startMigratedListeners();
                    // Salon listeners start only when the master belongs to a salon.
                    if (!masterModel.getSaloonId().isEmpty()) startSaloonListeners(masterModel.getSaloonId());
                    // The request is reported only after the model is published, so the requesting
                    // screen sees the loaded master when its finished flag arrives.
                    if (authModel != null) finishAuth(authModel, signUp, true);
                });
    }

    /** Ends a Google sign-in or an email sign-up or sign-in for the screen that asked for it. */
    private void finishAuth(AuthModel authModel, boolean signUp, boolean success) {
        // Any failure (auth, Google pick, linking or a missing master) shows the same one sign-in
        // error toast.
        if (!success) Toast.makeText(this, getString(R.string.toast_auth_firebase_sign_in_error), Toast.LENGTH_LONG).show();
        // The Google flag is checked first because it stays set through the whole Google flow;
        // without it, signUp chooses between the email sign-up and sign-in finished flags.
        if (authModel.isGoogleAuthInProgress()) {
            authModel.setGoogleAuthInProgress(false);
            authModel.setGoogleAuthFinished(true);
        } else if (signUp) authModel.setEmailSignUpFinished(true);
        else authModel.setEmailSignInFinished(true);
        // Republishing the changed model tells the requesting screen; the startNewerHost observer
        // also runs again but finds no progress flag set.
        sharedAuth.setAuthModel(authModel);
    }

    /**
     * Listens to the migrated database of the signed-in master (its clients, services, photos,
     * finance and month notes) and publishes each change into SharedUser.
     */
    public void startMigratedListeners() {
        // Removes the listeners of any earlier start before adding new ones.
        for (ListenerRegistration registration : migratedListeners) registration.remove();
        migratedListeners.clear();
        // Under masters/{id}/database, clients, services, photos and finance are single documents,
        // and notes is a subcollection of the notes document.
        CollectionReference database = FirebaseFirestore.getInstance().collection("masters")
                .document(userModel.getMasterModel().getId()).collection("database");
        NotesModel notesModel = userModel.getNotesModel();
        ClientsModel clientsModel = userModel.getClientsModel();
        ServicesModel servicesModel = userModel.getServicesModel();
        PhotosModel photosModel = userModel.getPhotosModel();
        FinanceModel financeModel = userModel.getFinanceModel();
        // All five sub-models are marked as loading and published once before any snapshot
        // arrives.
        notesModel.setLoading(true);
        clientsModel.setLoading(true);
        servicesModel.setLoading(true);
        photosModel.setLoading(true);
        financeModel.setLoading(true);
        sharedUser.setUserModel(userModel);
        // Notes come from a collection query, so toObjects gives a list, which may be empty; the
        // other four read single documents.
        migratedListeners.add(database.document("notes").collection("notes").addSnapshotListener((value, error) -> {
            // Every callback clears loading and sets error from this snapshot alone, so a later
            // good snapshot clears an earlier error flag.
            notesModel.setLoading(false);
            notesModel.setError(error != null);
            if (value != null) notesModel.setMonthNotesMigrated(value.toObjects(MonthNotesMigrated.class));
            sharedUser.setUserModel(userModel);
        }));
        migratedListeners.add(database.document("clients").addSnapshotListener((value, error) -> {
            clientsModel.setLoading(false);
            clientsModel.setError(error != null);
            // A missing or null snapshot leaves the previous clients data in place; the same rule
            // holds for services, photos and finance below.
            if (value != null && value.exists()) clientsModel.setClientsMigrated(value.toObject(ClientsMigrated.class));
            sharedUser.setUserModel(userModel);
        }));
        migratedListeners.add(database.document("services").addSnapshotListener((value, error) -> {
            servicesModel.setLoading(false);
            servicesModel.setError(error != null);
            if (value != null && value.exists()) servicesModel.setServicesMigrated(value.toObject(ServicesMigrated.class));
            sharedUser.setUserModel(userModel);
        }));
        migratedListeners.add(database.document("photos").addSnapshotListener((value, error) -> {
            photosModel.setLoading(false);
            photosModel.setError(error != null);
            if (value != null && value.exists()) photosModel.setPhotosMigrated(value.toObject(PhotosMigrated.class));
            sharedUser.setUserModel(userModel);
        }));
        migratedListeners.add(database.document("finance").addSnapshotListener((value, error) -> {
            financeModel.setLoading(false);
            financeModel.setError(error != null);
            if (value != null && value.exists()) financeModel.setFinanceMigrated(value.toObject(FinanceMigrated.class));
            sharedUser.setUserModel(userModel);
        }));
    }

    /** Listens to the master's salon and its masters and publishes them into SharedUser. */
    private void startSaloonListeners(String saloonId) {
        // These two listeners are not added to migratedListeners, so startMigratedListeners never
        // removes them.
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        SaloonModel saloonModel = userModel.getSaloonModel();
        SaloonMastersModel saloonMastersModel = userModel.getSaloonMastersModel();
        // Both salon sub-models show loading until their first snapshot arrives.
        saloonModel.setLoading(true);
        saloonMastersModel.setLoading(true);
        // The salon document listener; if the document is missing, the previous Saloon value
        // stays.
        firestore.collection("saloons").document(saloonId).addSnapshotListener((value, error) -> {
            saloonModel.setLoading(false);
            saloonModel.setError(error != null);
            if (value != null && value.exists()) saloonModel.setSaloon(value.toObject(Saloon.class));
            sharedUser.setUserModel(userModel);
        });
        // Every master whose saloonId equals this id, the signed-in master included, goes into the
        // salon masters list.
        firestore.collection("masters").whereEqualTo("saloonId", saloonId).addSnapshotListener((value, error) -> {
            saloonMastersModel.setLoading(false);
            saloonMastersModel.setError(error != null);
            if (value != null) saloonMastersModel.setSaloonMasters(value.toObjects(SaloonMaster.class));
            sharedUser.setUserModel(userModel);
        });
    }

    /** Going to the background autosaves the database of a signed-in master with autosave on and a database not migrated. */
    @Override
    protected void onStop() {
        // super.onStop runs first; the upload continues asynchronously after the activity has
        // stopped.
        super.onStop();
        // Before a sign-in the MasterModel built in startNewerHost is not auth, so nothing is
        // uploaded.
        MasterModel masterModel = userModel.getMasterModel();
        // Migrated masters are skipped because their data is kept in Firestore by the listeners.
        if (masterModel.isAuth() && masterModel.isDbAutosave() && !masterModel.isDbMigrated()) autosaveDatabase(masterModel);
    }

    /**
     * Puts the local database to the master's cloud copy and records it as the database screens'
     * saves do, then publishes the new last save. A failed save changes nothing and shows nothing.
     */
    private void autosaveDatabase(MasterModel masterModel) {
        // A null byte array means the local database could not be read, and the save stops here.
        byte[] databaseBytes = Utils.getDatabaseByteArray(this);
        if (databaseBytes == null) return;
        // The object path is db-android/ plus the master id, so every save overwrites the same
        // file.
        StorageReference databasePath = FirebaseStorage.getInstance().getReference().child("db-android/" + masterModel.getId());
        // onSuccessTask asks for the download URL only after the upload succeeds.
        databasePath.putBytes(databaseBytes, new StorageMetadata.Builder().setContentType("application/vnd.sqlite3").build())
                .onSuccessTask(snapshot -> databasePath.getDownloadUrl())
                .addOnSuccessListener(uri -> {
                    // The token is everything after the last '=' in the download URL; for a URL
                    // ending in "alt=media&token=abc" it is "abc".
                    String dbToken = uri.toString().substring(uri.toString().lastIndexOf("=") + 1);
                    // Firestore records the server's time for dumped, while the local model and
                    // preferences below get the device's time, so the two can differ slightly.
                    FirebaseFirestore.getInstance().collection("masters").document(masterModel.getId())
                            .update("dbToken", dbToken, "dumped", FieldValue.serverTimestamp())
                            .addOnSuccessListener(unused -> {
                                // The model is updated only after Firestore accepts the record, so
                                // a failed update leaves the old save time and token in place.
                                masterModel.setDumped(System.currentTimeMillis());
                                masterModel.setDbToken(dbToken);
                                // Stores the same save time and token locally under the master
                                // preferences file.
                                getSharedPreferences("shared_preferences_master", MODE_PRIVATE).edit()
                                        .putLong("sp_master_last_dump", System.currentTimeMillis())
                                        .putString("sp_master_db_token", dbToken).apply();
                                // Republishes the model so that screens showing the last save
                                // refresh.
                                sharedUser.setUserModel(userModel);
                            });
                });
    }

    /** Starts the billing flow of one offer of a subscription product. */
    public void selectProduct(ProductDetails productDetails, int offerIndex) {
        // offerIndex must fall within the product's subscription offers: requireNonNull throws for
        // a product with no offers, and get throws for an index out of range.
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                .setOfferToken(Objects.requireNonNull(productDetails.getSubscriptionOfferDetails()).get(offerIndex).getOfferToken()).build());
        // The outcome is delivered to this activity's onPurchasesUpdated, the listener set on the
        // client.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build());
    }

    @Override
    protected void onResume() {
        // The timers below compare the current time against stored timestamps on every return to
        // this screen.
        super.onResume();

        // Если по каким-то причинам произошла ошибка с показом рекламы (рекламы при первом открытии показываться не должно)
        if (!sharedPreferencesFirstStart.getBoolean(SHOW_ADS, false)) {
            // For example, with first start at time T, any resume at T + 36,000,000 ms or later
            // turns SHOW_ADS on, unless it is already on.
            if (System.currentTimeMillis() >= sharedPreferencesFirstStart.getLong(FIRST_START_SYSTEM_TIME, 1) + 36000000) {
                // Если прошло 10 часов, активируем показ рекламы
                sharedPreferencesFirstStart.edit().putBoolean(SHOW_ADS, true).apply();
            }
        }

        // Если пришло нужное время показа, показываем BackupDialog
        if (System.currentTimeMillis() >= sharedPreferencesFirstStart.getLong(FIRST_START_SYSTEM_TIME, 1) + 86400000) {
            // 86,400,000 ms is 24 hours after first start; the FIRST_SHOW flag lets this branch
            // show the dialog only once.
            if (sharedPreferencesDialogBackUp.getBoolean(SP_DIALOG_BACKUP_FIRST_SHOW, true)) {
                // Первое окно показываем через 24 часа
                sharedPreferencesDialogBackUp.edit().putBoolean(SP_DIALOG_BACKUP_FIRST_SHOW, false).apply();
                sharedPreferencesDialogBackUp.edit().putLong(SP_DIALOG_BACKUP_SYSTEM_TIME, System.currentTimeMillis()).apply();

                FragmentManager fm = getSupportFragmentManager();
                BackupDialog confirmMessageDialog = new BackupDialog();
                confirmMessageDialog.show(fm, "BackupDialog");

                // The count starts at 1, so the repeat block allows two more dialogs, at counts 1
                // and 2, for three in total.
                sharedPreferencesDialogBackUp.edit().putInt(SP_DIALOG_BACKUP_SHOW_COUNT, 1).apply();
            }
        }

        // Показывает диалог не больше 3-ех раз
        if (sharedPreferencesDialogBackUp.getInt(SP_DIALOG_BACKUP_SHOW_COUNT, 10) < 3) {
            // Последующие показы - каждые 5 дней
            if (System.currentTimeMillis() >= sharedPreferencesDialogBackUp.getLong(SP_DIALOG_BACKUP_SYSTEM_TIME, 1) + 432000000) {
                // A repeat comes 432,000,000 ms (five days) after the last dialog. On the resume
                // that showed the first dialog, the time was just stored, so this block cannot
                // show a second one at once.
                FragmentManager fm = getSupportFragmentManager();
                BackupDialog confirmMessageDialog = new BackupDialog();
                confirmMessageDialog.show(fm, "BackupDialog");

                sharedPreferencesDialogBackUp.edit().putLong(SP_DIALOG_BACKUP_SYSTEM_TIME, System.currentTimeMillis()).apply();
                // Reads the count again after the write above and adds one; its default of 0 is
                // never used here because the count is always present by now.
                sharedPreferencesDialogBackUp.edit().putInt(SP_DIALOG_BACKUP_SHOW_COUNT, sharedPreferencesDialogBackUp.getInt(SP_DIALOG_BACKUP_SHOW_COUNT, 0) + 1).apply();
            }
        }

        // Объявляем shared preferences для состояния вайтлиста
        sharedPreferencesWaitingList = getSharedPreferences(WAITING_LIST_PREFERENCES, MODE_PRIVATE);

        // Объявляем shared preferences для состояния трансфера
        sharedPreferencesTransferEvent = getSharedPreferences(TRANSFER_EVENT, MODE_PRIVATE);

        // Задаем checked First item in bottomNavigationView
        bottomNavigationView.setSelectedItemId(R.id.menu_check_in_table);

        // Перехожу между активитти при нажатии на элементы нижнего меню
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            // The same listener object's logic is set again on each resume, replacing the previous
            // one.
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                // While transfer mode is on, a menu press only cancels it and then reaches the
                // final return false, so the tab does not switch and a second press is needed to
                // navigate.
                if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) { // если трансфер было вызвано, то по нажатию на нав меню я переключаю tranferButton в первоначальное значение
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        // Restores the copy button's normal text color and background for the
                        // current theme color.
                        checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);

                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent_Tiffany));
                        checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                    } else {
                        checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                    }

                    sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
                    checkInView.textViewCopy.setText(R.string.textview_copy_seats);
                    checkInView.imageViewCopy.setVisibility(View.VISIBLE);
                    // Toast transfer canceled
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_transfer_canceled), Toast.LENGTH_SHORT).show();
                } else {
                    // Waiting-list mode is checked only when transfer mode is off, so a press
                    // cancels at most one mode.
                    if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) { // если waiting list было вызвано, то по нажатию на нав меню я сбрасываю его в первоначальное значение
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                            checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                            checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);

                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent_Tiffany));
                            checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                        } else {
                            checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                            checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                        }

                        // Clears the switch and restores the copy button's seats text and icon,
                        // undoing the requestKeyToMainActivity change.
                        sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                        checkInView.textViewCopy.setText(R.string.textview_copy_seats);
                        checkInView.imageViewCopy.setVisibility(View.VISIBLE);
                        // Toast waiting list canceled
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_note_canceled), Toast.LENGTH_SHORT).show();
                    }
                    else { // если трансфер и вайтлист закрыты
                        // Tabs switch only when both modes are off; each target opens as a
                        // separate activity.
                        switch (item.getItemId()) {

                            case R.id.menu_check_in_table:
                                // The current tab takes the press without starting anything.
                                return true;

                            case R.id.menu_customers:
                                startActivity(new Intent(getApplicationContext(), ActivityCustomers.class));
                                // Passing 0 for both animations makes the switch between screens
                                // instant.
                                overridePendingTransition(0, 0);
                                return true;
                            case R.id.menu_income:
                                startActivity(new Intent(getApplicationContext(), ActivityIncomeFragments.class));
                                overridePendingTransition(0, 0);
                                return true;
                            case R.id.menu_settings:
                                startActivity(new Intent(getApplicationContext(), ActivitySettings.class));
                                overridePendingTransition(0, 0);
                                return true;
                            default:
                                // An unknown item id is not handled and leaves the selection
                                // unchanged.
                                return false;
                        }
                    }
                }
                // Reached only after a mode was cancelled; returning false keeps the previous tab
                // highlighted.
                return false;
            }
        });

        // Слушатель FragmentResultListener: показываем кнопку отмены записи из вайтлиста
        getSupportFragmentManager().setFragmentResultListener("requestKeyToMainActivity", this, new FragmentResultListener() {
            // A result under requestKeyToMainActivity turns the copy button into a
            // cancel-from-waiting-list button; the result bundle is not read.
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client_tiffany);
                } else {
                    checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client);
                }

                // Text and background colors both change here, and the transfer and waiting-list
                // resets change both back.
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBackgroundMain));
                checkInView.textViewCopy.setText(R.string.cancel_note_from_waiting_list);
                // The copy icon is hidden while the cancel text is shown; the resets in the menu
                // and back handlers make it visible again.
                checkInView.imageViewCopy.setVisibility(View.GONE);

            }
        });

        // Слушатель FragmentResultListener для обновления отображения вайтлиста
        getSupportFragmentManager().setFragmentResultListener("requestKeyWaitingList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // Only a true "bool" value refreshes the waiting list; a missing key reads as
                // false, so nothing happens.
                boolean problem = result.getBoolean("bool");
                if (problem) {
                    checkInView.showHideWaitingList();
                }
            }
        });
        // Для корректной работы оверлея нот
        checkInView.showHideWaitingList();
    }

    // Проверяю, есть ли у пользователя подписка
    public void isUserHasSubscription() {
        // Builds and connects a new client on each call, with this activity as its purchases
        // listener.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Both queries below need the connection, but the product query is issued right after
        // startConnection and does not wait for setup to finish.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingClientResponseCode) {
                // The purchase query runs as soon as setup finishes, whatever response code setup
                // reported.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                        (responseCode, purchasesList) -> {
                            // A non-OK code skips the list check by short-circuit; with an OK
                            // code, requireNonNull throws if the list is null.
                            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                    hasPurchasedSubscription(Objects.requireNonNull(purchasesList))) {
                                // Пользователь делал подписку, поэтому не показываем рекламу
                                sharedPreferencesClient.edit().putInt(CLIENT_SECOND_ID, 3687).apply();
                                // An owned subscription turns ads off, overriding the ten-hour
                                // timer in onResume on later resumes only while SHOW_ADS is
                                // already on.
                                sharedPreferencesFirstStart.edit().putBoolean(SHOW_ADS, false).apply();
                            } else {
                                // Пользователь не имеет подписки или есть проблемы
                                if (!isNetworkAvailable()) {
                                    //Если интернет не включен
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_turn_on_internet), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Показываем рекламу
                                    sharedPreferencesClient.edit().putInt(CLIENT_SECOND_ID, 1).apply();
                                    // With no network neither setting is written; only the toast
                                    // appears.
                                    sharedPreferencesFirstStart.edit().putBoolean(SHOW_ADS, true).apply();
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Подписки новых экранов: basic, затем premium
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Requests the two subscription product ids in one query.
        for (String productId : new String[]{"basic_subscription", "premium_subscription"}) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS).build());
        }
        // products is replaced by whatever list the callback receives, whatever its billing
        // result.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                (billingResult, productDetailsList) -> products = productDetailsList);
    }

    // Подписка считается активной только при завершенной оплате
    private boolean hasPurchasedSubscription(List<Purchase> purchasesList) {
        // Pending or unspecified purchases do not count; one PURCHASED entry is enough, and an
        // empty list gives false.
        for (Purchase purchase : purchasesList) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; no active network gives false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Это обязательный метод
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    // проверяем разрешение на использование файлового менеджера
    public boolean checkPermission(Context context) {
        // From API level 30 (R) the read permission is checked, and below it the write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int result = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result1 == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same order as the bottom menu: cancel transfer first, then the waiting
        // list, and only then exit.
        if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) { // если трансфер было вызвано, то по нажатию назад я переключаю tranferButton в первоначальное значение
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);

            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent_Tiffany));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }

            // Clears transfer mode so the next back press moves on to the waiting-list check.
            sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
            checkInView.textViewCopy.setText(R.string.textview_copy_seats);
            checkInView.imageViewCopy.setVisibility(View.VISIBLE);

            // Toast transfer canceled
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_transfer_canceled), Toast.LENGTH_SHORT).show();
        } else if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) { // если waiting list было вызвано, то по нажатию назад я сбрасываю его в первоначальное значение
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);

            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent_Tiffany));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                checkInView.textViewCopy.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }

            // Clears waiting-list mode; a further back press then reaches the two-press exit.
            sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
            checkInView.textViewCopy.setText(R.string.textview_copy_seats);
            checkInView.imageViewCopy.setVisibility(View.VISIBLE);
            // Toast waiting list canceled
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_note_canceled), Toast.LENGTH_SHORT).show();
        } else {
            // реализация навигации кнопкой назад
            if (doubleBackToExitPressedOnce) {
                // A second press within the two-second window runs the default back handling,
                // which finishes this activity.
                super.onBackPressed();
                return;
            }

            // The first press only arms the exit and shows a toast.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_back_exit), Toast.LENGTH_SHORT).show();

            // After 2000 ms the flag resets, so a later single press shows the toast again instead
            // of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
