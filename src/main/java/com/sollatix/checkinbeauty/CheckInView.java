/*
 * Shows one month as a date column beside up to twenty event columns, grids whose adapters receive
 * the same `dates` list and `calendar`. The constructor needs initializeLayout to open the
 * preference files and find the views, then setUpCalendar to fill `dates`, before it attaches
 * adapters and listeners. Two stored flags, TRANSFER_SWITCH and WAITING_LIST_SWITCH, act as modes:
 * while one is on, a tap on the copy text or a date switches it off, and event-cell taps send
 * EventDialog other data. Date taps open a day summary from the checkin table; the copy text puts
 * times per day on the clipboard.
 */
package com.sollatix.checkinbeauty;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.settings.WaitingListDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The two-argument constructor builds the whole content: it inflates one of two table layouts into
 * this LinearLayout and wires every grid. The other two constructors only pass their arguments on
 * to LinearLayout.
 */
public class CheckInView extends LinearLayout {

    /**
     * Handles opened in initializeLayout; `sharedPreferences` is the file named "settings", which
     * holds the column count under the key "8" and the currency under the key "RUB".
     */
    SharedPreferences sharedPreferencesFirstStart, sharedPreferencesClient,
            sharedPreferencesSIM, sharedPreferencesTransferEvent, sharedPreferencesCopy,
            sharedPreferencesColor, sharedPreferencesWaitingList, sharedPreferences;
    /**
     * Name of the preferences file from which SHOW_ADS is read; SHOW_ADS defaults to false, so ads
     * start only after something has stored true under it.
     */
    public static final String FIRST_START = "first_start";
    public static final String SHOW_ADS = "show_ads";
    public static final String SIM_1 = "sim_1";
    /**
     * Int key in the "client_preferences" file. A missing value reads as 1; initializeLayout
     * starts ads only for 1, and the waiting-list icon opens its dialog only for 3687.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";
    public static final String SIM_PREFERENCES = "sim_preferences";
    /**
     * TRANSFER_EVENT names the file and TRANSFER_SWITCH the boolean key inside it; while true,
     * event taps run the transfer branch of event() and taps on the copy text, a date or the
     * waiting-list icon turn it off.
     */
    public static final String TRANSFER_EVENT = "transfer_event";
    public static final String TRANSFER_SWITCH = "transfer_switch";
    /**
     * COPY_STATE in the "copy" file picks the copy style: true or missing calls copy(), false
     * calls copyWithoutWeekends().
     */
    public static final String COPY_PREFERENCES = "copy";
    public static final String COPY_STATE = "copy_state";
    /**
     * The stored value is compared with "purple" and "tiffany"; only "tiffany" picks the
     * alternative layouts, colours and drawables, and any other value is treated like "purple".
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * The waiting_list file holds two booleans: WAITING_LIST_SWITCH is the second tap mode,
     * checked after TRANSFER_SWITCH, and LIST_STATE decides whether the waiting-list icon is
     * shown.
     */
    public static final String WAITING_LIST_PREFERENCES = "waiting_list";
    public static final String WAITING_LIST_SWITCH = "waiting_list_switch";
    public static final String LIST_STATE = "list_state";
    /**
     * Serves as both key and default for the column count: the key is String.valueOf(8), that is
     * "8", and a missing value reads as 8, which hides columns 9 to 20.
     */
    public static final int COLUMNS = 8;
    /**
     * Likewise both key and default: the currency is read from "settings" under the key "RUB" and
     * falls back to "RUB" when absent.
     */
    public static final String CURRENCY = "RUB";

    private ImageView imageViewPreviousMonth, imageViewNextMonth;
    private TextView textViewMonth;
    private ScrollView scrollViewMain;
    /**
     * These three views are public; each cancel branch restores textViewCopy's text, colour and
     * background and makes imageViewCopy visible again.
     */
    public ImageView imageViewWaitingList;
    public ImageView imageViewCopy;
    public TextView textViewCopy;
    /**
     * Holds the latest day dialog so the weekend button's listener, created before the dialog
     * exists, can dismiss it; day() assigns it just before show().
     */
    private AlertDialog alertDialog;
    /**
     * Shared helper reassigned by addWeekend, removeWeekend, copy and copyWithoutWeekends;
     * weekendString reads this field, so it has to be set before weekendString runs. day() and
     * event() use local helpers instead.
     */
    DBHelper dbHelper;

    /**
     * Found in initializeLayout by id; event grid N pairs with gridAdapterEventColN and with the
     * column number N that its listener passes to event().
     */
    private ExpandableHeightGridView expandableHeightGridViewDates,
            expandableHeightGridViewEventCol1, expandableHeightGridViewEventCol2,
            expandableHeightGridViewEventCol3, expandableHeightGridViewEventCol4,
            expandableHeightGridViewEventCol5, expandableHeightGridViewEventCol6,
            expandableHeightGridViewEventCol7, expandableHeightGridViewEventCol8,
            expandableHeightGridViewEventCol9, expandableHeightGridViewEventCol10,
            expandableHeightGridViewEventCol11, expandableHeightGridViewEventCol12,
            expandableHeightGridViewEventCol13, expandableHeightGridViewEventCol14,
            expandableHeightGridViewEventCol15, expandableHeightGridViewEventCol16,
            expandableHeightGridViewEventCol17, expandableHeightGridViewEventCol18,
            expandableHeightGridViewEventCol19, expandableHeightGridViewEventCol20;
    /**
     * One list object handed to all twenty-one adapters; setUpCalendar clears and refills it
     * rather than replacing it, and notifyAdapters then redraws the grids. Index i holds day i+1
     * of the shown month, so a grid position maps straight to a day.
     */
    private List<Date> dates = new ArrayList<>();
    private GridAdapterDate gridAdapterDate;
    /**
     * One adapter per event column, built in the constructor with its column number and refreshed
     * by notifyAdapters or notifyAdapter.
     */
    private GridAdapterEvent gridAdapterEventCol1, gridAdapterEventCol2,
            gridAdapterEventCol3, gridAdapterEventCol4,
            gridAdapterEventCol5, gridAdapterEventCol6,
            gridAdapterEventCol7, gridAdapterEventCol8,
            gridAdapterEventCol9, gridAdapterEventCol10,
            gridAdapterEventCol11, gridAdapterEventCol12,
            gridAdapterEventCol13, gridAdapterEventCol14,
            gridAdapterEventCol15, gridAdapterEventCol16,
            gridAdapterEventCol17, gridAdapterEventCol18,
            gridAdapterEventCol19, gridAdapterEventCol20;
    /**
     * The month on screen. Its day-of-month is left as it was when created; arrow taps move it
     * with Calendar.add, which clamps the day, so day 31 moved forward into a 30-day month becomes
     * day 30.
     */
    private Calendar calendar = Calendar.getInstance(Locale.getDefault());
    /**
     * Display form with the full month name, used for the day dialog title, each listed row's date
     * and the newDateSDF/dateSDF bundle values.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
    /**
     * yyyy-MM-dd strings are what the checkin queries, getId and the weekend helpers receive, so
     * this pattern has to match the form of the date column they compare against.
     */
    private SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Context context;
    /**
     * Elapsed-realtime of the last accepted tap, shared by the date grid and all event grids; a
     * tap on any of them within 1300 ms of it is ignored. Example: accepted at 10000 ms, a tap at
     * 11000 is dropped (1000 < 1300) and one at 11400 goes through and becomes the new mark.
     */
    private long timeLastClick = 0;


    /**
     * Calls only the LinearLayout constructor.
     */
    public CheckInView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from XML; every listener of the table is attached here, after
     * the layout and the first month exist.
     */
    public CheckInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initializeLayout reads this field for the inflater and all the preference files, so it
        // has to be set first.
        this.context = context;

        initializeLayout();

        // Needs textViewMonth, found by initializeLayout, and fills `dates` before any adapter
        // below is built on it.
        setUpCalendar();

        // Both arrows shift `calendar` by one month, rebuild `dates` for it, then refresh every
        // adapter; notifyAdapters is what makes the grids redraw after the in-place refill.
        imageViewPreviousMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative add goes back across year boundaries as well: from the first month of
                // a year it moves to the last month of the previous year.
                calendar.add(Calendar.MONTH, -1);
                setUpCalendar();
                notifyAdapters();
            }
        });

        imageViewNextMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.add(Calendar.MONTH, 1);
                setUpCalendar();
                notifyAdapters();
            }
        });

        // The copy text has three roles in priority order: with TRANSFER_SWITCH on it cancels the
        // transfer, else with WAITING_LIST_SWITCH on it cancels that mode, else it copies times.
        // If both flags were on, one tap clears only the transfer flag.
        textViewCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true default only matters if the key is absent; initializeLayout writes
                // false into it whenever the view is built.
                if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) {
                    // Restores the copy text's normal look for the current theme; "purple" and
                    // unknown values share colorAccent and the plain background, "tiffany" gets
                    // its own pair.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                            "purple").equals("purple")) {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                            "purple").equals("tiffany")) {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent_Tiffany));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                    } else {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                    }
                    // Writing false is what ends the mode; the text, icon and toast that follow
                    // only show that it ended.
                    sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
                    textViewCopy.setText(R.string.textview_copy_seats);
                    imageViewCopy.setVisibility(VISIBLE);
                    Toast.makeText(
                            context,
                            getResources().getString(R.string.toast_transfer_canceled),
                            Toast.LENGTH_SHORT).show();
                } else if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                    // Same restoring steps for the waiting-list mode, ended by writing false to
                    // WAITING_LIST_SWITCH and reported with toast_note_canceled.
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                            "purple").equals("purple")) {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                            "purple").equals("tiffany")) {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent_Tiffany));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                    } else {
                        textViewCopy.setTextColor(ContextCompat.getColor(
                                context,
                                R.color.colorAccent));
                        textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                    }
                    sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                    textViewCopy.setText(R.string.textview_copy_seats);
                    imageViewCopy.setVisibility(VISIBLE);
                    Toast.makeText(
                            context,
                            getResources().getString(R.string.toast_note_canceled),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // copy() queries the times of all days, copyWithoutWeekends() passes each
                    // day's weekend marker along with its query.
                    if (sharedPreferencesCopy.getBoolean(COPY_STATE, true)) {
                        copy();
                    } else copyWithoutWeekends();
                }
            }
        });

        // The icon acts only when CLIENT_SECOND_ID is exactly 3687; any other value, including the
        // default 1, opens ActivitySubscribe instead.
        imageViewWaitingList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                    // With the value matching, the order is the copy text's: an active transfer is
                    // cancelled first, then an active waiting-list mode, and only with both off
                    // does WaitingListDialog open.
                    if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                                "purple").equals("purple")) {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                                "purple").equals("tiffany")) {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent_Tiffany));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                        } else {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                        }
                        sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
                        textViewCopy.setText(R.string.textview_copy_seats);
                        imageViewCopy.setVisibility(VISIBLE);
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.toast_transfer_canceled),
                                Toast.LENGTH_SHORT).show();
                    } else if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                                "purple").equals("purple")) {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                                "purple").equals("tiffany")) {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent_Tiffany));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
                        } else {
                            textViewCopy.setTextColor(ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent));
                            textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
                        }
                        sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                        textViewCopy.setText(R.string.textview_copy_seats);
                        imageViewCopy.setVisibility(VISIBLE);
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.toast_note_canceled),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Casts the view's context, so this view has to be hosted by MainActivity;
                        // any other host throws ClassCastException here.
                        FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                        new WaitingListDialog().show(fragmentManager, "WaitingListDialog");
                    }
                } else {
                    Intent intent = new Intent(context, ActivitySubscribe.class);
                    context.startActivity(intent);
                }
            }
        });

        // The date column gets the same `dates` list and `calendar` as the event columns, so every
        // grid reads the same days.
        gridAdapterDate = new GridAdapterDate(context, dates, calendar);
        expandableHeightGridViewDates.setAdapter(gridAdapterDate);
        expandableHeightGridViewDates.setExpanded(true);

        expandableHeightGridViewDates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because the mark moves only on accepted taps, taps every 1000 ms are accepted
                // alternately: accepted at 0, ignored at 1000, accepted at 2000.
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                // position is the index into `dates`, so day() opens the summary for day
                // position+1.
                day(parent, position);
            }
        });

        // Column 1
        gridAdapterEventCol1 = new GridAdapterEvent(context, dates, calendar, 1);
        // Column 1 shows the pattern repeated for all twenty: the adapter gets the column number
        // as its fourth argument and the listener passes the same number to event(), which hands
        // it to dbHelper.getId.
        expandableHeightGridViewEventCol1.setAdapter(gridAdapterEventCol1);
        expandableHeightGridViewEventCol1.setExpanded(true);

        // Same 1300 ms gate as the date grid with the same timeLastClick, so a date tap also
        // blocks an event tap made right after it, and the reverse.
        expandableHeightGridViewEventCol1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 1);
            }
        });

        // Column 2
        gridAdapterEventCol2 = new GridAdapterEvent(context, dates, calendar, 2);
        expandableHeightGridViewEventCol2.setAdapter(gridAdapterEventCol2);
        expandableHeightGridViewEventCol2.setExpanded(true);

        expandableHeightGridViewEventCol2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 2);
            }
        });

        // Column 3
        gridAdapterEventCol3 = new GridAdapterEvent(context, dates, calendar, 3);
        expandableHeightGridViewEventCol3.setAdapter(gridAdapterEventCol3);
        expandableHeightGridViewEventCol3.setExpanded(true);

        expandableHeightGridViewEventCol3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 3);
            }
        });

        // Column 4
        gridAdapterEventCol4 = new GridAdapterEvent(context, dates, calendar, 4);
        expandableHeightGridViewEventCol4.setAdapter(gridAdapterEventCol4);
        expandableHeightGridViewEventCol4.setExpanded(true);

        expandableHeightGridViewEventCol4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 4);
            }
        });

        // Column 5
        gridAdapterEventCol5 = new GridAdapterEvent(context, dates, calendar, 5);
        expandableHeightGridViewEventCol5.setAdapter(gridAdapterEventCol5);
        expandableHeightGridViewEventCol5.setExpanded(true);

        expandableHeightGridViewEventCol5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 5);
            }
        });

        // Column 6
        gridAdapterEventCol6 = new GridAdapterEvent(context, dates, calendar, 6);
        expandableHeightGridViewEventCol6.setAdapter(gridAdapterEventCol6);
        expandableHeightGridViewEventCol6.setExpanded(true);

        expandableHeightGridViewEventCol6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 6);
            }
        });

        // Column 7
        gridAdapterEventCol7 = new GridAdapterEvent(context, dates, calendar, 7);
        expandableHeightGridViewEventCol7.setAdapter(gridAdapterEventCol7);
        expandableHeightGridViewEventCol7.setExpanded(true);

        expandableHeightGridViewEventCol7.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 7);
            }
        });

        // Column 8
        gridAdapterEventCol8 = new GridAdapterEvent(context, dates, calendar, 8);
        expandableHeightGridViewEventCol8.setAdapter(gridAdapterEventCol8);
        expandableHeightGridViewEventCol8.setExpanded(true);

        expandableHeightGridViewEventCol8.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 8);
            }
        });

        // Column 9
        gridAdapterEventCol9 = new GridAdapterEvent(context, dates, calendar, 9);
        // Columns 9 to 20 get adapters and listeners even when initializeLayout set them to GONE;
        // notifyAdapters calls every adapter, so none of them may be left null.
        expandableHeightGridViewEventCol9.setAdapter(gridAdapterEventCol9);
        expandableHeightGridViewEventCol9.setExpanded(true);

        expandableHeightGridViewEventCol9.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 9);
            }
        });

        // Column 10
        gridAdapterEventCol10 = new GridAdapterEvent(context, dates, calendar, 10);
        expandableHeightGridViewEventCol10.setAdapter(gridAdapterEventCol10);
        expandableHeightGridViewEventCol10.setExpanded(true);

        expandableHeightGridViewEventCol10.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 10);
            }
        });

        // Column 11
        gridAdapterEventCol11 = new GridAdapterEvent(context, dates, calendar, 11);
        expandableHeightGridViewEventCol11.setAdapter(gridAdapterEventCol11);
        expandableHeightGridViewEventCol11.setExpanded(true);

        expandableHeightGridViewEventCol11.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 11);
            }
        });

        // Column 12
        gridAdapterEventCol12 = new GridAdapterEvent(context, dates, calendar, 12);
        expandableHeightGridViewEventCol12.setAdapter(gridAdapterEventCol12);
        expandableHeightGridViewEventCol12.setExpanded(true);

        expandableHeightGridViewEventCol12.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 12);
            }
        });

        // Column 13
        gridAdapterEventCol13 = new GridAdapterEvent(context, dates, calendar, 13);
        // Column 13 is the first one hidden when the stored column count is 12.
        expandableHeightGridViewEventCol13.setAdapter(gridAdapterEventCol13);
        expandableHeightGridViewEventCol13.setExpanded(true);

        expandableHeightGridViewEventCol13.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 13);
            }
        });

        // Column 14
        gridAdapterEventCol14 = new GridAdapterEvent(context, dates, calendar, 14);
        expandableHeightGridViewEventCol14.setAdapter(gridAdapterEventCol14);
        expandableHeightGridViewEventCol14.setExpanded(true);

        expandableHeightGridViewEventCol14.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 14);
            }
        });

        // Column 15
        gridAdapterEventCol15 = new GridAdapterEvent(context, dates, calendar, 15);
        expandableHeightGridViewEventCol15.setAdapter(gridAdapterEventCol15);
        expandableHeightGridViewEventCol15.setExpanded(true);

        expandableHeightGridViewEventCol15.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 15);
            }
        });

        // Column 16
        gridAdapterEventCol16 = new GridAdapterEvent(context, dates, calendar, 16);
        expandableHeightGridViewEventCol16.setAdapter(gridAdapterEventCol16);
        expandableHeightGridViewEventCol16.setExpanded(true);

        expandableHeightGridViewEventCol16.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 16);
            }
        });

        // Column 17
        gridAdapterEventCol17 = new GridAdapterEvent(context, dates, calendar, 17);
        // Column 17 is the first one hidden when the stored column count is 16.
        expandableHeightGridViewEventCol17.setAdapter(gridAdapterEventCol17);
        expandableHeightGridViewEventCol17.setExpanded(true);

        expandableHeightGridViewEventCol17.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 17);
            }
        });

        // Column 18
        gridAdapterEventCol18 = new GridAdapterEvent(context, dates, calendar, 18);
        expandableHeightGridViewEventCol18.setAdapter(gridAdapterEventCol18);
        expandableHeightGridViewEventCol18.setExpanded(true);

        expandableHeightGridViewEventCol18.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 18);
            }
        });

        // Column 19
        gridAdapterEventCol19 = new GridAdapterEvent(context, dates, calendar, 19);
        expandableHeightGridViewEventCol19.setAdapter(gridAdapterEventCol19);
        expandableHeightGridViewEventCol19.setExpanded(true);

        expandableHeightGridViewEventCol19.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 19);
            }
        });

        // Column 20
        gridAdapterEventCol20 = new GridAdapterEvent(context, dates, calendar, 20);
        // Column 20 is visible only when the stored count is not 8, 12 or 16, because the switch
        // in initializeLayout hides nothing in that case.
        expandableHeightGridViewEventCol20.setAdapter(gridAdapterEventCol20);
        expandableHeightGridViewEventCol20.setExpanded(true);

        expandableHeightGridViewEventCol20.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SystemClock.elapsedRealtime() - timeLastClick < 1300) {
                    return;
                }
                timeLastClick = SystemClock.elapsedRealtime();

                event(parent, position, 20);
            }
        });

    }

    /**
     * Like the one-argument constructor, passes straight to LinearLayout.
     */
    public CheckInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opens every preferences file, resets both mode flags, inflates the themed table into this
     * view, finds the views, applies the column count and may start ads. The constructor calls it
     * before anything else touches a view field.
     */
    public void initializeLayout() {
        // The inflater comes from `context`, so the constructor has to have set that field.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPreferencesFirstStart = context.getSharedPreferences(FIRST_START, Context.MODE_PRIVATE);
        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        sharedPreferencesSIM = context.getSharedPreferences(SIM_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferencesTransferEvent = context.getSharedPreferences(TRANSFER_EVENT, Context.MODE_PRIVATE);
        // Both mode flags are written false whenever the layout is built, so a mode left on in
        // storage does not carry into a new view. apply() writes to disk later but changes the
        // in-memory value at once, so the reads below already see false.
        sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
        sharedPreferencesCopy = context.getSharedPreferences(COPY_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferencesWaitingList = context.getSharedPreferences(WAITING_LIST_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
        View view = null;

        // Picks the table layout by theme; the same ids are then looked up in either one, so both
        // layouts have to define all of them.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals(
                "purple")) {
            // Inflating with this as root attaches the table to this view and returns this view
            // itself, so the findViewById calls search this view.
            view = inflater.inflate(R.layout.check_in_table, this);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals(
                "tiffany")) {
            view = inflater.inflate(R.layout.check_in_table_tiffany, this);
        } else {
            view = inflater.inflate(R.layout.check_in_table, this);
        }

        imageViewPreviousMonth = view.findViewById(R.id.imageViewPreviousMonth);
        imageViewNextMonth = view.findViewById(R.id.imageViewNextMonth);
        textViewMonth = view.findViewById(R.id.textViewMonth);
        textViewCopy = view.findViewById(R.id.textViewCopy);
        imageViewCopy = view.findViewById(R.id.imageViewCopy);
        scrollViewMain = view.findViewById(R.id.scrollViewMain);
        imageViewWaitingList = view.findViewById(R.id.imageViewWaitingList);
        // Runs after imageViewWaitingList is found and sharedPreferencesWaitingList is opened,
        // both of which it uses.
        showHideWaitingList();

        expandableHeightGridViewDates = view.findViewById(R.id.expandableHeightGridViewDates);

        // GridViews for the event columns
        expandableHeightGridViewEventCol1 = view.findViewById(R.id.expandableHeightGridViewEventCol1);
        expandableHeightGridViewEventCol2 = view.findViewById(R.id.expandableHeightGridViewEventCol2);
        expandableHeightGridViewEventCol3 = view.findViewById(R.id.expandableHeightGridViewEventCol3);
        expandableHeightGridViewEventCol4 = view.findViewById(R.id.expandableHeightGridViewEventCol4);
        expandableHeightGridViewEventCol5 = view.findViewById(R.id.expandableHeightGridViewEventCol5);
        expandableHeightGridViewEventCol6 = view.findViewById(R.id.expandableHeightGridViewEventCol6);
        expandableHeightGridViewEventCol7 = view.findViewById(R.id.expandableHeightGridViewEventCol7);
        expandableHeightGridViewEventCol8 = view.findViewById(R.id.expandableHeightGridViewEventCol8);
        expandableHeightGridViewEventCol9 = view.findViewById(R.id.expandableHeightGridViewEventCol9);
        expandableHeightGridViewEventCol10 = view.findViewById(R.id.expandableHeightGridViewEventCol10);
        expandableHeightGridViewEventCol11 = view.findViewById(R.id.expandableHeightGridViewEventCol11);
        expandableHeightGridViewEventCol12 = view.findViewById(R.id.expandableHeightGridViewEventCol12);
        expandableHeightGridViewEventCol13 = view.findViewById(R.id.expandableHeightGridViewEventCol13);
        expandableHeightGridViewEventCol14 = view.findViewById(R.id.expandableHeightGridViewEventCol14);
        expandableHeightGridViewEventCol15 = view.findViewById(R.id.expandableHeightGridViewEventCol15);
        expandableHeightGridViewEventCol16 = view.findViewById(R.id.expandableHeightGridViewEventCol16);
        expandableHeightGridViewEventCol17 = view.findViewById(R.id.expandableHeightGridViewEventCol17);
        expandableHeightGridViewEventCol18 = view.findViewById(R.id.expandableHeightGridViewEventCol18);
        expandableHeightGridViewEventCol19 = view.findViewById(R.id.expandableHeightGridViewEventCol19);
        expandableHeightGridViewEventCol20 = view.findViewById(R.id.expandableHeightGridViewEventCol20);

        // fast scroll down Main ScrollView
        scrollViewMain.fullScroll(FOCUS_DOWN);
        scrollViewMain.setSmoothScrollingEnabled(true);

        // hiding columns that are not set in settings
        int columns = sharedPreferences.getInt(String.valueOf(COLUMNS), COLUMNS);
        // The count was read as an int under the key "8" with 8 as default. Example: a stored 12
        // makes case 12 hide columns 13 to 20, leaving 1 to 12 visible; a value other than 8, 12
        // or 16 matches no case, so all twenty stay visible.
        switch (columns) {
            case 8: // if 8
                expandableHeightGridViewEventCol9.setVisibility(GONE);
                expandableHeightGridViewEventCol10.setVisibility(GONE);
                expandableHeightGridViewEventCol11.setVisibility(GONE);
                expandableHeightGridViewEventCol12.setVisibility(GONE);
                expandableHeightGridViewEventCol13.setVisibility(GONE);
                expandableHeightGridViewEventCol14.setVisibility(GONE);
                expandableHeightGridViewEventCol15.setVisibility(GONE);
                expandableHeightGridViewEventCol16.setVisibility(GONE);
                expandableHeightGridViewEventCol17.setVisibility(GONE);
                expandableHeightGridViewEventCol18.setVisibility(GONE);
                expandableHeightGridViewEventCol19.setVisibility(GONE);
                expandableHeightGridViewEventCol20.setVisibility(GONE);
                break;
            case 12: // if 12
                expandableHeightGridViewEventCol13.setVisibility(GONE);
                expandableHeightGridViewEventCol14.setVisibility(GONE);
                expandableHeightGridViewEventCol15.setVisibility(GONE);
                expandableHeightGridViewEventCol16.setVisibility(GONE);
                expandableHeightGridViewEventCol17.setVisibility(GONE);
                expandableHeightGridViewEventCol18.setVisibility(GONE);
                expandableHeightGridViewEventCol19.setVisibility(GONE);
                expandableHeightGridViewEventCol20.setVisibility(GONE);
                break;
            case 16: // if 16
                expandableHeightGridViewEventCol17.setVisibility(GONE);
                expandableHeightGridViewEventCol18.setVisibility(GONE);
                expandableHeightGridViewEventCol19.setVisibility(GONE);
                expandableHeightGridViewEventCol20.setVisibility(GONE);
                break;
        }

        // Ads start only when CLIENT_SECOND_ID is 1, which is also what a missing key reads as,
        // and SHOW_ADS was stored true; the completion callback does nothing.
        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 1) {
            if (sharedPreferencesFirstStart.getBoolean(SHOW_ADS, false)) {
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            }
        }
    }

    /**
     * Rebuilds `dates` for the month in `calendar`, updates the title and schedules the scroll. It
     * does not notify the adapters; the arrow listeners call notifyAdapters after it.
     */
    public void setUpCalendar() {
        // Calendar.MONTH runs from 0 to 11, so month_names needs twelve entries in calendar order;
        // MONTH 2 takes element 2. The year comes from yearFormat, not from the array.
        String calendarDate = getContext().getResources().getStringArray(R.array.month_names)[calendar.get(Calendar.MONTH)] + " " + yearFormat.format(calendar.getTime());
        textViewMonth.setText(calendarDate);
        dates.clear();
        // Works on a clone so stepping through the days leaves the shown calendar's day untouched.
        Calendar monthCalendar = (Calendar) calendar.clone();
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Stops once the list holds as many entries as the month has days, which is 28, 29, 30 or
        // 31. Each entry keeps the time of day the calendar was created with, since only the day
        // field is set.
        while (dates.size() < calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            dates.add(monthCalendar.getTime());
            monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        scroll();
    }

    /**
     * For a date tap. While a mode flag is on, the tap only cancels that mode, with the same steps
     * as the copy text. Otherwise it builds a dialog with the day's named rows, the sums of
     * income, tips and direct expenses, and a button that toggles the day's weekend mark.
     */
    public void day(AdapterView<?> parent, int position) {
        if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("purple")) {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("tiffany")) {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent_Tiffany));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }
            sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
            textViewCopy.setText(R.string.textview_copy_seats);
            imageViewCopy.setVisibility(VISIBLE);
            Toast.makeText(
                    context,
                    getResources().getString(R.string.toast_transfer_canceled),
                    Toast.LENGTH_SHORT).show();
        } else if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("purple")) {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("tiffany")) {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent_Tiffany));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                textViewCopy.setTextColor(ContextCompat.getColor(
                        context,
                        R.color.colorAccent));
                textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }
            sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
            textViewCopy.setText(R.string.textview_copy_seats);
            imageViewCopy.setVisibility(VISIBLE);
            Toast.makeText(
                    context,
                    getResources().getString(R.string.toast_note_canceled),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Cancelable dialog; its view is inflated from the theme's day layout, using the
            // tapped grid's context.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setCancelable(true);
            View dialogView = null;
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("purple")) {
                dialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_day, null);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("tiffany")) {
                dialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_day_tiffany, null);
            } else {
                dialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_day, null);
            }


            // All of these views are looked up in the inflated dialog, so both day layouts have to
            // define every one of these ids.
            ConstraintLayout constraintLayoutIncome = dialogView.findViewById(R.id.constraintLayoutIncome);
            ConstraintLayout constraintLayoutTips = dialogView.findViewById(R.id.constraintLayoutTips);
            ConstraintLayout constraintLayoutExpenses = dialogView.findViewById(R.id.constraintLayoutExpenses);
            TextView textViewDayIncomeTitle = dialogView.findViewById(R.id.textViewDayIncomeTitle);
            TextView textViewDayTipsTitle = dialogView.findViewById(R.id.textViewDayTipsTitle);
            TextView textViewDayExpensesTitle = dialogView.findViewById(R.id.textViewDayExpensesTitle);
            TextView textViewDateDay = dialogView.findViewById(R.id.textViewDateDay);
            TextView textViewEventsQuantity = dialogView.findViewById(R.id.textViewEventsQuantity);
            TextView textViewDayIncome = dialogView.findViewById(R.id.textViewDayIncome);
            TextView textViewDayTips = dialogView.findViewById(R.id.textViewDayTips);
            TextView textViewDayExpenses = dialogView.findViewById(R.id.textViewDayExpenses);
            TextView textViewButtonMakeWeekend = dialogView.findViewById(R.id.textViewButtonMakeWeekend);
            ImageView imageViewCurrencyIconIncome = dialogView.findViewById(R.id.imageViewCurrencyIconDayIncome);
            ImageView imageViewCurrencyIconTips = dialogView.findViewById(R.id.imageViewCurrencyIconDayTips);
            ImageView imageViewCurrencyIconExpenses = dialogView.findViewById(R.id.imageViewCurrencyIconDayExpenses);

            // position indexes `dates`, so the title shows day position+1 of the shown month.
            textViewDateDay.setText(simpleDateFormat.format(dates.get(position)));

            // Two forms of the same day: yyyy-MM-dd for the database queries, the long display
            // form attached to each listed row.
            String dayToReadIncomeExpenses = eventDateFormat.format(dates.get(position));
            String dayToAdd = simpleDateFormat.format(dates.get(position));


            ArrayList<Object> arrayListEvents = new ArrayList<>();
            ListView listViewDates = dialogView.findViewById(R.id.listViewDayEvents);
            // The list adapter is bound to arrayListEvents and filled through add() in the cursor
            // loop below.
            AdapterDayEvents adapterDayEvents = null;
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("purple")) {
                adapterDayEvents = new AdapterDayEvents(context, R.layout.list_date_events, arrayListEvents);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,
                    "purple").equals("tiffany")) {
                adapterDayEvents = new AdapterDayEvents(context, R.layout.list_date_events_tiffany, arrayListEvents);
            } else {
                adapterDayEvents = new AdapterDayEvents(context, R.layout.list_date_events, arrayListEvents);
            }
            listViewDates.setAdapter(adapterDayEvents);
            // A local helper that shadows the field; it stays open for the four queries and
            // readWeekend and is closed before the dialog appears.
            DBHelper dbHelper = new DBHelper(context);
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            // Only rows with a non-empty name are listed, ordered by time. Columns are read by
            // position (2 time, 4 name, 5 phone, 6 service), so they depend on the column order
            // of the checkin table.
            Cursor cursor = database.rawQuery("SELECT * FROM checkin WHERE date = '"
                    + dayToReadIncomeExpenses + "' AND name != '' ORDER BY time", null);
            // With at least one named row for the day, the "no events" text is hidden and the
            // three totals sections are shown; with none, the text is set to
            // no_events_for_that_day and the sections keep the visibility their layout gives them.
            if (cursor.getCount() != 0) {
                textViewEventsQuantity.setVisibility(GONE);
                constraintLayoutIncome.setVisibility(VISIBLE);
                constraintLayoutTips.setVisibility(VISIBLE);
                constraintLayoutExpenses.setVisibility(VISIBLE);
                textViewDayIncomeTitle.setVisibility(VISIBLE);
                textViewDayTipsTitle.setVisibility(VISIBLE);
                textViewDayExpensesTitle.setVisibility(VISIBLE);
                // moveToFirst succeeds here because the count is non-zero; each row becomes one
                // DataProviderDayEvents added to the adapter in time order.
                if (cursor.moveToFirst()) {
                    do {
                        String tempTime = cursor.getString(2);
                        // Apostrophes are stripped from name and service before display.
                        String tempName = cursor.getString(4).replace("'", "");
                        String tempService = cursor.getString(6).replace("'", "");
                        String tempPhone = cursor.getString(5);
                        // Every listed row gets the tapped day in display form rather than a value
                        // from the database.
                        String tempDate = dayToAdd;

                        adapterDayEvents.add(new DataProviderDayEvents(
                                tempTime,
                                tempName,
                                tempService,
                                tempPhone,
                                tempDate
                        ));
                    } while (cursor.moveToNext());
                }
            } else {
                StringBuilder stringBuilderQuantity = new StringBuilder();
                stringBuilderQuantity.append(getContext().getResources().getString(R.string.no_events_for_that_day));
                textViewEventsQuantity.setText(stringBuilderQuantity.toString());
            }
            cursor.close();

            // The aggregate returns a single row, so the count check passes; when no row has this
            // date the sum is SQL NULL rather than 0. The sums cover every row of the date,
            // including rows with an empty name that the list above leaves out.
            cursor = database.rawQuery("SELECT SUM(income) FROM checkin WHERE date = '"
                    + dayToReadIncomeExpenses + "'", null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                textViewDayIncome.setText(cursor.getString(
                        0));
            } else {
                textViewDayIncome.setText("0");
            }
            cursor.close();

            // Same single-row pattern for tips.
            cursor = database.rawQuery("SELECT SUM(tips) FROM checkin WHERE date = '"
                    + dayToReadIncomeExpenses + "'", null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                textViewDayTips.setText(cursor.getString(
                        0));
            } else {
                textViewDayTips.setText("0");
            }
            cursor.close();

            // And for direct expenses. Each cursor is closed before the next query reuses the
            // variable.
            cursor = database.rawQuery("SELECT SUM(directexpenses) FROM checkin WHERE date = '"
                    + dayToReadIncomeExpenses + "'", null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                textViewDayExpenses.setText(cursor.getString(
                        0));
            } else {
                textViewDayExpenses.setText("0");
            }
            cursor.close();

            // readWeekend returns a string for the date; the day counts as a weekend when that
            // string equals the date itself. The result sits in a one-element final array because
            // the anonymous listener below can only read final variables.
            final String finalDayToReadIncomeExpenses_1 = eventDateFormat.format(dates.get(position));
            final String[] finalTempReadWeekend = {dbHelper.readWeekend(finalDayToReadIncomeExpenses_1)};
            // Only a weekend changes the button text, to do_working_day; otherwise the layout's
            // own text stays.
            if (finalTempReadWeekend[0].equals(finalDayToReadIncomeExpenses_1)) {
                textViewButtonMakeWeekend.setText(context.getResources().getString(R.string.do_working_day));
            }
            // Closed here because the button's listener later opens its own helper through
            // addWeekend or removeWeekend.
            dbHelper.close();

            // The currency key is "RUB" and so is its default; the four listed codes choose income
            // and expense icons, tips reusing the income icon, and any other code leaves the
            // layout's icons in place.
            switch (sharedPreferences.getString(CURRENCY, "RUB")) {
                case "RUB":
                    imageViewCurrencyIconIncome.setBackgroundResource(R.drawable.rub_inc);
                    imageViewCurrencyIconTips.setBackgroundResource(R.drawable.rub_inc);
                    imageViewCurrencyIconExpenses.setBackgroundResource(R.drawable.rub_exp);
                    break;
                case "EUR":
                    imageViewCurrencyIconIncome.setBackgroundResource(R.drawable.eur_inc);
                    imageViewCurrencyIconTips.setBackgroundResource(R.drawable.eur_inc);
                    imageViewCurrencyIconExpenses.setBackgroundResource(R.drawable.eur_exp);
                    break;
                case "USD":
                    imageViewCurrencyIconIncome.setBackgroundResource(R.drawable.usd_inc);
                    imageViewCurrencyIconTips.setBackgroundResource(R.drawable.usd_inc);
                    imageViewCurrencyIconExpenses.setBackgroundResource(R.drawable.usd_exp);
                    break;
                case "UAH":
                    imageViewCurrencyIconIncome.setBackgroundResource(R.drawable.uah_inc);
                    imageViewCurrencyIconTips.setBackgroundResource(R.drawable.uah_inc);
                    imageViewCurrencyIconExpenses.setBackgroundResource(R.drawable.uah_exp);
                    break;
            }

            // Toggles the mark decided when the dialog opened: a weekend day is cleared, a working
            // day is marked. Either way the dialog closes and all grids are refreshed so the
            // change shows.
            textViewButtonMakeWeekend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalDayToReadIncomeExpenses_1.equals(finalTempReadWeekend[0])) {
                        removeWeekend(finalDayToReadIncomeExpenses_1);
                        // alertDialog is assigned below before show(), so it refers to this dialog
                        // by the time the button can be tapped; a later day() call replaces it.
                        alertDialog.dismiss();
                        notifyAdapters();
                    } else {
                        addWeekend(finalDayToReadIncomeExpenses_1);
                        alertDialog.dismiss();
                        notifyAdapters();
                    }
                }
            });

            dialogBuilder.setView(dialogView);
            alertDialog = dialogBuilder.create();
            // requireNonNull throws at once if the dialog has no window; otherwise the window
            // background is set to transparent.
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            alertDialog.show();
        }
    }

    /**
     * Handles a tap on column col at row position in three modes. With TRANSFER_SWITCH on, the
     * target seat is checked and a bundle under "requestKeyNewData" is sent; with
     * WAITING_LIST_SWITCH on, the seat is checked and a bundle under
     * "requestKeyEventPositionColumn" is sent; otherwise that second bundle goes out unchecked.
     * Every path that opens EventDialog sets the fragment result first.
     */
    private void event(AdapterView<?> parent, int position, int col) {
        if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) {
            DBHelper dbHelper = new DBHelper(getContext());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // getId receives the column number, the day in yyyy-MM-dd form and the open database;
            // an empty cursor leads to the no-row branch below.
            Cursor cursor = dbHelper.getId(col, eventDateFormat.format(dates.get(position)), database);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Column 0 of the getId row is the id passed to readEvent and sent back in the
                // bundle as "id".
                long tempIdLong = cursor.getLong(0);
                Cursor cursor1 = dbHelper.readEvent(tempIdLong, database);

                cursor1.moveToFirst();
                // The time comes from the getId row (cursor), while name and phone come from the
                // readEvent row (cursor1).
                String tempTime = cursor.getString(2);
                String tempNameRecurring = cursor1.getString(4);
                String tempPhoneRecurring = cursor1.getString(5);
                cursor1.close();

                // A row that exists for this column and date counts as a free seat only when both
                // its name and phone are empty strings. Any other content blocks the transfer with
                // the "seat is taken" toast.
                if (tempNameRecurring.equals("") &&
                        tempPhoneRecurring.equals("")) {
                    Bundle result = new Bundle();
                    result.putInt("newPosition", position);
                    result.putInt("newColumn", col);
                    result.putString("newDateEDF", eventDateFormat.format(dates.get(position)));
                    result.putString("newDateSDF", simpleDateFormat.format(dates.get(position)));
                    // The previous day's date, or the same day at position 0, since `dates` has no
                    // earlier entry for the first of the month. Example: position 4 (day 5) sends
                    // day 4; position 0 (day 1) sends day 1 again.
                    result.putString("newDateEDF_1", (position > 0) ? eventDateFormat.format(dates.get(position - 1)) : eventDateFormat.format(dates.get(position)));
                    Calendar dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(dates.get(position));
                    // Whole seconds by integer division, dropping the milliseconds: 1234567 ms
                    // becomes 1234. The Date carries the time of day the calendar was created
                    // with, not midnight.
                    result.putLong("newDateinseconds", dateCalendar.getTimeInMillis() / 1000);
                    result.putString("time", tempTime);
                    // transferOnTime is true on this path, where a row was found, and is sent with
                    // that row's time and id; the branch without a row sends false and omits both
                    // keys.
                    result.putBoolean("transferOnTime", true);
                    result.putLong("id", tempIdLong);
                    FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                    // The result is set before show(); the FragmentManager keeps a result until a
                    // listener for its key is registered, so it is not lost while the dialog
                    // starts.
                    fragmentManager.setFragmentResult("requestKeyNewData", result);
                    new EventDialog().show(fragmentManager, "EventDialog");
                } else {
                    // Shown when the found row's name or phone is non-empty; nothing is sent and
                    // TRANSFER_SWITCH stays on.
                    Toast.makeText(
                            context,
                            R.string.toast_seat_is_taken,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // No row for this cell: the transfer bundle is sent with transferOnTime false and
                // without time or id.
                Bundle result = new Bundle();
                result.putInt("newPosition", position);
                result.putInt("newColumn", col);
                result.putString("newDateEDF", eventDateFormat.format(dates.get(position)));
                result.putString("newDateSDF", simpleDateFormat.format(dates.get(position)));
                result.putString("newDateEDF_1", (position > 0) ? eventDateFormat.format(dates.get(position - 1)) : eventDateFormat.format(dates.get(position)));
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(dates.get(position));
                result.putLong("newDateinseconds", dateCalendar.getTimeInMillis() / 1000);
                result.putBoolean("transferOnTime", false);
                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                fragmentManager.setFragmentResult("requestKeyNewData", result);
                new EventDialog().show(fragmentManager, "EventDialog");
            }
            // Closed after either branch; cursor1 was already closed inside the found-row branch.
            cursor.close();
            dbHelper.close();
        } else if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
            DBHelper dbHelper = new DBHelper(getContext());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Cursor cursor = dbHelper.getId(col, eventDateFormat.format(dates.get(position)), database);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                long tempIdLong = cursor.getLong(0);
                Cursor cursor1 = dbHelper.readEvent(tempIdLong, database);

                cursor1.moveToFirst();
                String tempNameRecurring = cursor1.getString(4);
                String tempPhoneRecurring = cursor1.getString(5);
                cursor1.close();

                if (tempNameRecurring.equals("") &&
                        tempPhoneRecurring.equals("")) {
                    Bundle result = new Bundle();
                    result.putInt("position", position);
                    result.putInt("column", col);
                    result.putString("dateEDF", eventDateFormat.format(dates.get(position)));
                    result.putString("dateSDF", simpleDateFormat.format(dates.get(position)));
                    result.putString("dateEDF_1", (position > 0) ? eventDateFormat.format(dates.get(position - 1)) : eventDateFormat.format(dates.get(position)));
                    Calendar dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(dates.get(position));
                    result.putLong("dateinseconds", dateCalendar.getTimeInMillis() / 1000);
                    FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                    fragmentManager.setFragmentResult("requestKeyEventPositionColumn", result);
                    new EventDialog().show(fragmentManager, "EventDialog");
                } else {
                    Toast.makeText(
                            context,
                            R.string.toast_seat_is_taken,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Bundle result = new Bundle();
                result.putInt("position", position);
                result.putInt("column", col);
                result.putString("dateEDF", eventDateFormat.format(dates.get(position)));
                result.putString("dateSDF", simpleDateFormat.format(dates.get(position)));
                result.putString("dateEDF_1", (position > 0) ? eventDateFormat.format(dates.get(position - 1)) : eventDateFormat.format(dates.get(position)));
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(dates.get(position));
                result.putLong("dateinseconds", dateCalendar.getTimeInMillis() / 1000);
                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                fragmentManager.setFragmentResult("requestKeyEventPositionColumn", result);
                new EventDialog().show(fragmentManager, "EventDialog");
            }
            cursor.close();
            dbHelper.close();
        } else {
            // Normal mode: no database lookup, the dialog opens for the cell whatever it holds.
            Bundle result = new Bundle();
            result.putInt("position", position);
            result.putInt("column", col);
            result.putString("dateEDF", eventDateFormat.format(dates.get(position)));
            result.putString("dateSDF", simpleDateFormat.format(dates.get(position)));
            result.putString("dateEDF_1", (position > 0) ? eventDateFormat.format(dates.get(position - 1)) : eventDateFormat.format(dates.get(position)));
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(dates.get(position));
            result.putLong("dateinseconds", dateCalendar.getTimeInMillis() / 1000);
            FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
            fragmentManager.setFragmentResult("requestKeyEventPositionColumn", result);
            new EventDialog().show(fragmentManager, "EventDialog");
        }
    }


    /**
     * Puts a new helper into the shared field, marks the date through dbHelper.addWeekend on a
     * writable database, and closes the helper.
     */
    public void addWeekend(String date) {
        dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        dbHelper.addWeekend(date, database);
        dbHelper.close();
    }

    /**
     * Same pattern as addWeekend, but dbHelper.removeWeekend is given only the date.
     */
    public void removeWeekend(String date) {
        dbHelper = new DBHelper(context);
        dbHelper.removeWeekend(date);
        dbHelper.close();
    }

    /**
     * Returns the weekend marker for the day at position, read through the field dbHelper, which
     * copyWithoutWeekends sets just before calling it. Any exception yields "". Example: in a
     * 30-day month `dates` has 30 entries, so position 30 makes dates.get throw and the call
     * returns "".
     */
    private String weekendString(int position) {
        String string = "";
        try {
            string = dbHelper.readWeekend(eventDateFormat.format(dates.get(position)));
        } catch (Exception e) {
            return string;
        }
        return string;
    }

    /**
     * Like copy(), but each getTimesWithoutWeekends call also receives the day's marker from
     * weekendString. The resulting text lists each day that has a non-empty time and is placed on
     * the clipboard, with a toast telling whether any time was found.
     */
    private void copyWithoutWeekends() {
        // "00" pads to two digits; Calendar.MONTH is 0-based, so index 2 becomes "03" and index 10
        // becomes "11".
        DecimalFormat formatter = new DecimalFormat("00");
        String month = formatter.format(calendar.get(Calendar.MONTH) + 1);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Header title: the month name from month_names plus the year, built as in setUpCalendar.
        String calendarDate = getContext().getResources().getStringArray(R.array.month_names)[calendar.get(Calendar.MONTH)] + " "
                + yearFormat.format(calendar.getTime());
        String day01 = "";
        String day02 = "";
        String day03 = "";
        String day04 = "";
        String day05 = "";
        String day06 = "";
        String day07 = "";
        String day08 = "";
        String day09 = "";
        String day10 = "";
        String day11 = "";
        String day12 = "";
        String day13 = "";
        String day14 = "";
        String day15 = "";
        String day16 = "";
        String day17 = "";
        String day18 = "";
        String day19 = "";
        String day20 = "";
        String day21 = "";
        String day22 = "";
        String day23 = "";
        String day24 = "";
        String day25 = "";
        String day26 = "";
        String day27 = "";
        String day28 = "";
        String day29 = "";
        String day30 = "";
        String day31 = "";
        String[] tempStringArray01WO;
        String[] tempStringArray02WO;
        String[] tempStringArray03WO;
        String[] tempStringArray04WO;
        String[] tempStringArray05WO;
        String[] tempStringArray06WO;
        String[] tempStringArray07WO;
        String[] tempStringArray08WO;
        String[] tempStringArray09WO;
        String[] tempStringArray10WO;
        String[] tempStringArray11WO;
        String[] tempStringArray12WO;
        String[] tempStringArray13WO;
        String[] tempStringArray14WO;
        String[] tempStringArray15WO;
        String[] tempStringArray16WO;
        String[] tempStringArray17WO;
        String[] tempStringArray18WO;
        String[] tempStringArray19WO;
        String[] tempStringArray20WO;
        String[] tempStringArray21WO;
        String[] tempStringArray22WO;
        String[] tempStringArray23WO;
        String[] tempStringArray24WO;
        String[] tempStringArray25WO;
        String[] tempStringArray26WO;
        String[] tempStringArray27WO;
        String[] tempStringArray28WO;
        String[] tempStringArray29WO;
        String[] tempStringArray30WO;
        String[] tempStringArray31WO;
        // The field has to be assigned here, before the calls below, because weekendString reads
        // that same field.
        dbHelper = new DBHelper(context);
        // Day strings "01" to "31" are queried for every month; weekendString(i) belongs to day
        // i+1, so days past the month's end receive "" as their marker.
        tempStringArray01WO = dbHelper.getTimesWithoutWeekends("01", month, year, weekendString(0));
        tempStringArray02WO = dbHelper.getTimesWithoutWeekends("02", month, year, weekendString(1));
        tempStringArray03WO = dbHelper.getTimesWithoutWeekends("03", month, year, weekendString(2));
        tempStringArray04WO = dbHelper.getTimesWithoutWeekends("04", month, year, weekendString(3));
        tempStringArray05WO = dbHelper.getTimesWithoutWeekends("05", month, year, weekendString(4));
        tempStringArray06WO = dbHelper.getTimesWithoutWeekends("06", month, year, weekendString(5));
        tempStringArray07WO = dbHelper.getTimesWithoutWeekends("07", month, year, weekendString(6));
        tempStringArray08WO = dbHelper.getTimesWithoutWeekends("08", month, year, weekendString(7));
        tempStringArray09WO = dbHelper.getTimesWithoutWeekends("09", month, year, weekendString(8));
        tempStringArray10WO = dbHelper.getTimesWithoutWeekends("10", month, year, weekendString(9));
        tempStringArray11WO = dbHelper.getTimesWithoutWeekends("11", month, year, weekendString(10));
        tempStringArray12WO = dbHelper.getTimesWithoutWeekends("12", month, year, weekendString(11));
        tempStringArray13WO = dbHelper.getTimesWithoutWeekends("13", month, year, weekendString(12));
        tempStringArray14WO = dbHelper.getTimesWithoutWeekends("14", month, year, weekendString(13));
        tempStringArray15WO = dbHelper.getTimesWithoutWeekends("15", month, year, weekendString(14));
        tempStringArray16WO = dbHelper.getTimesWithoutWeekends("16", month, year, weekendString(15));
        tempStringArray17WO = dbHelper.getTimesWithoutWeekends("17", month, year, weekendString(16));
        tempStringArray18WO = dbHelper.getTimesWithoutWeekends("18", month, year, weekendString(17));
        tempStringArray19WO = dbHelper.getTimesWithoutWeekends("19", month, year, weekendString(18));
        tempStringArray20WO = dbHelper.getTimesWithoutWeekends("20", month, year, weekendString(19));
        tempStringArray21WO = dbHelper.getTimesWithoutWeekends("21", month, year, weekendString(20));
        tempStringArray22WO = dbHelper.getTimesWithoutWeekends("22", month, year, weekendString(21));
        tempStringArray23WO = dbHelper.getTimesWithoutWeekends("23", month, year, weekendString(22));
        tempStringArray24WO = dbHelper.getTimesWithoutWeekends("24", month, year, weekendString(23));
        tempStringArray25WO = dbHelper.getTimesWithoutWeekends("25", month, year, weekendString(24));
        tempStringArray26WO = dbHelper.getTimesWithoutWeekends("26", month, year, weekendString(25));
        tempStringArray27WO = dbHelper.getTimesWithoutWeekends("27", month, year, weekendString(26));
        tempStringArray28WO = dbHelper.getTimesWithoutWeekends("28", month, year, weekendString(27));
        tempStringArray29WO = dbHelper.getTimesWithoutWeekends("29", month, year, weekendString(28));
        tempStringArray30WO = dbHelper.getTimesWithoutWeekends("30", month, year, weekendString(29));
        tempStringArray31WO = dbHelper.getTimesWithoutWeekends("31", month, year, weekendString(30));
        // All 31 queries share one helper, closed before the strings are built.
        dbHelper.close();
        // Each day becomes a new-line segment with day, month, weekday and times, or "" when none
        // of its times is non-empty.
        day01 = buildEventsString("01", month, tempStringArray01WO);
        day02 = buildEventsString("02", month, tempStringArray02WO);
        day03 = buildEventsString("03", month, tempStringArray03WO);
        day04 = buildEventsString("04", month, tempStringArray04WO);
        day05 = buildEventsString("05", month, tempStringArray05WO);
        day06 = buildEventsString("06", month, tempStringArray06WO);
        day07 = buildEventsString("07", month, tempStringArray07WO);
        day08 = buildEventsString("08", month, tempStringArray08WO);
        day09 = buildEventsString("09", month, tempStringArray09WO);
        day10 = buildEventsString("10", month, tempStringArray10WO);
        day11 = buildEventsString("11", month, tempStringArray11WO);
        day12 = buildEventsString("12", month, tempStringArray12WO);
        day13 = buildEventsString("13", month, tempStringArray13WO);
        day14 = buildEventsString("14", month, tempStringArray14WO);
        day15 = buildEventsString("15", month, tempStringArray15WO);
        day16 = buildEventsString("16", month, tempStringArray16WO);
        day17 = buildEventsString("17", month, tempStringArray17WO);
        day18 = buildEventsString("18", month, tempStringArray18WO);
        day19 = buildEventsString("19", month, tempStringArray19WO);
        day20 = buildEventsString("20", month, tempStringArray20WO);
        day21 = buildEventsString("21", month, tempStringArray21WO);
        day22 = buildEventsString("22", month, tempStringArray22WO);
        day23 = buildEventsString("23", month, tempStringArray23WO);
        day24 = buildEventsString("24", month, tempStringArray24WO);
        day25 = buildEventsString("25", month, tempStringArray25WO);
        day26 = buildEventsString("26", month, tempStringArray26WO);
        day27 = buildEventsString("27", month, tempStringArray27WO);
        day28 = buildEventsString("28", month, tempStringArray28WO);
        day29 = buildEventsString("29", month, tempStringArray29WO);
        day30 = buildEventsString("30", month, tempStringArray30WO);
        day31 = buildEventsString("31", month, tempStringArray31WO);
        // Header text, the month title, a colon, then the non-empty day segments in day order,
        // each starting on its own line.
        String copyDays = getContext().getResources().getString(R.string.empty_seats_on) + " " + calendarDate + ":" + day01 + day02 + day03 + day04 + day05 + day06 + day07 + day08 + day09 + day10 + day11 +
                day12 + day13 + day14 + day15 + day16 + day17 + day18 + day19 + day20 + day21 + day22 + day23 + day24 + day25 + day26 + day27 + day28 + day29 + day30 + day31;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // All 31 segments empty means no day had a non-empty time; the clipboard then still gets
        // the header, followed on a new line by the no_empty_seats text.
        if (!(day01 + day02 + day03 + day04 + day05 + day06 + day07 + day08 + day09 + day10 + day11 +
                day12 + day13 + day14 + day15 + day16 + day17 + day18 + day19 + day20 + day21 + day22 + day23 +
                day24 + day25 + day26 + day27 + day28 + day29 + day30 + day31).equals("")) {
            // The clip label is an empty string; the clipboard is written only when the service
            // lookup returned non-null.
            ClipData clip = ClipData.newPlainText("", copyDays);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(
                    context,
                    getContext().getResources().getString(R.string.toast_empty_seats_was_copied),
                    Toast.LENGTH_SHORT).show();
        } else {
            ClipData clip = ClipData.newPlainText("",
                    copyDays + "\n" + getResources().getString(R.string.toast_no_empty_seats));
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(
                    context,
                    getContext().getResources().getString(R.string.toast_no_empty_seats),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same clipboard text as copyWithoutWeekends, but from dbHelper.getTimes, which is
     * given only day, month and year, with no weekend marker.
     */
    private void copy() {
        DecimalFormat formatter = new DecimalFormat("00");
        String month = formatter.format(calendar.get(Calendar.MONTH) + 1);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String calendarDate = getContext().getResources().getStringArray(R.array.month_names)[calendar.get(Calendar.MONTH)] + " "
                + yearFormat.format(calendar.getTime());
        String day01 = "";
        String day02 = "";
        String day03 = "";
        String day04 = "";
        String day05 = "";
        String day06 = "";
        String day07 = "";
        String day08 = "";
        String day09 = "";
        String day10 = "";
        String day11 = "";
        String day12 = "";
        String day13 = "";
        String day14 = "";
        String day15 = "";
        String day16 = "";
        String day17 = "";
        String day18 = "";
        String day19 = "";
        String day20 = "";
        String day21 = "";
        String day22 = "";
        String day23 = "";
        String day24 = "";
        String day25 = "";
        String day26 = "";
        String day27 = "";
        String day28 = "";
        String day29 = "";
        String day30 = "";
        String day31 = "";
        String[] tempStringArray01;
        String[] tempStringArray02;
        String[] tempStringArray03;
        String[] tempStringArray04;
        String[] tempStringArray05;
        String[] tempStringArray06;
        String[] tempStringArray07;
        String[] tempStringArray08;
        String[] tempStringArray09;
        String[] tempStringArray10;
        String[] tempStringArray11;
        String[] tempStringArray12;
        String[] tempStringArray13;
        String[] tempStringArray14;
        String[] tempStringArray15;
        String[] tempStringArray16;
        String[] tempStringArray17;
        String[] tempStringArray18;
        String[] tempStringArray19;
        String[] tempStringArray20;
        String[] tempStringArray21;
        String[] tempStringArray22;
        String[] tempStringArray23;
        String[] tempStringArray24;
        String[] tempStringArray25;
        String[] tempStringArray26;
        String[] tempStringArray27;
        String[] tempStringArray28;
        String[] tempStringArray29;
        String[] tempStringArray30;
        String[] tempStringArray31;
        // The shared field is reassigned here as well; weekendString is not used in this method.
        dbHelper = new DBHelper(context);
        // Thirty-one queries whatever the month length; day strings past its end still go to
        // getTimes.
        tempStringArray01 = dbHelper.getTimes("01", month, year);
        tempStringArray02 = dbHelper.getTimes("02", month, year);
        tempStringArray03 = dbHelper.getTimes("03", month, year);
        tempStringArray04 = dbHelper.getTimes("04", month, year);
        tempStringArray05 = dbHelper.getTimes("05", month, year);
        tempStringArray06 = dbHelper.getTimes("06", month, year);
        tempStringArray07 = dbHelper.getTimes("07", month, year);
        tempStringArray08 = dbHelper.getTimes("08", month, year);
        tempStringArray09 = dbHelper.getTimes("09", month, year);
        tempStringArray10 = dbHelper.getTimes("10", month, year);
        tempStringArray11 = dbHelper.getTimes("11", month, year);
        tempStringArray12 = dbHelper.getTimes("12", month, year);
        tempStringArray13 = dbHelper.getTimes("13", month, year);
        tempStringArray14 = dbHelper.getTimes("14", month, year);
        tempStringArray15 = dbHelper.getTimes("15", month, year);
        tempStringArray16 = dbHelper.getTimes("16", month, year);
        tempStringArray17 = dbHelper.getTimes("17", month, year);
        tempStringArray18 = dbHelper.getTimes("18", month, year);
        tempStringArray19 = dbHelper.getTimes("19", month, year);
        tempStringArray20 = dbHelper.getTimes("20", month, year);
        tempStringArray21 = dbHelper.getTimes("21", month, year);
        tempStringArray22 = dbHelper.getTimes("22", month, year);
        tempStringArray23 = dbHelper.getTimes("23", month, year);
        tempStringArray24 = dbHelper.getTimes("24", month, year);
        tempStringArray25 = dbHelper.getTimes("25", month, year);
        tempStringArray26 = dbHelper.getTimes("26", month, year);
        tempStringArray27 = dbHelper.getTimes("27", month, year);
        tempStringArray28 = dbHelper.getTimes("28", month, year);
        tempStringArray29 = dbHelper.getTimes("29", month, year);
        tempStringArray30 = dbHelper.getTimes("30", month, year);
        tempStringArray31 = dbHelper.getTimes("31", month, year);
        dbHelper.close();
        day01 = buildEventsString("01", month, tempStringArray01);
        day02 = buildEventsString("02", month, tempStringArray02);
        day03 = buildEventsString("03", month, tempStringArray03);
        day04 = buildEventsString("04", month, tempStringArray04);
        day05 = buildEventsString("05", month, tempStringArray05);
        day06 = buildEventsString("06", month, tempStringArray06);
        day07 = buildEventsString("07", month, tempStringArray07);
        day08 = buildEventsString("08", month, tempStringArray08);
        day09 = buildEventsString("09", month, tempStringArray09);
        day10 = buildEventsString("10", month, tempStringArray10);
        day11 = buildEventsString("11", month, tempStringArray11);
        day12 = buildEventsString("12", month, tempStringArray12);
        day13 = buildEventsString("13", month, tempStringArray13);
        day14 = buildEventsString("14", month, tempStringArray14);
        day15 = buildEventsString("15", month, tempStringArray15);
        day16 = buildEventsString("16", month, tempStringArray16);
        day17 = buildEventsString("17", month, tempStringArray17);
        day18 = buildEventsString("18", month, tempStringArray18);
        day19 = buildEventsString("19", month, tempStringArray19);
        day20 = buildEventsString("20", month, tempStringArray20);
        day21 = buildEventsString("21", month, tempStringArray21);
        day22 = buildEventsString("22", month, tempStringArray22);
        day23 = buildEventsString("23", month, tempStringArray23);
        day24 = buildEventsString("24", month, tempStringArray24);
        day25 = buildEventsString("25", month, tempStringArray25);
        day26 = buildEventsString("26", month, tempStringArray26);
        day27 = buildEventsString("27", month, tempStringArray27);
        day28 = buildEventsString("28", month, tempStringArray28);
        day29 = buildEventsString("29", month, tempStringArray29);
        day30 = buildEventsString("30", month, tempStringArray30);
        day31 = buildEventsString("31", month, tempStringArray31);
        // Same text layout as in copyWithoutWeekends: header, title, colon and the day segments in
        // order.
        String copyDays = getContext().getResources().getString(R.string.empty_seats_on) + " " + calendarDate + ":" + day01 + day02 + day03 + day04 + day05 + day06 + day07 + day08 + day09 + day10 + day11 +
                day12 + day13 + day14 + day15 + day16 + day17 + day18 + day19 + day20 + day21 + day22 + day23 + day24 + day25 + day26 + day27 + day28 + day29 + day30 + day31;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (!(day01 + day02 + day03 + day04 + day05 + day06 + day07 + day08 + day09 + day10 + day11 +
                day12 + day13 + day14 + day15 + day16 + day17 + day18 + day19 + day20 + day21 + day22 + day23 +
                day24 + day25 + day26 + day27 + day28 + day29 + day30 + day31).equals("")) {
            ClipData clip = ClipData.newPlainText("", copyDays);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(
                    context,
                    getContext().getResources().getString(R.string.toast_empty_seats_was_copied),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Even when no time was found, the header is copied, followed on a new line by the
            // no_empty_seats text.
            ClipData clip = ClipData.newPlainText("",
                    copyDays + "\n" + getResources().getString(R.string.toast_no_empty_seats));
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(
                    context,
                    getContext().getResources().getString(R.string.toast_no_empty_seats),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new line, the day and month joined by a dot, the weekday name and a colon, then
     * the times; it returns "" when times holds no non-empty string. `calendar` supplies the year
     * and month for the weekday; the month argument is only printed.
     */
    public String buildEventsString(String day, String month, String[] times) {
        // Cloned so setting the day leaves the shown calendar alone. A Calendar is lenient by
        // default, so a day past the month's end rolls into the next month: day "31" in a 30-day
        // month takes the weekday of the next month's first day.
        Calendar tempCalendar = (Calendar) calendar.clone();
        tempCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        int day_of_week = tempCalendar.get(Calendar.DAY_OF_WEEK);
        String dayWeek_long_name = "";
        // DAY_OF_WEEK uses Calendar's numbering: 1 is Sunday and 2 to 7 are Monday to Saturday, so
        // the tests map each number to its name resource.
        if (2 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_monday_long);
        } else if (3 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_tuesday_long);
        } else if (4 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_wednesday_long);
        } else if (5 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_thursday_long);
        } else if (6 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_friday_long);
        } else if (7 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_saturday_long);
        } else if (1 == day_of_week) {
            dayWeek_long_name = getContext().getString(R.string.day_of_week_sunday_long);
        }
        StringBuilder stringBuilder;
        stringBuilder = new StringBuilder();
        // The prefix ends in a colon and two spaces; it reaches the result only if a non-empty
        // time follows it.
        stringBuilder.append("\n" + day + "." + month + " " + dayWeek_long_name + ":  ");
        String returnString = "";
        // Each time is appended with a trailing space, but returnString is saved only after a
        // non-empty time, so empties after the last real time are dropped while empties between
        // times stay as extra spaces. Example: {"10:00", "", "12:00", ""} gives the prefix plus
        // "10:00  12:00 ". An empty array or all-empty times return "".
        for (String time : times) {
            stringBuilder.append(time);
            stringBuilder.append(" ");
            if (!time.equals("")) {
                returnString = stringBuilder.toString();
            }
        }
        return returnString;
    }

    /**
     * Refreshes the date grid and all twenty event grids; the arrow listeners and the weekend
     * button call it after `dates` is refilled or a weekend mark changes.
     */
    public void notifyAdapters() {
        gridAdapterDate.notifyDataSetChanged();
        gridAdapterEventCol1.notifyDataSetChanged();
        gridAdapterEventCol2.notifyDataSetChanged();
        gridAdapterEventCol3.notifyDataSetChanged();
        gridAdapterEventCol4.notifyDataSetChanged();
        gridAdapterEventCol5.notifyDataSetChanged();
        gridAdapterEventCol6.notifyDataSetChanged();
        gridAdapterEventCol7.notifyDataSetChanged();
        gridAdapterEventCol8.notifyDataSetChanged();
        gridAdapterEventCol9.notifyDataSetChanged();
        gridAdapterEventCol10.notifyDataSetChanged();
        gridAdapterEventCol11.notifyDataSetChanged();
        gridAdapterEventCol12.notifyDataSetChanged();
        gridAdapterEventCol13.notifyDataSetChanged();
        gridAdapterEventCol14.notifyDataSetChanged();
        gridAdapterEventCol15.notifyDataSetChanged();
        gridAdapterEventCol16.notifyDataSetChanged();
        gridAdapterEventCol17.notifyDataSetChanged();
        gridAdapterEventCol18.notifyDataSetChanged();
        gridAdapterEventCol19.notifyDataSetChanged();
        gridAdapterEventCol20.notifyDataSetChanged();
    }

    /**
     * Refreshes one event column, numbered 1 to 20; the date grid is not refreshed and any other
     * number does nothing.
     */
    public void notifyAdapter(int columnAdapter) {
        switch (columnAdapter) {
            case 1:
                gridAdapterEventCol1.notifyDataSetChanged();
                break;
            case 2:
                gridAdapterEventCol2.notifyDataSetChanged();
                break;
            case 3:
                gridAdapterEventCol3.notifyDataSetChanged();
                break;
            case 4:
                gridAdapterEventCol4.notifyDataSetChanged();
                break;
            case 5:
                gridAdapterEventCol5.notifyDataSetChanged();
                break;
            case 6:
                gridAdapterEventCol6.notifyDataSetChanged();
                break;
            case 7:
                gridAdapterEventCol7.notifyDataSetChanged();
                break;
            case 8:
                gridAdapterEventCol8.notifyDataSetChanged();
                break;
            case 9:
                gridAdapterEventCol9.notifyDataSetChanged();
                break;
            case 10:
                gridAdapterEventCol10.notifyDataSetChanged();
                break;
            case 11:
                gridAdapterEventCol11.notifyDataSetChanged();
                break;
            case 12:
                gridAdapterEventCol12.notifyDataSetChanged();
                break;
            case 13:
                gridAdapterEventCol13.notifyDataSetChanged();
                break;
            case 14:
                gridAdapterEventCol14.notifyDataSetChanged();
                break;
            case 15:
                gridAdapterEventCol15.notifyDataSetChanged();
                break;
            case 16:
                gridAdapterEventCol16.notifyDataSetChanged();
                break;
            case 17:
                gridAdapterEventCol17.notifyDataSetChanged();
                break;
            case 18:
                gridAdapterEventCol18.notifyDataSetChanged();
                break;
            case 19:
                gridAdapterEventCol19.notifyDataSetChanged();
                break;
            case 20:
                gridAdapterEventCol20.notifyDataSetChanged();
                break;
        }
    }

    /**
     * LIST_STATE missing or false hides the icon, true shows it; the stored value is read on each
     * call, so calling it again applies a changed setting.
     */
    public void showHideWaitingList(){
        if (!sharedPreferencesWaitingList.getBoolean(LIST_STATE, false)) {
            imageViewWaitingList.setVisibility(GONE);
        } else {
            imageViewWaitingList.setVisibility(VISIBLE);
        }
    }

    /**
     * Chooses where the main scroll view goes after a month is built, using today's date from the
     * device clock.
     */
    private void scroll(){
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Example: on day 10 the target is 10; on days 1 to 4 it is 0, which mainScrollTo turns
        // into a negative offset and so into the top.
        int scrollDate = now.get(Calendar.DAY_OF_MONTH) > 4 ? now.get(Calendar.DAY_OF_MONTH) : 0;
        if (calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)){
            // The shown month and year are compared with today's. In that month the scroll waits 500
            // ms; any other month scrolls to the top after 1 ms.
            mainScrollTo(500, scrollDate);
        } else {
            mainScrollTo(1, 0);
        }
    }

    /**
     * Animates scrollViewMain's scrollY from 0 to (position-4)*150 over 700 ms after the given
     * delay. Example: position 10 gives 900; position 0 gives -600, which ScrollView clamps to its
     * top. The animation always starts from 0, so the view first jumps to the top.
     */
    public void mainScrollTo(long milliseconds, int position){
        // The no-argument Handler binds to the calling thread's looper, so this has to be called
        // from a thread with one; the callers here run on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception from building or starting the animation is swallowed, leaving the
                // scroll position unchanged.
                try {
                    ObjectAnimator animation = ObjectAnimator.ofInt(scrollViewMain, "scrollY", 0, (position-4)*150);
                    animation.setDuration(700);
                    animation.start();
                } catch (Exception e) {
                }
            }
        }, milliseconds);
    }

}
