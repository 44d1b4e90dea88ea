/*
 * Drives the settings screen in Robolectric tests. start writes the subscriber id into
 * client_preferences when asked, then builds ActivitySettings. tapRow and both click helpers press
 * a view and then drain the main looper, so listeners and anything they post have run before the
 * next assertion. inDialog, text, type, click(int) and answer act on topDialog, the newest dialog
 * still showing. exec and query each open a new DBHelper and close it after use. exitStatusOf
 * installs a SecurityManager that turns System.exit into a returned status.
 */
package com.sollatix.checkinbeauty.settings;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollatix.checkinbeauty.database.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the settings screen, taps and reads what the user sees, reads checkin.db. */
final class SettingsScreen {
    private SettingsScreen() {}

    /** Starts ActivitySettings; premium sets the id the app checks for a subscriber. */
    static ActivitySettings start(boolean premium) {
        // The id is written before the activity is built, so it is already stored when setup()
        // runs the lifecycle; commit writes synchronously, not in the background.
        if (premium) prefs("client_preferences").edit().putInt(ActivitySettings.CLIENT_SECOND_ID, 3687).commit();
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Runs whatever setup posted to the main looper before the test looks at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Taps the settings row (or the view) labelled with this string. */
    static void tapRow(Activity activity, int label) {
        TextView text = findText(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull("no row " + activity.getString(label), text);
        // When the label itself has no click listener, only its direct parent is clicked; views
        // higher up are never tried.
        click(text.hasOnClickListeners() ? text : (View) text.getParent());
    }

    private static TextView findText(View view, String text) {
        // The search is depth-first and the first match in child order wins. contentEquals
        // compares characters, so a styled CharSequence with the same text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on top: the last one shown that is still showing. */
    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The scan runs from newest to oldest because dismissed dialogs stay in getShownDialogs;
        // isShowing skips them, and null means none is open.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** A view of the dialog on top. */
    static <T extends View> T inDialog(int id) {
        Dialog dialog = topDialog();
        assertNotNull("no dialog", dialog);
        // T is inferred from the caller, so a wrong type fails with a ClassCastException at the
        // call site, not here.
        T view = dialog.findViewById(id);
        assertNotNull("no view in the dialog", view);
        return view;
    }

    static String text(int id) {
        return ((TextView) inDialog(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events; text watchers still fire, but the looper is not
     * drained.
     */
    static void type(int id, String text) {
        ((TextView) inDialog(id)).setText(text);
    }

    static void click(View view) {
        view.performClick();
        // performClick runs the listener synchronously; idling then runs whatever the listener
        // posted, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    static void click(int id) {
        click(inDialog(id));
    }

    /** Answers the AlertDialog on top with the given button. */
    static void answer(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE. The top dialog must
        // be an androidx AlertDialog, or the cast fails.
        click(((AlertDialog) topDialog()).getButton(which));
    }

    static List<View> rows(Dialog dialog, int listId) {
        ListView list = dialog.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Only the row views the ListView has laid out are collected, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String startedClass(Activity activity) {
        // getNextStartedActivity consumes the intent, so a second call looks at the next started
        // activity.
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void exec(String sql) {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().execSQL(sql);
        helper.close();
    }

    /** The rows a query on checkin.db returns, each with its columns joined by "|". */
    static List<String> query(String sql) {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // A null column appears as "null" in either position, e.g. ('Anna', NULL) gives
                // "Anna|null".
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        helper.close();
        return rows;
    }

    /**
     * Runs the action with System.exit stopped; returns the exit status asked for, or -1 when the
     * process was not asked to end.
     */
    static int exitStatusOf(Runnable action) {
        // An array, so the anonymous SecurityManager can write the status.
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // All other permission checks pass, so only exit is intercepted and the old manager
            // can be restored.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int code) {
                status[0] = code;
                // Throwing is what stops the exit; the exception unwinds out of action.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // Once an exit was requested, any RuntimeException is swallowed and the status is
            // returned, e.g. exit(2) gives 2. An exception with no exit is rethrown.
            if (status[0] == -1) throw e;
        } finally {
            // Restored on every path, including the rethrow.
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
