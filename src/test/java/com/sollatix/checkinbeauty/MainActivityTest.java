/*
 * Tests MainActivity under Robolectric by seeding SharedPreferences, starting the activity, and
 * checking the dialogs it shows by fragment tag, the preferences it writes, its theme, the intents
 * it starts and its back handling. Every start() records its controller in STARTED so that
 * tearDown can close every activity the test started. tearDown also resets the test purchases and
 * the default night mode, both of which are set through static calls and would otherwise carry
 * into the next test.
 */
package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;
import com.sollatix.checkinbeauty.settings.ActivitySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The start screen: theme and night mode, first start, backup reminder, subscription check, bottom bar, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * 60 × 60 × 1000 ms, so 25 * HOUR is 90,000,000 ms.
     */
    private static final long HOUR = 3_600_000L;

    @After
    public void tearDown() {
        BillingClient.setTestPurchases(null);
        // Activities are closed before the night mode is reset, so no activity is still alive to
        // be affected by that reset.
        closeActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static SharedPreferences prefs(String name) {
        // Opens the same named file the app uses, so a value committed here is what MainActivity
        // reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task on the main looper that is due at the current clock. Delayed tasks stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started screens, destroyed after each test so that none outlives it (night mode reaches all alive). */
    private static final List<ActivityController<MainActivity>> STARTED = new ArrayList<>();

    static MainActivity start() {
        // setup() runs create, start and resume. The idle then lets posted work, such as dialogs
        // and preference writes, finish before the activity is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(controller);
        idle();
        return controller.get();
    }

    static void closeActivities() {
        for (ActivityController<MainActivity> controller : STARTED) controller.close();
        // Emptied so the next test closes only its own activities.
        STARTED.clear();
    }

    /** A later start: the first-start flag is already down. */
    static MainActivity startAgain() {
        // commit() writes synchronously, so the values are stored before start() reads them. Using
        // the current time as the first start keeps the backup reminder, which the tests expect
        // only after a day, from appearing.
        prefs(MainActivity.FIRST_START).edit().putBoolean(MainActivity.FIRST_START, false)
                .putLong(MainActivity.FIRST_START_SYSTEM_TIME, System.currentTimeMillis()).commit();
        return start();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network that is null reads as offline. A connected Wi-Fi network reads as
        // online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Fragment dialog(MainActivity activity, String tag) {
        // Returns null when no fragment with that tag is shown.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void firstStartShowsInstructionAndUnpaidOnlineCheckTurnsAdsOn() {
        MainActivity activity = start();

        assertNotNull(dialog(activity, "InstructionDialog"));
        assertNull(dialog(activity, "BackupDialog"));
        SharedPreferences first = prefs(MainActivity.FIRST_START);
        assertFalse(first.getBoolean(MainActivity.FIRST_START, true));
        // The billing stand-in answers unpaid; online, the check switches ads on.
        assertTrue(first.getBoolean(MainActivity.SHOW_ADS, false));
        // Checks the CLIENT_SECOND_ID value that the unpaid path is expected to store.
        assertEquals(1, prefs(MainActivity.CLIENT_PREFERENCES).getInt(MainActivity.CLIENT_SECOND_ID, 0));

        // The next start shows no instruction.
        assertNull(dialog(start(), "InstructionDialog"));
    }

    @Test
    public void offlineCheckKeepsAdsOffAndAsksForInternet() {
        setOnline(false);
        start();

        // A default of true makes this fail if the key was never written, so it proves that false
        // was stored.
        assertFalse(prefs(MainActivity.FIRST_START).getBoolean(MainActivity.SHOW_ADS, true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_turn_on_internet),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchasedSubscriptionTurnsStatePaidAndPendingDoesNot() throws Exception {
        // The purchase JSON has no purchaseState field, and the test expects it to count as paid,
        // storing 3687 with ads off.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{}", "")));
        startAgain();
        assertEquals(3687, prefs(MainActivity.CLIENT_PREFERENCES).getInt(MainActivity.CLIENT_SECOND_ID, 0));
        assertFalse(prefs(MainActivity.FIRST_START).getBoolean(MainActivity.SHOW_ADS, true));

        // Only a completed payment counts: a pending one is unpaid again.
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("{\"purchaseState\":" + Purchase.PurchaseState.PENDING + "}", "")));
        // Each start rewrites CLIENT_SECOND_ID and SHOW_ADS from its own check, so the pending
        // purchase replaces the paid values.
        startAgain();
        assertEquals(1, prefs(MainActivity.CLIENT_PREFERENCES).getInt(MainActivity.CLIENT_SECOND_ID, 0));
        assertTrue(prefs(MainActivity.FIRST_START).getBoolean(MainActivity.SHOW_ADS, false));
    }

    @Test
    public void storedColourAndNightModeAreApplied() {
        prefs(MainActivity.SHARED_PREFERENCES_COLOR).edit()
                .putString(MainActivity.SP_SELECTED_COLOR, "tiffany").commit();
        prefs(MainActivity.SHARED_PREFERENCES_DAY_NIGHT_MODE).edit()
                .putString(MainActivity.SP_SELECTED_DAY_NIGHT_MODE, "night").commit();
        MainActivity activity = startAgain();

        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent_Tiffany), accent(activity));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    private static int accent(MainActivity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references, so value.data holds the final colour
        // integer. The assertion fails if the theme lacks the attribute.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true));
        return value.data;
    }

    @Test
    public void backupReminderAfterADayThenEveryFiveDaysAtMostThreeTimes() {
        SharedPreferences backup = prefs(MainActivity.SP_DIALOG_BACKUP);
        long now = System.currentTimeMillis();
        prefs(MainActivity.FIRST_START).edit().putBoolean(MainActivity.FIRST_START, false)
                .putLong(MainActivity.FIRST_START_SYSTEM_TIME, now - 25 * HOUR).commit();

        // 25 hours after the first start: the first reminder.
        assertNotNull(dialog(start(), "BackupDialog"));
        assertEquals(1, backup.getInt(MainActivity.SP_DIALOG_BACKUP_SHOW_COUNT, 0));

        // 4 days after it: nothing.
        backup.edit().putLong(MainActivity.SP_DIALOG_BACKUP_SYSTEM_TIME, now - 96 * HOUR).commit();
        assertNull(dialog(start(), "BackupDialog"));

        // 6 days after it: the second reminder.
        backup.edit().putLong(MainActivity.SP_DIALOG_BACKUP_SYSTEM_TIME, now - 144 * HOUR).commit();
        assertNotNull(dialog(start(), "BackupDialog"));
        assertEquals(2, backup.getInt(MainActivity.SP_DIALOG_BACKUP_SHOW_COUNT, 0));

        // The third and last.
        backup.edit().putLong(MainActivity.SP_DIALOG_BACKUP_SYSTEM_TIME, now - 144 * HOUR).commit();
        assertNotNull(dialog(start(), "BackupDialog"));
        assertEquals(3, backup.getInt(MainActivity.SP_DIALOG_BACKUP_SHOW_COUNT, 0));

        // With the count already at 3, even a 6-day gap shows no dialog.
        backup.edit().putLong(MainActivity.SP_DIALOG_BACKUP_SYSTEM_TIME, now - 144 * HOUR).commit();
        assertNull(dialog(start(), "BackupDialog"));
    }

    @Test
    public void bottomBarStartsCustomersIncomeAndSettings() {
        MainActivity activity = startAgain();
        int[] items = {R.id.menu_customers, R.id.menu_income, R.id.menu_settings};
        Class<?>[] screens = {ActivityCustomers.class, ActivityIncomeFragments.class, ActivitySettings.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            idle();
            // getNextStartedActivity consumes intents in order, so each iteration sees only the
            // intent its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        activity.findViewById(R.id.menu_check_in_table).performClick();
        idle();
        // The check-in table item starts no activity, so no intent remains queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = startAgain();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After two seconds the first press is forgotten.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // This press comes right after the one above, inside the window, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
