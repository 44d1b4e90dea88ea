package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The small steps the newer UI's screen tests share: starting MainActivity and opening a
 * destination through {@link NewerHost}, tapping and typing as a user does, reading views, rows and
 * dialogs, and the local database, preferences and stand-in tasks behind the screens.
 */
public final class ScreenTest {
    private ScreenTest() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // ---------------------------------------------------------------- activity and destinations

    /** Starts MainActivity and lets its start-up work run; dismissDialogs: closes the dialogs it shows. */
    public static MainActivity startMainActivity(boolean dismissDialogs) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (dismissDialogs) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        }
        return activity;
    }

    /** Opens the destination with arguments "name=value,..." and returns the view of the fragment on top. */
    public static View openView(FragmentActivity activity, String destination, String args) {
        NewerHost.open(activity, destination, args);
        return NewerHost.current(activity).requireView();
    }

    /** As {@link #openView(FragmentActivity, String, String)}, idling the main looper idleMillis before the view is taken. */
    public static View openView(FragmentActivity activity, String destination, String args, long idleMillis) {
        NewerHost.open(activity, destination, args);
        idle(idleMillis);
        return NewerHost.current(activity).requireView();
    }

    /** Opens the destination with these arguments and returns the view of the fragment on top. */
    public static View openView(FragmentActivity activity, String destination, Bundle args) {
        NewerHost.open(activity, destination, args);
        return NewerHost.current(activity).requireView();
    }

    /** The activity's shared reload model, which the dialogs set for the schedule. */
    public static ReloadModel reload(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(SharedReload.class).getReloadModel().getValue();
    }

    // ---------------------------------------------------------------- taps and typing

    /** Runs the main looper's work due within the next millis. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps as a user does, a second after the last tap (the screens drop quicker taps), then idles a second. */
    public static void click(View view) {
        click(view, 1000, 1000, false);
    }

    /**
     * Taps the (present) view after idling beforeMillis, past the screens' double-tap guards, then
     * idles afterMillis for the posted work; handled: the view must take the tap (a click listener).
     */
    public static void click(View view, long beforeMillis, long afterMillis, boolean handled) {
        assertNotNull(view);
        idle(beforeMillis);
        boolean taken = view.performClick();
        if (handled) assertTrue(taken);
        idle(afterMillis);
    }

    /** Types the text into the EditText with this id under root. */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Sets the time (hours, minutes) in the time picker that the dialog's time field opens. */
    public static void pickTime(View dialog, int hours, int minutes) {
        click(dialog.findViewById(R.id.textViewTime));
        TimePickerDialog picker = (TimePickerDialog) topDialog();
        picker.updateTime(hours, minutes);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // ---------------------------------------------------------------- reading views

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the checkable view (a switch, a check box) with this id under root is checked. */
    public static boolean checked(View root, int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    /** Whether a text view in the tree shows this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The rows a RecyclerView shows, once laid out 1080 by 6000. */
    public static List<View> rows(View root, int id) {
        return rows(root, id, 6000);
    }

    /** The rows a RecyclerView shows, once laid out 1080 wide and this high. */
    public static List<View> rows(View root, int id, int height) {
        RecyclerView recyclerView = root.findViewById(id);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, height);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) rows.add(recyclerView.getChildAt(i));
        return rows;
    }

    /** The dialog shown last that still shows, or null. */
    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The view with this id in the dialog on top. */
    public static View inDialog(int id) {
        return topDialog().findViewById(id);
    }

    /** The text on the clipboard. */
    public static String clipboard() {
        return ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    // ---------------------------------------------------------------- storage and stand-ins

    /** The app's SharedPreferences of this name. */
    public static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs a statement on check_in_beauty.db (SQLiteHelper's database). */
    public static void exec(String sql) {
        SQLiteHelper.getInstance(context()).getWritableDatabase().execSQL(sql);
    }

    /** Rows of a query on check_in_beauty.db, columns joined by "|". */
    public static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = SQLiteHelper.getInstance(context()).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The result of a stand-in task (they complete at once), once the main looper has run its listeners. */
    public static <T> T done(Task<T> task) {
        ShadowLooper.idleMainLooper();
        assertTrue(task.isComplete());
        return task.getResult();
    }

    /**
     * One Picasso for the run, with no network: every picture it would download fails to load, as
     * offline. Set once; a later call (or a Picasso already made) leaves it as it is.
     */
    public static void offlinePicasso() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(context()).downloader(new Downloader() {
                @Override public okhttp3.Response load(okhttp3.Request request) throws IOException { throw new IOException("offline"); }
                @Override public void shutdown() { }
            }).build());
        } catch (IllegalStateException | LinkageError alreadySetOrNoOkio) {
            // kept as it is
        }
    }

    /** Writes a JPEG picture of this size to the file and returns its Uri. */
    public static Uri picture(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** A master document's fields as a sign-up writes them, with this name, number and email. */
    public static FirestoreMaster fixture(String id, String authId, String name, String number, String email) {
        FirestoreMaster master = new FirestoreMaster();
        master.setId(id);
        master.setAuthId(authId);
        master.setName(name);
        master.setNumber(number);
        master.setEmail(email);
        master.setSpeciality("");
        master.setPromocode("");
        master.setPhotoToken("");
        master.setThumbnailToken("");
        master.setDbToken("");
        return master;
    }
}
