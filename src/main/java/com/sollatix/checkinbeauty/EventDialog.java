/*
 * Dialog for viewing, filling in and saving one appointment slot of the check-in grid, backed by
 * the checkin table through DBHelper. Almost all input arrives as fragment results on the parent
 * FragmentManager. onResume registers the listeners, which fill the form and set shared fields
 * such as idFromDb, column, SMS_STATUS and the detail texts, and then it attaches the click
 * handlers that read those fields. The OK button updates the slot's row when idFromDb is set and
 * inserts one otherwise. Moving an appointment takes two dialogs: the first posts a
 * requestKeyTransferEvent payload, turns the transfer preference on and closes; the next one,
 * opened on a target slot, receives the payload into static fields, writes it there and blanks the
 * source row. A waiting-list preference works in a similar way and keeps the form read-only until
 * a save or a dismissal switches it off.
 */
package com.sollatix.checkinbeauty;

import static android.content.ContentValues.TAG;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.customers.InstagramLinkDialog;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.settings.WaitingListDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Instance fields describe the slot on screen and last only as long as this dialog. The static
 * fields further down outlive the instance, so a value left from an earlier transfer stays set
 * until a new result overwrites it.
 */
public class EventDialog extends DialogFragment {

    /**
     * Name of the preferences file that holds the footer text appended to SMS and WhatsApp
     * reminders; it is opened in onResume.
     */
    public static final String PREFERENCES_APPEND = "preferences_append";
    public static final String SMS_TEXT_APPEND = "";
    /**
     * Preferences file and key for waiting-list mode. Every read passes true as the default, so a
     * missing key behaves as if the mode were on. A save writes false, and so does a dismissal
     * outside the transfer view while the mode is on.
     */
    public static final String WAITING_LIST_PREFERENCES = "waiting_list";
    public static final String WAITING_LIST_SWITCH = "waiting_list_switch";
    private static final float HIT_PERCENT = 0.05f;

    /**
     * Theme preference file and key. Every read compares the value with "purple" and "tiffany",
     * and any other stored value falls back to the purple resources, the same as the default.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * View references bound in onCreateView. onResume, the result listeners and every click
     * handler use them, and they are ready because onCreateView runs before onResume in the
     * fragment lifecycle.
     */
    private TextView textViewDate;
    private TextView buttonSMS;
    private TextView textViewMesseges;
    private TextView textViewTime;
    private AutoCompleteTextView editTextName;
    private EditText editTextPhone;
    private AutoCompleteTextView editTextService;
    private TextView textViewNoteFromWaitingList;
    private TextView textViewCustomerDetails;
    private EditText editTextIncome;
    private EditText editTextTips;
    private EditText editTextDirectExpenses;
    private TextView textViewEventDetails;
    private ImageView imageViewButtonDelete;
    private ImageView imageViewMoney;
    private ImageView imageViewTips;
    private ImageView imageViewMoneyExpenses;
    private ImageView imageViewNoteFromWaitingList;
    /**
     * Save button in normal mode; it is also the commit button for a pending transfer when
     * TRANSFER_ACTIVATED is set.
     */
    private TextView textViewButtonOK;
    private ImageView imageViewMessages;
    private ImageView imageViewCall;
    private ImageView imageViewButtonWhatsapp;
    private TextView textViewHistoryEventDetails;
    /**
     * Transfer label and icon. For a stored slot with a client name both are shown, and the icon
     * starts a transfer. In the transfer view and in waiting-list mode the label is hidden and the
     * icon is switched to the transfered_event image.
     */
    private TextView textViewTransferEvent;
    private ImageView imageViewTransferEvent;

    /**
     * Loaded interstitial, or null. loadAds assigns it when a load succeeds, and it is cleared
     * again once shown or when a load fails, so the OK handler can show one loaded ad only once.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Full detail texts of the event and of the customer. The two TextViews show only a
     * 25-character preview, while these fields keep the whole text that is saved and passed to the
     * detail editors.
     */
    private String eventDetails;
    private String customerDetails;
    private String instagramLink;
    /**
     * Date data of the current slot from the requestKeyEventPositionColumn result. dateEDF is the
     * key stored with the row and used to find it. dateEDF_1 is a second key in the same column,
     * used only to borrow a start time. dateSDF is the display text, and dateinseconds is the
     * stored value in seconds.
     */
    private String dateEDF;
    private String dateEDF_1;
    private String dateSDF;
    private Long dateinseconds;
    /**
     * smsStatus takes the raw result, and SMS_STATUS is the messenger id from 0 to 8 that picks
     * the icon in setMessengerImage and the action of a tap on imageViewMessages. SMS_STATUS stays
     * null until a listener or a stored row sets it, which is why several readers test it for null
     * first.
     */
    private Integer smsStatus;
    private Integer SMS_STATUS;
    /**
     * Null until a waiting-list result arrives. Apart from the save, it decides in the slot
     * listener whether an empty slot's fields are blanked or keep the waiting-list data already
     * filled in.
     */
    private Long idFromWaitingList;
    /**
     * Column and position of the slot in the grid. column selects the rows to load and the adapter
     * column to refresh after a save or delete. position only decides whether a start time is
     * borrowed from the dateEDF_1 row.
     */
    private int column;
    private int position;

    /**
     * Id of the stored row for this slot. Null means the slot is empty: OK then inserts a row, and
     * delete only shows a nothing-to-delete toast.
     */
    private Long idFromDb;

    /**
     * Nearly every handler reassigns the helper and the database handle: it opens a fresh
     * DBHelper, does its work and closes it. Neither field can be relied on to stay open between
     * handlers.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase sqLiteDatabase;
    private Context context;

    /**
     * Autocomplete adapters over all stored client names and services. They are rebuilt each time
     * the slot result arrives.
     */
    private ArrayAdapter<String> nameAdapter;
    private ArrayAdapter<String> serviceAdapter;

    private static String SERVICE_OLD_NAME = "";

    /**
     * Instagram link of the client. It is saved with the row and copied to every row with the same
     * name on save. The messenger picker, the link dialog and name lookups can each replace it.
     */
    private String INSTAGRAM_LINK = "";

    public static final String SMS_TEXT = "";

    /**
     * CURRENCY is both the key and the default, so an unset currency reads as "RUB".
     * SMS_LANG_TOGGLE is likewise both key and default, so an unset SMS language reads as "RU".
     */
    public static final String CURRENCY = "RUB";
    public static final String SMS_LANG = "sms_lang";
    public static final String SMS_LANG_TOGGLE = "RU";

    /**
     * TRANSFER_SWITCH is true while a transfer is pending between two dialogs. It is read with
     * default true, written true when a transfer starts, and written false when a transfer is
     * committed or the transfer view closes.
     */
    public static final String TRANSFER_EVENT = "transfer_event";
    public static final String TRANSFER_SWITCH = "transfer_switch";
    /**
     * TRANSFER_ACTIVATED is set in onResume from TRANSFER_SWITCH and is only ever set to true, so
     * it marks this dialog as a transfer target for its whole life. TRANSFERED_DIALOG becomes true
     * once the payload result arrives, and it blocks the detail, call, SMS and messenger actions.
     */
    public boolean TRANSFER_ACTIVATED = false;
    public boolean TRANSFERED_DIALOG = false;

    /**
     * ADS_LIMIT_TIME holds the time, in milliseconds, when an interstitial was last shown. It
     * keeps shows at least an hour apart.
     */
    public static final String ADS_LIMIT = "ads_limit";
    public static final String ADS_LIMIT_TIME = "ads_limit_time";
    public static final String FIRST_START = "first_start";

    /**
     * Key of an int in client_preferences, read with default 1. The value 1 together with SHOW_ADS
     * enables ads. The value 3687 lets the transfer icon, the WhatsApp reminder, the waiting list
     * and the Instagram action run; any other value opens ActivitySubscribe for those taps
     * instead.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";

    public static final String SHOW_ADS = "show_ads";

    /**
     * Preference handles. Only the color handle is opened in onCreateView; the rest are opened in
     * onResume, so nothing may read them before that.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferencesAppend;
    SharedPreferences sharedPreferencesClient;
    SharedPreferences sharedPreferencesWaitingList;
    SharedPreferences sharedPreferencesAdsLimit;
    SharedPreferences sharedPreferencesFirstStart;
    SharedPreferences sharedPreferencesColor;
    SharedPreferences sharedPreferencesTransferEvent;
    SharedPreferences sharedPreferencesSMSLang;

    /**
     * Transfer payload copied from the requestKeyTransferEvent bundle. Because they are static,
     * these values survive the dialog and stay set after a transfer ends, until the next payload
     * replaces them. idToDelete and columnToRenew point at the source row, which is blanked after
     * the copy is written.
     */
    private static String transferedTime;
    private static String transferedName;
    private static String transferedPhone;
    private static String transferedService;
    private static String transferedCustomerDetails;
    private static String transferedEventDetails;
    private static String transferedInstagramLink;
    private static float transferedIncome;
    private static float transferedTips;
    private static float transferedDirectexpenses;
    private static long idToDelete;
    private static int columnToRenew;
    private static int transferedSmsStatus;
    private static int newPosition;
    private static int newColumn;
    private static long newId;
    /**
     * Set from the new-data result, TRANSFER_ON_TIME selects how the target is written: true
     * overwrites the existing row newId, and false inserts a new row in newColumn.
     */
    private static boolean TRANSFER_ON_TIME;
    private static int receivedMessengerId;

    /**
     * Target slot data from the requestKeyNewData result. newDateEDF and newDateinseconds are used
     * when the payload is inserted as a new row, and newTime replaces the shown time when
     * TRANSFER_ON_TIME is set.
     */
    private static String newDateEDF;
    private static String newDateSDF;
    private static String newDateEDF_1;
    private static long newDateinseconds;
    private static String newTime;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The inflater's context is kept for all later database, preference, toast and intent
        // calls, including those in listeners that run after this method returns.
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        View view;
        // "tiffany" picks the alternate layout and every other value picks the default one. Both
        // layouts must define the same view ids, because the lookups below do not depend on the
        // theme.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_event, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_event_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_event, container, false);
        }

        textViewDate = view.findViewById(R.id.textViewDate);
        buttonSMS = view.findViewById(R.id.buttonSMS);
        textViewMesseges = view.findViewById(R.id.textViewMesseges);
        textViewTime = view.findViewById(R.id.textViewTime);
        // Custom fonts for the time and the OK label are read from the app's assets each time the
        // view is created.
        Typeface CuteType = Typeface.createFromAsset(getContext().getAssets(), "fonts/Renew.ttf");
        textViewTime.setTypeface(CuteType);
        editTextName = view.findViewById(R.id.editTextName);
        editTextPhone = view.findViewById(R.id.editTextPhone);
        editTextService = view.findViewById(R.id.editTextService);
        textViewNoteFromWaitingList = view.findViewById(R.id.textViewNoteFromWaitingList);
        textViewCustomerDetails = view.findViewById(R.id.textViewCustomerDetails);
        editTextIncome = view.findViewById(R.id.editTextIncome);
        editTextTips = view.findViewById(R.id.editTextTips);
        editTextDirectExpenses = view.findViewById(R.id.editTextDirectExpenses);
        textViewEventDetails = view.findViewById(R.id.textViewEventDetails);
        imageViewButtonDelete = view.findViewById(R.id.imageViewButtonDelete);
        imageViewMoney = view.findViewById(R.id.imageViewMoney);
        imageViewTips = view.findViewById(R.id.imageViewTips);
        imageViewMoneyExpenses = view.findViewById(R.id.imageViewMoneyExpenses);
        imageViewNoteFromWaitingList = view.findViewById(R.id.imageViewNoteFromWaitingList);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);
        Typeface OKType = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(OKType);
        imageViewCall = view.findViewById(R.id.imageViewCall);
        imageViewMessages = view.findViewById(R.id.imageViewMessages);
        imageViewButtonWhatsapp = view.findViewById(R.id.imageViewButtonWhatsapp);
        textViewTransferEvent = view.findViewById(R.id.textViewTransferEvent);
        imageViewTransferEvent = view.findViewById(R.id.imageViewTransferEvent);
        textViewHistoryEventDetails = view.findViewById(R.id.textViewHistoryEventDetails);

        // A touch outside the dialog does not close it. Closing runs onDismiss, which ends
        // transfer or waiting-list mode, so a stray tap cannot end either mode.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPreferencesAppend = context.getSharedPreferences(PREFERENCES_APPEND, Context.MODE_PRIVATE);
        sharedPreferencesTransferEvent = context.getSharedPreferences(TRANSFER_EVENT, Context.MODE_PRIVATE);
        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        sharedPreferencesFirstStart = context.getSharedPreferences(FIRST_START, Context.MODE_PRIVATE);

        sharedPreferencesWaitingList = context.getSharedPreferences(WAITING_LIST_PREFERENCES,
                Context.MODE_PRIVATE);
        sharedPreferencesAdsLimit = context.getSharedPreferences(ADS_LIMIT, Context.MODE_PRIVATE);
        sharedPreferencesSMSLang = context.getSharedPreferences(SMS_LANG, Context.MODE_PRIVATE);

        // An ad is requested only when the client id is 1, SHOW_ADS is true and more than
        // 3,600,000 ms (one hour) have passed since the last show. With the default of 0 the time
        // check always passes. A show at time T blocks loading until T plus one hour.
        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 1 &&
                sharedPreferencesFirstStart.getBoolean(SHOW_ADS,false)) {
            if (System.currentTimeMillis() >
                    sharedPreferencesAdsLimit.getLong(ADS_LIMIT_TIME, 0) + 3600000) {
                loadAds();
            }
        }

        // A missing TRANSFER_SWITCH reads as true, so when no value is stored the dialog opens as
        // a transfer target.
        if (sharedPreferencesTransferEvent.getBoolean(TRANSFER_SWITCH, true)) {
            TRANSFER_ACTIVATED = true;
        }

        // An unset currency reads as "RUB". A code not in this list keeps the icons from the
        // layout.
        switch (sharedPreferences.getString(CURRENCY, CURRENCY)) {
            case "USD":
                imageViewMoney.setBackgroundResource(R.drawable.usd_inc);
                imageViewTips.setBackgroundResource(R.drawable.usd_inc);
                imageViewMoneyExpenses.setBackgroundResource(R.drawable.usd_exp);
                break;
            case "EUR":
                imageViewMoney.setBackgroundResource(R.drawable.eur_inc);
                imageViewTips.setBackgroundResource(R.drawable.eur_inc);
                imageViewMoneyExpenses.setBackgroundResource(R.drawable.eur_exp);
                break;
            case "RUB":
                imageViewMoney.setBackgroundResource(R.drawable.rub_inc);
                imageViewTips.setBackgroundResource(R.drawable.rub_inc);
                imageViewMoneyExpenses.setBackgroundResource(R.drawable.rub_exp);
                break;
            case "UAH":
                imageViewMoney.setBackgroundResource(R.drawable.uah_inc);
                imageViewTips.setBackgroundResource(R.drawable.uah_inc);
                imageViewMoneyExpenses.setBackgroundResource(R.drawable.uah_exp);
                break;
            default:
                break;
        }

        // Only one group of listeners is registered. A transfer target listens only for the target
        // slot and the payload. Normal mode listens for the slot, waiting-list data, messenger
        // choice, link and detail edits. On a transfer target, idFromDb, column and the detail
        // fields therefore keep their defaults.
        if (TRANSFER_ACTIVATED) {
            getParentFragmentManager().setFragmentResultListener("requestKeyNewData",
                    this, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            // Target slot for a pending transfer. The values go into static fields
                            // so that the payload listener below and both commit handlers can read
                            // them.
                            newPosition = bundle.getInt("newPosition");
                            newColumn = bundle.getInt("newColumn");
                            newDateEDF = bundle.getString("newDateEDF");
                            newDateSDF = bundle.getString("newDateSDF");
                            newDateEDF_1 = bundle.getString("newDateEDF_1");
                            newDateinseconds = bundle.getLong("newDateinseconds");
                            newTime  = bundle.getString("time","");
                            newId = bundle.getLong("id");
                            TRANSFER_ON_TIME = bundle.getBoolean("transferOnTime");

                            // The stored value is in seconds, so it is multiplied by 1000 for
                            // getDate, which expects milliseconds.
                            textViewDate.setText(getDate(newDateinseconds * 1000));

                            // The waiting-list controls are hidden on a transfer target.
                            imageViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                            textViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                        }
                    });

            getParentFragmentManager().setFragmentResultListener("requestKeyTransferEvent",
                    this, new FragmentResultListener() {
                        // The source dialog posts this payload from its imageViewTransferEvent
                        // click listener. It fills the form read-only: all editors lose focus,
                        // delete is hidden, and the transfer icon becomes the commit button.
                        // TRANSFERED_DIALOG then blocks the details, call and messenger actions.
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            TRANSFERED_DIALOG = true;
                            transferedTime = bundle.getString("transferTime");
                            transferedName = bundle.getString("transferName");
                            transferedPhone = bundle.getString("transferPhone");
                            transferedService = bundle.getString("transferService");
                            transferedCustomerDetails = bundle.getString("transferCustomerDetails");
                            transferedEventDetails = bundle.getString("transferEventDetails");
                            transferedInstagramLink = bundle.getString("transferInstagramLink");
                            transferedIncome = bundle.getFloat("transferIncome");
                            transferedTips = bundle.getFloat("transferTips");
                            transferedDirectexpenses = bundle.getFloat("transferDirectexpenses");
                            idToDelete = bundle.getLong("idToDelete");
                            columnToRenew = bundle.getInt("columnToRenew");
                            transferedSmsStatus = bundle.getInt("smsStatus");

                            editTextName.setText(transferedName);
                            editTextPhone.setText(transferedPhone);
                            editTextService.setText(transferedService);

                            // newTime comes from the static field set by the new-data listener.
                            // When TRANSFER_ON_TIME is false, the time the appointment had in its
                            // source slot is kept.
                            if (TRANSFER_ON_TIME) {
                                textViewTime.setText(newTime);
                            } else {
                                textViewTime.setText(transferedTime);
                            }

                            // Amounts are shown cut to whole numbers, so 150.75 becomes "150". The
                            // commit writes the transfered fields rather than these texts, so the
                            // fraction still reaches the database.
                            editTextIncome.setText(String.valueOf((long) transferedIncome));
                            editTextTips.setText(String.valueOf((long) transferedTips));
                            editTextDirectExpenses.setText(String.valueOf((long) transferedDirectexpenses));

                            // Shows at most 25 characters. A 30-character text becomes its first
                            // 25 characters plus "...", 28 characters in all. A text of exactly 25
                            // characters also gets "..." although nothing was cut, and a
                            // 24-character text is shown unchanged. Every details preview in this
                            // class uses the same rule.
                            String tempCustomerDetails = transferedCustomerDetails.substring(0, Math.min(
                                    transferedCustomerDetails.length(), 25));
                            if (tempCustomerDetails.length() == 25) {
                                tempCustomerDetails += "...";
                                textViewCustomerDetails.setText(tempCustomerDetails);
                            } else {
                                textViewCustomerDetails.setText(tempCustomerDetails);
                            }

                            String tempEventDetails = transferedEventDetails.substring(0, Math.min(
                                    transferedEventDetails.length(), 25));
                            if (tempEventDetails.length() == 25) {
                                tempEventDetails += "...";
                                textViewEventDetails.setText(tempEventDetails);
                            } else {
                                textViewEventDetails.setText(tempEventDetails);
                            }

                            // Turning focus off keeps the texts visible but stops editing. The
                            // commit writes the static payload fields, not these editors.
                            editTextName.setFocusable(false);
                            editTextPhone.setFocusable(false);
                            editTextService.setFocusable(false);
                            editTextIncome.setFocusable(false);
                            editTextTips.setFocusable(false);
                            editTextDirectExpenses.setFocusable(false);
                            imageViewButtonDelete.setVisibility(View.GONE);
                            imageViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                            textViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                            textViewTransferEvent.setVisibility(View.INVISIBLE);
                            imageViewTransferEvent.setVisibility(View.VISIBLE);
                            imageViewTransferEvent.setImageResource(R.drawable.transfered_event);

                            // The icon follows the messenger stored with the moved appointment.
                            setMessengerImage(transferedSmsStatus);
                        }
                    });
        } else {
            getParentFragmentManager().setFragmentResultListener("requestKeyMessengerId", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            // Bundle.getInt returns 0 for an absent key, so a reply without an id
                            // sets the plain messages icon.
                            smsStatus = bundle.getInt("MessengerId");
                            if (smsStatus != null) {
                                SMS_STATUS = smsStatus;
                                setMessengerImage(SMS_STATUS);
                            } else {
                                SMS_STATUS = 0;
                            }
                        }
                    });

            // Reset on each resume. The listener below writes INSTAGRAM_LINK only for a non-empty
            // reply, so an empty link from the link dialog leaves the previous link in place.
            instagramLink = "";
            getParentFragmentManager().setFragmentResultListener("requestKeyInstagramLinkFromDialog", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey,@NonNull Bundle bundle) {
                            instagramLink = bundle.getString("instagramLinkFromDialog");

                            if (!instagramLink.equals("")) {
                                INSTAGRAM_LINK = instagramLink;
                            }
                        }
                    });

            getParentFragmentManager().setFragmentResultListener("requestKeyEventPositionColumn", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            // The slot that was tapped. The listener loads the slot's row if one
                            // exists, otherwise prepares a blank form with a suggested time, and
                            // finally applies waiting-list mode.
                            position = bundle.getInt("position");
                            column = bundle.getInt("column");
                            dateEDF = bundle.getString("dateEDF");
                            dateSDF = bundle.getString("dateSDF");
                            dateEDF_1 = bundle.getString("dateEDF_1");
                            dateinseconds = bundle.getLong("dateinseconds");

                            // Current clock time as HH:mm, used as the default start time.
                            // DecimalFormat "00" pads each part, so 9:05 becomes "09:05".
                            Calendar nowTime = Calendar.getInstance(Locale.getDefault());
                            DecimalFormat formatter = new DecimalFormat("00");
                            String formattedTime = formatter.format(nowTime.get(Calendar.HOUR_OF_DAY)) + ":" +
                                    formatter.format(nowTime.get(Calendar.MINUTE));

                            // The helper opened here is closed near the end of this listener,
                            // after both cursors have been closed.
                            dbHelper = new DBHelper(context);
                            sqLiteDatabase = dbHelper.getReadableDatabase();

                            String[] names = dbHelper.getName();
                            nameAdapter = new ArrayAdapter<>(context, R.layout.list_names, names);
                            // Threshold 1 shows suggestions after the first typed character.
                            editTextName.setThreshold(1);
                            editTextName.setAdapter(nameAdapter);

                            String[] services = dbHelper.getService();
                            serviceAdapter = new ArrayAdapter<>(context, R.layout.list_services, services);
                            editTextService.setThreshold(1);
                            editTextService.setAdapter(serviceAdapter);

                            // The cursor's first column is taken as the row id. readEvent's row is
                            // read by index: 2 time, 4 name, 5 phone, 6 service, 7 description, 8
                            // income, 9 dateinseconds, 10 directexpenses, 11 tips, 12
                            // eventdetails, 13 smsstatus and 14 instagramlink.
                            Cursor cursor = dbHelper.getId(column, dateEDF, sqLiteDatabase);
                            // A non-empty cursor means a row already exists for this column and
                            // date key.
                            if (cursor.getCount() != 0) { // has event
                                cursor.moveToFirst();
                                idFromDb = cursor.getLong(0);

                                Cursor allCursor = dbHelper.readEvent(idFromDb, sqLiteDatabase);
                                allCursor.moveToFirst();

                                // Stored seconds times 1000 give the milliseconds that getDate
                                // expects.
                                textViewDate.setText(getDate(allCursor.getLong(9) * 1000));
                                textViewTime.setText(allCursor.getString(2));
                                editTextName.setText(allCursor.getString(4));
                                editTextPhone.setText(allCursor.getString(5));
                                editTextService.setText(allCursor.getString(6));
                                SERVICE_OLD_NAME = allCursor.getString(6);
                                customerDetails = allCursor.getString(7);
                                editTextIncome.setText(allCursor.getString(8));
                                editTextTips.setText(allCursor.getString(11));
                                editTextDirectExpenses.setText(allCursor.getString(10));
                                eventDetails = allCursor.getString(12);
                                SMS_STATUS = allCursor.getInt(13);
                                INSTAGRAM_LINK = allCursor.getString(14);

                                // Cleared rows store "" rather than null (a transfer blanks its
                                // source slot that way), and these checks rely on that. A non-empty
                                // name shows the transfer controls. An empty name together with an
                                // empty phone shows the waiting-list entry. An empty name with a
                                // stored phone matches neither branch and leaves the layout
                                // defaults.
                                if (!allCursor.getString(4).equals("")) {
                                    textViewTransferEvent.setVisibility(View.VISIBLE);
                                    imageViewTransferEvent.setVisibility(View.VISIBLE);
                                    imageViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                    textViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                } else if (allCursor.getString(4).equals("") && allCursor.getString(5).equals("")) {
                                    imageViewNoteFromWaitingList.setVisibility(View.VISIBLE);
                                    textViewNoteFromWaitingList.setVisibility(View.VISIBLE);
                                }
                                allCursor.close();
                            } else {
                                // No row exists for this slot. Without a waiting-list id the form
                                // is blanked and the waiting-list link is offered. With one, the
                                // fields already filled from that entry are kept, and only the
                                // date and time are set.
                                if (idFromWaitingList == null || idFromWaitingList == 0) {
                                    textViewDate.setText(dateSDF);
                                    // For a position above 0, the start time is taken from the row
                                    // keyed dateEDF_1 in the same column, using the value at index
                                    // 2 of that cursor, if such a row exists. Otherwise, and
                                    // always for position 0, the current time is used. Example:
                                    // position 3 and a dateEDF_1 row holding "14:30" gives
                                    // "14:30".
                                    if (position > 0) {
                                        Cursor cursor_1 = dbHelper.getId(column, dateEDF_1, sqLiteDatabase);
                                        if (cursor_1.getCount() != 0) {
                                            cursor_1.moveToFirst();
                                            String time = cursor_1.getString(2);
                                            textViewTime.setText(time);
                                        } else {
                                            textViewTime.setText(formattedTime);
                                        }
                                        cursor_1.close();
                                    } else {
                                        textViewTime.setText(formattedTime);
                                    }
                                    editTextName.setText("");
                                    editTextPhone.setText("");
                                    editTextService.setText("");
                                    customerDetails = "";
                                    editTextIncome.setText("");
                                    editTextTips.setText("");
                                    editTextDirectExpenses.setText("");
                                    eventDetails = "";
                                    INSTAGRAM_LINK = "";
                                    // SMS_STATUS 0 gives the plain messages icon once
                                    // setMessengerImage runs further down.
                                    SMS_STATUS = 0;

                                    imageViewNoteFromWaitingList.setVisibility(View.VISIBLE);
                                    textViewNoteFromWaitingList.setVisibility(View.VISIBLE);
                                } else {
                                    // Waiting-list branch: name, phone, service, details, link and
                                    // messenger stay as the waiting-list result set them.
                                    textViewDate.setText(dateSDF);
                                    if (position > 0) {
                                        Cursor cursor_1 = dbHelper.getId(column, dateEDF_1, sqLiteDatabase);
                                        if (cursor_1.getCount() != 0) {
                                            cursor_1.moveToFirst();
                                            String time = cursor_1.getString(2);
                                            textViewTime.setText(time);
                                        } else {
                                            textViewTime.setText(formattedTime);
                                        }
                                        cursor_1.close();
                                    } else {
                                        textViewTime.setText(formattedTime);
                                    }

                                    imageViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                    textViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                }
                            }
                            cursor.close();

                            // SMS_STATUS is still null only when the slot was empty and the
                            // waiting-list branch ran before any messenger was set.
                            // setMessengerImage takes an int, so the check keeps the unboxing from
                            // failing.
                            if (SMS_STATUS != null) {
                                setMessengerImage(SMS_STATUS);
                            }

                            String temp;
                            // Null or empty detail text is passed through unchanged, and a
                            // TextView shows null as empty text. Non-empty text gets the
                            // 25-character preview.
                            if (eventDetails != null && !eventDetails.equals("")) {
                                temp = eventDetails.substring(0, Math.min(eventDetails.length(), 25));
                                if (temp.length() == 25) {
                                    temp += "...";
                                }
                            } else {
                                temp = eventDetails;
                            }
                            textViewEventDetails.setText(temp);

                            String tempCustomerDetails;
                            if (customerDetails != null && !customerDetails.equals("")) {
                                tempCustomerDetails = customerDetails.substring(0, Math.min(
                                        customerDetails.length(), 25));
                                if (tempCustomerDetails.length() == 25) {
                                    tempCustomerDetails += "...";
                                }
                            } else {
                                tempCustomerDetails = customerDetails;
                            }
                            textViewCustomerDetails.setText(tempCustomerDetails);

                            dbHelper.close();

                            // In waiting-list mode the slot becomes read-only: delete is hidden,
                            // the editors cannot take focus, and the transfer icon shows the
                            // transfered_event image. The values come from the
                            // requestKeyToCheckInView result, and OK then saves them and leaves
                            // the mode.
                            if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                                imageViewButtonDelete.setVisibility(View.GONE);
                                imageViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                textViewNoteFromWaitingList.setVisibility(View.INVISIBLE);
                                editTextName.setFocusable(false);
                                editTextPhone.setFocusable(false);
                                editTextService.setFocusable(false);
                                editTextIncome.setFocusable(false);
                                editTextTips.setFocusable(false);
                                editTextDirectExpenses.setFocusable(false);
                                textViewTransferEvent.setVisibility(View.INVISIBLE);
                                imageViewTransferEvent.setVisibility(View.VISIBLE);
                                imageViewTransferEvent.setImageResource(R.drawable.transfered_event);
                            }
                        }
                    });

            // Filled from the waiting list. idFromWaitingList defaults to 0, meaning none. A
            // non-zero id makes the OK button's save remove that waiting-list entry.
            getParentFragmentManager().setFragmentResultListener("requestKeyToEventDialog", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            idFromWaitingList = bundle.getLong("idFromWaitingList",0);
                            editTextName.setText(bundle.getString("name", ""));
                            editTextPhone.setText(bundle.getString("phone", ""));
                            editTextService.setText(bundle.getString("service", ""));

                            customerDetails = bundle.getString("clientDetails", "");

                            String tempCustomerDetails = customerDetails.substring(0, Math.min(
                                    customerDetails.length(), 25));
                            if (tempCustomerDetails.length() == 25) {
                                tempCustomerDetails += "...";
                                textViewCustomerDetails.setText(tempCustomerDetails);
                            } else {
                                textViewCustomerDetails.setText(tempCustomerDetails);
                            }

                            // An absent messenger id reads as 0, the plain icon, and an absent
                            // link reads as an empty string.
                            SMS_STATUS = bundle.getInt("messenger", 0);
                            setMessengerImage(SMS_STATUS);
                            INSTAGRAM_LINK = bundle.getString("instagramLink", "");
                        }
                    });

            // Same fill as requestKeyToEventDialog, but applied only while waiting-list mode is
            // on; otherwise the result is ignored.
            getParentFragmentManager().setFragmentResultListener("requestKeyToCheckInView", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                                idFromWaitingList = bundle.getLong("idFromWaitingList",0);
                                editTextName.setText(bundle.getString("name", ""));
                                editTextPhone.setText(bundle.getString("phone", ""));
                                editTextService.setText(bundle.getString("service", ""));

                                customerDetails = bundle.getString("clientDetails", "");

                                String tempCustomerDetails = customerDetails.substring(0, Math.min(
                                        customerDetails.length(), 25));
                                if (tempCustomerDetails.length() == 25) {
                                    tempCustomerDetails += "...";
                                    textViewCustomerDetails.setText(tempCustomerDetails);
                                } else {
                                    textViewCustomerDetails.setText(tempCustomerDetails);
                                }

                                SMS_STATUS = bundle.getInt("messenger", 0);
                                setMessengerImage(SMS_STATUS);
                                INSTAGRAM_LINK = bundle.getString("instagramLink", "");
                            }
                        }
                    });

            getParentFragmentManager().setFragmentResultListener("requestKeyStringFromDialog", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            // A null text from the editor is stored as "", so eventDetails is
                            // non-null after this result. The preview follows the 25-character
                            // rule.
                            if (bundle.getString("eventDetailsFromDialog") != null) {
                                eventDetails = bundle.getString("eventDetailsFromDialog");
                            } else {
                                eventDetails = "";
                            }

                            String temp = eventDetails.substring(0, Math.min(eventDetails.length(), 25));
                            if (temp.length() == 25) {
                                temp += "...";
                            }
                            textViewEventDetails.setText(temp);
                        }
                    });

            getParentFragmentManager().setFragmentResultListener("requestKeyStringFromCustomerDialog", this,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                            // Same handling for the customer text: null becomes "", followed by
                            // the 25-character preview.
                            if (bundle.getString("customerDetailsFromDialog") != null) {
                                customerDetails = bundle.getString("customerDetailsFromDialog");
                            } else {
                                customerDetails = "";
                            }

                            String temp = customerDetails.substring(0, Math.min(customerDetails.length(), 25));
                            if (temp.length() == 25) {
                                temp += "...";
                                textViewCustomerDetails.setText(temp);
                            } else {
                                textViewCustomerDetails.setText(temp);
                            }
                        }
                    });

            // The name watcher is added only when the phone field is empty at the moment onResume
            // reaches this check. A slot shown with a phone number is therefore not auto-filled by
            // later name edits.
            if (TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                editTextName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count){ }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every change to the name, including setText calls made by the
                        // result listeners, and opens and closes its own helper each time.
                        dbHelper = new DBHelper(context);
                        sqLiteDatabase = dbHelper.getReadableDatabase();

                        // Apostrophes are removed so that the lookups use the same form of the
                        // name that the save writes.
                        String tempCLientName = editTextName.getText().toString().replace("'","");

                        // A phone that is found overwrites the field; when none is found, the
                        // current phone stays.
                        String number = dbHelper.getPhone(tempCLientName);
                        if (number != null) {
                            editTextPhone.setText(number);
                        }

                        // The description is replaced on every edit and cleared when the name has
                        // no stored description.
                        customerDetails = dbHelper.getDescription(tempCLientName);
                        if (customerDetails != null) {
                            String temp = customerDetails.substring(0, Math.min(customerDetails.length(), 25));
                            if (temp.length() == 25) {
                                temp += "...";
                                textViewCustomerDetails.setText(temp);
                            } else {
                                textViewCustomerDetails.setText(temp);
                            }
                        } else {
                            customerDetails = "";
                            textViewCustomerDetails.setText(customerDetails);
                        }

                        // The link is looked up on every edit and kept when the lookup gives null.
                        // The messenger id is replaced from the database only while it is non-null.
                        String link = dbHelper.getInstagramLink(tempCLientName);
                        if (link != null) {
                            INSTAGRAM_LINK = link;
                        }

                        if (SMS_STATUS != null) {
                            SMS_STATUS = dbHelper.getMessengerId(tempCLientName);
                            setMessengerImage(SMS_STATUS);
                        }

                        dbHelper.close();
                    }
                });
            }
        }

        // The picker opens at the current clock time, not at the time shown, and uses 24-hour
        // mode. Choosing a time only changes the text; nothing is stored until a save reads
        // textViewTime.
        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);

                int dialog;
                // The picker theme follows the same purple and tiffany rule as the layouts.
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                    dialog = R.style.TimePickerDialog;
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                    dialog = R.style.TimePickerDialog_Tiffany;
                } else {
                    dialog = R.style.TimePickerDialog;
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(),
                        dialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Only hour and minute are set on today's calendar and formatted
                                // as HH:mm, so 7 and 5 give "07:05".
                                Calendar newTime = Calendar.getInstance();
                                newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                newTime.set(Calendar.MINUTE, minute);
                                newTime.setTimeZone(TimeZone.getDefault());
                                SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                String time = myFormat.format(newTime.getTime());
                                textViewTime.setText(time);
                            }
                        }, hour, minute, true);
                timePickerDialog.show();
            }
        });

        // These copies are taken when onResume reaches this line, not when OK is pressed. The save
        // paths in the textViewButtonOK and imageViewTransferEvent click listeners write these
        // snapshots as the date key. A dateEDF or newDateEDF that arrives through a result after
        // this point reaches them only on the next onResume.
        String tempDateEDF = dateEDF;
        String tempNewDateEDF = newDateEDF;
        // OK click. With TRANSFER_ACTIVATED it commits the pending transfer. Otherwise it saves
        // the form when a network connection is active, by updating the slot's row or by inserting
        // one.
        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TRANSFER_ACTIVATED) {
                    // When TRANSFER_ON_TIME is set, the target already has row newId, which is
                    // overwritten with the payload and the time shown. Otherwise a new row is
                    // inserted into newColumn.
                    if (TRANSFER_ON_TIME) {
                        dbHelper = new DBHelper(context);
                        sqLiteDatabase = dbHelper.getWritableDatabase();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("time", textViewTime.getText().toString());
                        contentValues.put("name", transferedName);
                        contentValues.put("phone", transferedPhone);
                        contentValues.put("service", transferedService);
                        contentValues.put("description", transferedCustomerDetails);
                        contentValues.put("income", transferedIncome);
                        contentValues.put("directexpenses", transferedDirectexpenses);
                        contentValues.put("tips", transferedTips);
                        contentValues.put("eventdetails", transferedEventDetails);
                        contentValues.put("instagramlink", transferedInstagramLink);
                        contentValues.put("smsstatus", transferedSmsStatus);

                        sqLiteDatabase.update("checkin", contentValues, "_id" +
                                " = " + newId, null);

                        // Every servicepreferences row whose service4 equals the saved service has
                        // service4 set to empty. Every save path in this class runs this same
                        // step.
                        contentValues = new ContentValues();
                        contentValues.put("service4", "");
                        sqLiteDatabase.update("servicepreferences", contentValues, "service4"
                                + " = '" + transferedService + "'", null);

                        dbHelper.close();
                    } else {
                        // Inserted with tempNewDateEDF, the snapshot taken when onResume attached
                        // this handler, together with newColumn and newDateinseconds from the
                        // new-data result.
                        addEvent(newColumn, textViewTime.getText().toString(), tempNewDateEDF,
                                transferedName, transferedPhone, transferedService,
                                transferedCustomerDetails, transferedIncome, newDateinseconds,
                                transferedDirectexpenses, transferedTips, transferedEventDetails,
                                transferedInstagramLink, transferedSmsStatus);
                        dbHelper = new DBHelper(context);
                        sqLiteDatabase = dbHelper.getWritableDatabase();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("service4", "");
                        sqLiteDatabase.update("servicepreferences",contentValues,"service4"
                                +" = '"+transferedService+"'",null);
                        dbHelper.close();
                    }

                    // The source row idToDelete is blanked rather than deleted: empty texts, zero
                    // amounts and messenger 0. Its time and date values are left in place.
                    dbHelper = new DBHelper(context);
                    sqLiteDatabase = dbHelper.getWritableDatabase();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", "");
                    contentValues.put("phone", "");
                    contentValues.put("service", "");
                    contentValues.put("description", "");
                    contentValues.put("income", 0);
                    contentValues.put("directexpenses", 0);
                    contentValues.put("tips", 0);
                    contentValues.put("eventdetails", "");
                    contentValues.put("smsstatus", 0);
                    contentValues.put("instagramlink", "");

                    sqLiteDatabase.update("checkin", contentValues, "_id" +
                            " = " + idToDelete, null);
                    dbHelper.close();

                    // Rebuilds the calendar and refreshes both the target column and the source
                    // column.
                    checkInViewRenew(newColumn, columnToRenew);

                    Toast.makeText(context, getString(R.string.toast_transfered),
                            Toast.LENGTH_SHORT).show();

                    dismiss();

                    // Clears the pending transfer and restores the toolbar. onDismiss repeats both
                    // steps when TRANSFERED_DIALOG is set, and writing false twice gives the same
                    // end state.
                    sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
                    checkInViewTransferModeOff();
                } else {
                    // Apostrophes are stripped from the name and the service because both are
                    // later placed inside single-quoted text in SQL where clauses. The phone is
                    // only trimmed.
                    final String NAME = editTextName.getText().toString().replace("'","");
                    final String PHONE = editTextPhone.getText().toString().trim();
                    final String SERVICE = editTextService.getText().toString().replace("'","");

                    // Empty money fields are written back as "0", so the parse below sees a number
                    // and the user sees 0 in the form.
                    if (TextUtils.isEmpty(editTextIncome.getText().toString().trim())) {
                        editTextIncome.setText("0");
                    }
                    if (TextUtils.isEmpty(editTextTips.getText().toString().trim())) {
                        editTextTips.setText("0");
                    }
                    if (TextUtils.isEmpty(editTextDirectExpenses.getText().toString().trim())) {
                        editTextDirectExpenses.setText("0");
                    }

                    // Amounts are stored as floats. When the slot is reloaded, the form shows the
                    // stored text again.
                    final float INCOME = Float.parseFloat(editTextIncome.getText().toString().trim());
                    final float TIPS = Float.parseFloat(editTextTips.getText().toString().trim());
                    final float DIRECTEXPENSES = Float.parseFloat(editTextDirectExpenses.getText().toString().trim());

                    // Nothing is written without an active connection; instead a toast asks the
                    // user to turn on the internet.
                    if (isNetworkAvailable()) {
                        // A known row id means an update in place, and dateinseconds from the slot
                        // result is written again with it.
                        if (idFromDb != null) {
                            dbHelper = new DBHelper(context);
                            sqLiteDatabase = dbHelper.getWritableDatabase();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("time", textViewTime.getText().toString());
                            contentValues.put("name", NAME);
                            contentValues.put("phone", PHONE);
                            contentValues.put("service", SERVICE);
                            contentValues.put("income", INCOME);
                            contentValues.put("dateinseconds", dateinseconds);
                            contentValues.put("directexpenses", DIRECTEXPENSES);
                            contentValues.put("tips", TIPS);
                            contentValues.put("smsstatus", SMS_STATUS);
                            contentValues.put("eventdetails", eventDetails);
                            contentValues.put("description", customerDetails);
                            Log.d("customerDetails","CD: " + customerDetails);
                            contentValues.put("instagramlink", INSTAGRAM_LINK);

                            sqLiteDatabase.update("checkin", contentValues,
                                    "_id" + " = " + idFromDb, null);

                            contentValues = new ContentValues();
                            contentValues.put("service4", "");
                            sqLiteDatabase.update("servicepreferences", contentValues,
                                    "service4" + " = '" + SERVICE + "'",null);

                            // For a non-empty name, the messenger, description and link are copied
                            // to every checkin row with the same name, so all appointments of one
                            // client share them. With an empty name the step is skipped, so blank
                            // rows are not touched.
                            if (!NAME.isEmpty()) {
                                contentValues = new ContentValues();
                                contentValues.put("smsstatus", SMS_STATUS);
                                contentValues.put("description", customerDetails);
                                contentValues.put("instagramlink", INSTAGRAM_LINK);
                                sqLiteDatabase.update("checkin", contentValues,
                                        "name" + " = '" + NAME + "'",null);
                            }

                            // The waiting-list entry that filled the form is removed once the
                            // appointment is stored.
                            if (idFromWaitingList != null && idFromWaitingList != 0) {
                                dbHelper.removeFromWaitingList(idFromWaitingList);
                            }

                            dbHelper.close();

                            // Waiting-list mode ends here, before dismiss. onDismiss then finds
                            // the switch false and shows no cancel toast.
                            if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                                checkInViewWaitingListModeOff();
                                sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                            }

                            // Only this slot's column is refreshed in the grid.
                            checkInViewRenewColumn(column);

                            Toast.makeText(context, getString(R.string.toast_saved),
                                    Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            dbHelper = new DBHelper(context);
                            sqLiteDatabase = dbHelper.getWritableDatabase();
                            // Inserts with the column from the slot result and the snapshot date
                            // key tempDateEDF.
                            dbHelper.addEvent(column, textViewTime.getText().toString(), tempDateEDF, NAME,
                                    PHONE, SERVICE, customerDetails, INCOME, dateinseconds, DIRECTEXPENSES, TIPS,
                                    eventDetails, INSTAGRAM_LINK, SMS_STATUS, sqLiteDatabase);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("service4", "");
                            sqLiteDatabase.update("servicepreferences",contentValues,"service4"
                                    +" = '"+SERVICE+"'",null);

                            if (!NAME.isEmpty()) {
                                contentValues = new ContentValues();
                                contentValues.put("smsstatus", SMS_STATUS);
                                contentValues.put("description", customerDetails);
                                contentValues.put("instagramlink", INSTAGRAM_LINK);
                                sqLiteDatabase.update("checkin", contentValues,
                                        "name" + " = '" + NAME + "'", null);
                            }

                            if (idFromWaitingList != null && idFromWaitingList != 0) {
                                dbHelper.removeFromWaitingList(idFromWaitingList);
                            }

                            dbHelper.close();

                            if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                                checkInViewWaitingListModeOff();
                                sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                            }

                            checkInViewRenewColumn(column);

                            Toast.makeText(context, getString(R.string.toast_added),
                                    Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                        // After a save, the interstitial is shown if the ad conditions still hold
                        // and a load has finished. The show time is stored, so the next show comes
                        // at least an hour later. The cast assumes the host activity is
                        // MainActivity.
                        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 1 &&
                                sharedPreferencesFirstStart.getBoolean(SHOW_ADS,false)) {
                            if (System.currentTimeMillis() >
                                    sharedPreferencesAdsLimit.getLong(ADS_LIMIT_TIME, 0) + 3600000) {
                                if (mInterstitialAd != null) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        mInterstitialAd.show(mainActivity);
                                        sharedPreferencesAdsLimit.edit().
                                                putLong(ADS_LIMIT_TIME, System.currentTimeMillis())
                                                .apply();
                                    }
                                } else {
                                    Log.d("Ads", "The interstitial ad wasn't ready yet.");
                                }
                            } else {
                                Log.i(TAG, "time limit");
                            }
                        }
                    } else if (!isNetworkAvailable()){
                        Toast.makeText(context,getResources()
                                .getString(R.string.toast_turn_on_internet),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,getResources()
                                .getString(R.string.toast_subscription_check_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Each details editor gets its starting text through a fragment result posted just before
        // it is shown. This dialog reads the edited text from requestKeyStringFromDialog. Disabled
        // in the transfer view.
        textViewEventDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG) {
                    Bundle result = new Bundle();
                    result.putString("eventDetails", eventDetails);
                    FragmentManager manager = getParentFragmentManager();
                    manager.setFragmentResult("requestKeyStringEventDetails", result);

                    EventDetailsDialog eventDetailsDialog = new EventDetailsDialog();
                    eventDetailsDialog.show(manager, "EventDetailsDialog");
                }
            }
        });

        // Same pattern for the customer text, whose edited value this dialog reads from
        // requestKeyStringFromCustomerDialog. Disabled in the transfer view.
        textViewCustomerDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG) {
                    Bundle result = new Bundle();
                    result.putString("customerDetails", customerDetails);
                    FragmentManager manager = getParentFragmentManager();
                    manager.setFragmentResult("requestKeyStringCustomerDetails", result);
                    CustomerDetailsDialog customerDetailsDialog = new CustomerDetailsDialog();
                    customerDetailsDialog.show(manager, "CustomerDetailsDialog");
                }
            }
        });

        // History opens in every mode and receives the name exactly as typed, apostrophes
        // included.
        textViewHistoryEventDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("clientName", editTextName.getText().toString());
                FragmentManager manager = getParentFragmentManager();
                manager.setFragmentResult("requestKeyNameForHistory", result);
                HistoryEventDetailsDialog historyEventDetailsDialog = new HistoryEventDetailsDialog();
                historyEventDetailsDialog.show(manager, "HistoryEventDetailsDialog");
            }
        });

        // Delete needs a stored row. After confirmation it removes the row by idFromDb and
        // refreshes the column; BUTTON_NEGATIVE only closes the prompt. The button is hidden in
        // the transfer view and in waiting-list mode.
        imageViewButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idFromDb != null) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    dbHelper = new DBHelper(context);
                                    sqLiteDatabase = dbHelper.getWritableDatabase();
                                    // The grid column is refreshed before the dialog closes.
                                    dbHelper.delete(idFromDb);
                                    dbHelper.close();
                                    checkInViewRenewColumn(column);
                                    dismiss();
                                    Toast.makeText(getContext(), getString(R.string.toast_event_deleted),
                                            Toast.LENGTH_SHORT).show();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder;
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                        // Themed like the layouts: "tiffany" gets its own style, and any other
                        // value gets the default style.
                        builder = new AlertDialog.Builder(context,R.style.AlertDialog);
                    } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                        builder = new AlertDialog.Builder(context,R.style.AlertDialog_Tiffany);
                    } else {
                        builder = new AlertDialog.Builder(context,R.style.AlertDialog);
                    }
                    builder.setMessage(getResources().getString(R.string.delete_event))
                            .setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogClickListener)
                            .show();

                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_nothing_to_delete),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Call is blocked in the transfer view and in waiting-list mode. ACTION_DIAL only opens
        // the dialer with the number filled in. An empty phone shows a toast instead.
        imageViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        context.startActivity(callIntent);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        imageViewTransferEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer icon works only when the client id is 3687; any other value opens
                // ActivitySubscribe. In the transfer view it commits the transfer just as the OK
                // button does; otherwise it starts one.
                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                    if (TRANSFERED_DIALOG) {
                        // Same commit as the OK handler: update row newId or insert into
                        // newColumn, clear matching service4 entries, blank the source row and
                        // refresh both columns.
                        if (TRANSFER_ON_TIME) {
                            dbHelper = new DBHelper(context);
                            sqLiteDatabase = dbHelper.getWritableDatabase();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("time", textViewTime.getText().toString());
                            contentValues.put("name", transferedName);
                            contentValues.put("phone", transferedPhone);
                            contentValues.put("service", transferedService);
                            contentValues.put("description", transferedCustomerDetails);
                            contentValues.put("income", transferedIncome);
                            contentValues.put("directexpenses", transferedDirectexpenses);
                            contentValues.put("tips", transferedTips);
                            contentValues.put("eventdetails", transferedEventDetails);
                            contentValues.put("instagramlink", transferedInstagramLink);
                            contentValues.put("smsstatus", transferedSmsStatus);

                            sqLiteDatabase.update("checkin", contentValues, "_id" +
                                    " = " + newId, null);

                            contentValues = new ContentValues();
                            contentValues.put("service4", "");
                            sqLiteDatabase.update("servicepreferences", contentValues, "service4"
                                    + " = '" + transferedService + "'", null);

                            dbHelper.close();
                        } else {
                            // Same insert as the OK handler's branch for a target with no existing
                            // row, using the same snapshot date key.
                            addEvent(newColumn, textViewTime.getText().toString(), tempNewDateEDF,
                                    transferedName, transferedPhone, transferedService,
                                    transferedCustomerDetails, transferedIncome, newDateinseconds,
                                    transferedDirectexpenses, transferedTips, transferedEventDetails,
                                    transferedInstagramLink, transferedSmsStatus);
                            dbHelper = new DBHelper(context);
                            sqLiteDatabase = dbHelper.getWritableDatabase();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("service4", "");
                            sqLiteDatabase.update("servicepreferences", contentValues, "service4"
                                    + " = '" + transferedService + "'", null);
                            dbHelper.close();
                        }

                        dbHelper = new DBHelper(context);
                        sqLiteDatabase = dbHelper.getWritableDatabase();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", "");
                        contentValues.put("phone", "");
                        contentValues.put("service", "");
                        contentValues.put("description", "");
                        contentValues.put("income", 0);
                        contentValues.put("directexpenses", 0);
                        contentValues.put("tips", 0);
                        contentValues.put("eventdetails", "");
                        contentValues.put("smsstatus", 0);
                        contentValues.put("instagramlink", "");

                        sqLiteDatabase.update("checkin", contentValues, "_id" +
                                " = " + idToDelete, null);
                        dbHelper.close();

                        checkInViewRenew(newColumn, columnToRenew);

                        Toast.makeText(context, getString(R.string.toast_transfered),
                                Toast.LENGTH_SHORT).show();

                        // Here the switch is cleared and the toolbar restored before dismiss, the
                        // reverse of the OK handler's order; both end with the transfer off.
                        sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
                        checkInViewTransferModeOff();
                        dismiss();
                    } else {
                        // A transfer can start only outside waiting-list mode; in that mode the
                        // tap does nothing.
                        if (!sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                            // The current form, including edits not yet saved, is what gets moved,
                            // not the stored row.
                            final String TIME = textViewTime.getText().toString();
                            final String NAME = editTextName.getText().toString().replace("'", "");
                            final String PHONE = editTextPhone.getText().toString().trim();
                            final String SERVICE = editTextService.getText().toString().replace("'", "");

                            if (TextUtils.isEmpty(editTextIncome.getText().toString().trim())) {
                                editTextIncome.setText("0");
                            }
                            if (TextUtils.isEmpty(editTextTips.getText().toString().trim())) {
                                editTextTips.setText("0");
                            }
                            if (TextUtils.isEmpty(editTextDirectExpenses.getText().toString().trim())) {
                                editTextDirectExpenses.setText("0");
                            }

                            final float INCOME = Float.parseFloat(editTextIncome.getText().toString().trim());
                            final float TIPS = Float.parseFloat(editTextTips.getText().toString().trim());
                            final float DIRECTEXPENSES = Float.parseFloat(editTextDirectExpenses.getText().toString().trim());

                            // Details, link, row id and column are copied into locals, so the
                            // bundle carries the values as they are at the moment of the tap.
                            String CLIENT_DETAILS = customerDetails;
                            String EVENT_DETAILS = eventDetails;
                            String SOCIAL_LINK = INSTAGRAM_LINK;

                            long TEMP_ID_FROM_DB = idFromDb;
                            int COLUMN = column;

                            Bundle result = new Bundle();

                            result.putString("transferTime", TIME);
                            result.putString("transferName", NAME);
                            result.putString("transferPhone", PHONE);
                            result.putString("transferService", SERVICE);
                            result.putFloat("transferIncome", INCOME);
                            result.putFloat("transferTips", TIPS);
                            result.putFloat("transferDirectexpenses", DIRECTEXPENSES);
                            result.putString("transferCustomerDetails", CLIENT_DETAILS);
                            result.putString("transferEventDetails", EVENT_DETAILS);
                            result.putString("transferInstagramLink", SOCIAL_LINK);
                            // Unboxing needs idFromDb and SMS_STATUS to be non-null, so this path
                            // expects a slot that was loaded from a stored row. The transfer icon
                            // is made visible only for such a row with a non-empty name, in the
                            // requestKeyEventPositionColumn listener.
                            result.putLong("idToDelete", TEMP_ID_FROM_DB);
                            result.putInt("columnToRenew", COLUMN);
                            result.putInt("smsStatus", SMS_STATUS);

                            // The payload stays stored under this key until a listener takes it.
                            // The next dialog opened while TRANSFER_SWITCH is true registers that
                            // listener in onResume.
                            getParentFragmentManager().setFragmentResult("requestKeyTransferEvent",
                                    result);

                            // Here TRANSFERED_DIALOG is false and waiting-list mode is off, so
                            // this dialog's onDismiss changes nothing and TRANSFER_SWITCH stays
                            // on.
                            dismiss();

                            // With the preference on, the next EventDialog opens as the transfer
                            // target, and the toolbar shows the cancel-transfer label.
                            sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, true).apply();
                            checkInViewSetTransferMode();
                        }
                    }
                } else {
                    Intent intent = new Intent(context, ActivitySubscribe.class);
                    context.startActivity(intent);
                }
            }
        });

        // SMS reminder, blocked in the transfer view and in waiting-list mode. The body is the
        // stored text, the date shown, a preposition, the time shown, a newline and the stored
        // footer. Example: text "See you", date D, language EN and time 14:30 give the first line
        // "See you D at 14:30".
        buttonSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.fromParts("sms", editTextPhone.getText().toString().trim(), null));
                    String sms_text = sharedPreferences.getString(SMS_TEXT,
                            getResources().getString(R.string.sms_text));
                    String sms_text_append = sharedPreferencesAppend.getString(SMS_TEXT_APPEND,
                            getResources().getString(R.string.sms_text_append));
                    String latinDate = textViewDate.getText().toString();
                    String latinPrep = "";
                    // The preposition is "at" for EN and the Russian one for RU. Any other setting
                    // leaves it empty, which puts two spaces between the date and the time.
                    if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("EN")) {
                        latinPrep = "at";
                    } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("RU")) {
                        latinPrep = "на";
                    }
                    String smsBody = sms_text + " " + latinDate + " " + latinPrep +
                            " " + textViewTime.getText().toString() + "\n" + sms_text_append;
                    // sms_body is the extra that SMS apps read as the prefilled message text.
                    sendIntent.putExtra("sms_body", smsBody);
                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        context.startActivity(sendIntent);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // WhatsApp reminder with the same message as the SMS, placed after the phone in an
        // api.whatsapp.com send link. It is blocked in the transfer view and in waiting-list mode,
        // and it needs client id 3687; otherwise ActivitySubscribe opens.
        imageViewButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                    if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                        String sms_text = sharedPreferences.getString(SMS_TEXT,
                                context.getResources().getString(R.string.sms_text));

                        String latinPrep = "";
                        if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("EN")) {
                            latinPrep = "at";
                        } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("RU")) {
                            latinPrep = "на";
                        }

                        String sms_text_append = sharedPreferencesAppend.getString(SMS_TEXT_APPEND,
                                getResources().getString(R.string.sms_text_append));

                        String smsPath = "https://api.whatsapp.com/send?phone=" +
                                editTextPhone.getText().toString().trim() + "&text=" + sms_text + " " +
                                textViewDate.getText().toString() + " " + latinPrep + " " +
                                textViewTime.getText().toString() + "\n" + sms_text_append;
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse(smsPath));
                        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                            context.startActivity(sendIntent);
                        } else {
                            Toast.makeText(getContext(),
                                    context.getString(R.string.toast_no_phone_number),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(context, ActivitySubscribe.class);
                        context.startActivity(intent);
                    }
                }
            }
        });

        // Opens the waiting list after posting requestKeyFromEventDialog with the value
        // "fromEventDialog". This dialog fills the form from the requestKeyToEventDialog result.
        imageViewNoteFromWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                    if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                        Bundle result = new Bundle();
                        result.putString("fromEventDialog", "fromEventDialog");
                        FragmentManager manager = getParentFragmentManager();
                        manager.setFragmentResult("requestKeyFromEventDialog", result);

                        WaitingListDialog waitingListDialog = new WaitingListDialog();
                        waitingListDialog.show(manager, "WaitingListDialog");
                    } else {
                        Intent intent = new Intent(context, ActivitySubscribe.class);
                        context.startActivity(intent);
                    }
                }
            }
        });

        // Same action as the waiting-list icon, for a tap on its label.
        textViewNoteFromWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                    if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                        Bundle result = new Bundle();
                        result.putString("fromEventDialog", "fromEventDialog");
                        FragmentManager manager = getParentFragmentManager();
                        manager.setFragmentResult("requestKeyFromEventDialog", result);

                        WaitingListDialog waitingListDialog = new WaitingListDialog();
                        waitingListDialog.show(manager, "WaitingListDialog");
                    } else {
                        Intent intent = new Intent(context, ActivitySubscribe.class);
                        context.startActivity(intent);
                    }
                }
            }
        });

        // Opens the messenger picker with the current id, the link and, for a stored slot, the row
        // id. This dialog listens on requestKeyMessengerId and requestKeyInstagramLinkFromDialog
        // to update the id and the link.
        textViewMesseges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                    Bundle result = new Bundle();
                    result.putInt("smsStatus", SMS_STATUS);
                    result.putString("instagramLink", INSTAGRAM_LINK);

                    // The row id is added only for a stored slot; for an empty slot the key is
                    // absent from the bundle.
                    if (idFromDb != null) {
                        result.putLong("idFromDb", idFromDb);
                    }

                    FragmentManager manager = getParentFragmentManager();
                    manager.setFragmentResult("requestKeySmsStatus", result);

                    MessengerDialog messengerDialog = new MessengerDialog();
                    messengerDialog.show(manager, "MessengerDialog");
                }
            }
        });

        // A long press opens the picker whatever messenger is set, outside the transfer view and
        // waiting-list mode. Returning true consumes the press, so the click handler does not also
        // fire.
        imageViewMessages.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                    Bundle result = new Bundle();
                    result.putInt("smsStatus", SMS_STATUS);
                    result.putString("instagramLink", INSTAGRAM_LINK);

                    if (idFromDb != null) {
                        result.putLong("idFromDb", idFromDb);
                    }

                    FragmentManager manager = getParentFragmentManager();
                    manager.setFragmentResult("requestKeySmsStatus", result);

                    MessengerDialog messengerDialog = new MessengerDialog();
                    messengerDialog.show(manager, "MessengerDialog");
                }
                return true;
            }
        });

        // A short tap acts on the chosen messenger: 0 opens the picker, 1 dials, 2 opens SMS
        // without text, 3 opens the number in Viber, 4 opens a WhatsApp chat, 5 opens the client
        // link, and 6 to 8 call the Telegram, Facebook and VK launchers. Any other id does
        // nothing.
        imageViewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TRANSFERED_DIALOG && !sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH,true)) {
                    switch (SMS_STATUS) {
                        case 0: { // none
                            Bundle result = new Bundle();
                            result.putInt("smsStatus", SMS_STATUS);
                            result.putString("instagramLink", INSTAGRAM_LINK);

                            if (idFromDb != null) {
                                result.putLong("idFromDb", idFromDb);
                            }

                            FragmentManager manager = getParentFragmentManager();
                            manager.setFragmentResult("requestKeySmsStatus", result);

                            MessengerDialog messengerDialog = new MessengerDialog();
                            messengerDialog.show(manager, "MessengerDialog");
                            break;
                        }

                        // Same dial action as imageViewCall.
                        case 1: { // call
                            Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                    Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                context.startActivity(callIntent);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        // Unlike buttonSMS, this opens the SMS app without a prefilled body.
                        case 2: { // sms
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.fromParts("sms", editTextPhone.getText().toString().trim(), null));
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                context.startActivity(sendIntent);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case 3: { // viber
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                final String PHONE = editTextPhone.getText().toString().trim();
                                viberViewProfile(PHONE);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        // Opens a chat with the number only, with no reminder text, and skips the
                        // client id check that the WhatsApp button has.
                        case 4: { // whatsapp
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                String smsPath = "https://api.whatsapp.com/send?phone=" +
                                        editTextPhone.getText().toString().trim();
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                sendIntent.setData(Uri.parse(smsPath));
                                context.startActivity(sendIntent);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case 5: { // instagram
                            if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                                // A link that is not a valid URL opens InstagramLinkDialog with
                                // the current link; a valid link is opened directly. Requires
                                // client id 3687.
                                if (!URLUtil.isValidUrl(INSTAGRAM_LINK) || INSTAGRAM_LINK == null) {
                                    Bundle result = new Bundle();
                                    result.putString("instagramLink", INSTAGRAM_LINK);
                                    FragmentManager manager = getParentFragmentManager();
                                    manager.setFragmentResult("requestKeyInstagramLink", result);
                                    InstagramLinkDialog instagramLinkDialog = new InstagramLinkDialog();
                                    instagramLinkDialog.show(manager, "InstagramLinkDialog");
                                } else {
                                    String instagramLinkToCheck = INSTAGRAM_LINK;
                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                    sendIntent.setData(Uri.parse(instagramLinkToCheck));
                                    context.startActivity(sendIntent);
                                }
                            } else {
                                Intent intent = new Intent(context, ActivitySubscribe.class);
                                context.startActivity(intent);
                            }
                            break;
                        }

                        case 6: { // telegram
                            launchTelegram();
                            break;
                        }

                        case 7: { // facebook
                            launchFb();
                            break;
                        }

                        case 8: { // vk
                            launchVk();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Turns milliseconds into a two-digit day, the full month name and the year, using the pattern
     * "dd MMMM yyyy". The inner check lets the SMS-language setting pick English or Russian month
     * names; any other setting keeps the device locale.
     */
    private String getDate(long milliSeconds) {
        Locale locale = Locale.getDefault();
        if (Locale.getDefault().getLanguage()=="ru") {
            if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("EN")) {
                locale = new Locale("en");
            } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE,SMS_LANG_TOGGLE).equals("RU")) {
                locale = new Locale("ru");
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", locale);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * True only when there is an active network that reports itself connected. requireNonNull
     * throws if the system returns no ConnectivityManager.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Opens its own writable helper, inserts one checkin row through DBHelper.addEvent with the
     * handle it just opened, and closes the helper. The transfer commit uses it to insert the
     * moved appointment into the target column.
     */
    public void addEvent(int column, String time, String date, String name, String phone, String service,
                         String description, float income, long dateinseconds, float directexpenses, float tips,
                         String eventdetails, String instagramLink, int smsStatus) {
        dbHelper = new DBHelper(context);
        sqLiteDatabase = dbHelper.getWritableDatabase();

        dbHelper.addEvent(column, time, date, name, phone, service, description, income, dateinseconds,
                directexpenses, tips, eventdetails, instagramLink, smsStatus, sqLiteDatabase);
        dbHelper.close();
    }

    /**
     * Opens the number in Viber through an explicit activity with a tel: URI. Uri.encode escapes
     * the number, so "+7 900" becomes "%2B7%20900". If the app or the activity is missing,
     * startActivity throws and a toast is shown instead.
     */
    private void viberViewProfile(String number) {
        final Uri uri = Uri.parse("tel:" + Uri.encode(number));
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            i.setData(uri);
            context.startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.toast_viber_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the messages icon for a messenger id. Ids 0 to 2 have purple and tiffany variants, and
     * ids 3 to 8 have one image each. Any other id leaves the current background.
     */
    private void setMessengerImage(int messengerId) {
        switch (messengerId) {
            case 0:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.messages);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.messages_tiffany);
                } else {
                    imageViewMessages.setBackgroundResource(R.drawable.messages);
                }
                break;

            case 1:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.call_active);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.call_tiffany);
                } else {
                    imageViewMessages.setBackgroundResource(R.drawable.call_active);
                }
                break;

            case 2:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active_tiffany);
                } else {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active);
                }
                break;

            case 3:
                imageViewMessages.setBackgroundResource(R.drawable.viber_active);
                break;

            case 4:
                imageViewMessages.setBackgroundResource(R.drawable.whatsup_active);
                break;

            case 5:
                imageViewMessages.setBackgroundResource(R.drawable.instagram_active);
                break;

            case 6:
                imageViewMessages.setBackgroundResource(R.drawable.telegram_active);
                break;

            case 7:
                imageViewMessages.setBackgroundResource(R.drawable.facebook_active);
                break;

            case 8:
                imageViewMessages.setBackgroundResource(R.drawable.vk_active);
                break;

            default:
                break;
        }
    }

    /**
     * From API level S on, it only shows a not-supported toast. Below that, either of two Telegram
     * packages opens the telegram.me page. With neither installed a toast is shown, and any
     * exception from startActivity is ignored.
     */
    private void launchTelegram() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Toast.makeText(context, R.string.toast_telegram_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            boolean isAppInstalledT = isAppAvailable(context.getApplicationContext(),
                    "org.telegram.messenger");
            boolean isAppInstalledTX = isAppAvailable(context.getApplicationContext(),
                    "org.thunderdog.challegram");
            try {
                if (isAppInstalledT) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                    context.startActivity(intent);
                } else if (isAppInstalledTX) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.toast_telegram_not_installed, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void launchFb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Toast.makeText(context, R.string.toast_fb_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            boolean isAppInstalledF = isAppAvailable(context.getApplicationContext(),
                    "com.facebook.katana");
            boolean isAppInstalledFBL = isAppAvailable(context.getApplicationContext(),
                    "com.facebook.lite");
            try {
                if (isAppInstalledF) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"));
                    context.startActivity(intent);
                } else if (isAppInstalledFBL) {
                    Toast.makeText(context, R.string.toast_fb_lite_not_supported,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.toast_fb_not_installed, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same API level check as the other launchers. When the app is installed it opens the vk.com
     * page; otherwise a toast is shown.
     */
    private void launchVk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Toast.makeText(context, R.string.toast_vk_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            boolean isAppInstalledVK = isAppAvailable(context.getApplicationContext(),
                    "com.vkontakte.android");
            if (isAppInstalledVK) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.toast_vk_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false.
     */
    private static boolean isAppAvailable(Context context, String appName) {
        //allows to check whether the desired app is installed or not.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when the dialog is no longer attached to an activity.
     */
    private void checkInViewRenew(int newColumn, int columnToRenew) {
        MainActivity mainActivity = (MainActivity) EventDialog.this.getActivity();
        if (mainActivity != null) {
            // setUpCalendar rebuilds the whole grid, and the two notifyAdapter calls then refresh
            // the columns that changed.
            mainActivity.checkInView.setUpCalendar(); // renew whole recyclerview
            mainActivity.checkInView.notifyAdapter(newColumn);
            mainActivity.checkInView.notifyAdapter(columnToRenew);
        }
    }

    /**
     * Refreshes a single grid column; skipped when the dialog is detached.
     */
    private void checkInViewRenewColumn(int column) {
        MainActivity mainActivity = (MainActivity) EventDialog.this.getActivity();
        if (mainActivity != null) {
            mainActivity.checkInView.notifyAdapter(column);
        }
    }

    /**
     * Puts the grid toolbar into transfer mode: themed client-circle background, main-background
     * text color, cancel-transfer label and a hidden copy icon. checkInViewTransferModeOff undoes
     * exactly these changes.
     */
    private void checkInViewSetTransferMode() {
        MainActivity mainActivity = (MainActivity) EventDialog.this.getActivity();
        if (mainActivity != null) {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client_tiffany);
            } else {
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.circle_client);
            }
            mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                    R.color.colorBackgroundMain));
            mainActivity.checkInView.textViewCopy.setText(R.string.cancel_transfer);

            mainActivity.checkInView.imageViewCopy.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the toolbar copy control: themed accent color and background, the copy-seats label,
     * and the copy icon shown again.
     */
    private void checkInViewTransferModeOff() {
        MainActivity mainActivity = (MainActivity) EventDialog.this.getActivity();
        if (mainActivity != null) {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent_Tiffany));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }
            mainActivity.checkInView.textViewCopy.setText(R.string.textview_copy_seats);

            mainActivity.checkInView.imageViewCopy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Performs the same restore as checkInViewTransferModeOff and is used when waiting-list mode
     * ends.
     */
    private void checkInViewWaitingListModeOff() {
        MainActivity mainActivity = (MainActivity) EventDialog.this.getActivity();
        if (mainActivity != null) {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("purple")) {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR,"purple").equals("tiffany")) {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent_Tiffany));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy_tiffany);
            } else {
                mainActivity.checkInView.textViewCopy.setTextColor(ContextCompat.getColor(context,
                        R.color.colorAccent));
                mainActivity.checkInView.textViewCopy.setBackgroundResource(R.drawable.background_textview_copy);
            }
            mainActivity.checkInView.textViewCopy.setText(R.string.textview_copy_seats);

            mainActivity.checkInView.imageViewCopy.setVisibility(View.VISIBLE);
        }
    }

    private void autosaveDBToFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String dbFileDateName = getDateForDBFile(System.currentTimeMillis());

                //checking for the existence of files in download folder
                String selection = MediaStore.Downloads.DISPLAY_NAME + "=?";
                String[] selectionArgs = {"CheckInBeauty_" + dbFileDateName + ".db"};
                String[] projection = new String[]{
                        MediaStore.Downloads._ID,
                };
                String sortOrder = MediaStore.Downloads.DISPLAY_NAME + " ASC";

                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Downloads.getContentUri("external"),
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder
                );

                Uri uri;
                ParcelFileDescriptor parcelFileDescriptor;
                FileInputStream inputStream;
                FileOutputStream outputStream;

                ContentResolver contentResolver = context.getContentResolver();
                Uri collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentValues contentValues = new ContentValues();

                if (cursor.getCount() == 0) {
                    contentValues.put(MediaStore.Downloads.DISPLAY_NAME, "CheckInBeauty_" +
                            dbFileDateName + ".db");
                    contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.sqlite3");

                    contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    uri = contentResolver.insert(collectionUri, contentValues);
                } else {
                    int itemId = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    cursor.moveToNext();
                    long id = cursor.getLong(itemId);
                    uri = ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"),
                            id);
                }

                File sourceLocation = new File(Environment.getDataDirectory(), "/data/"
                        + "com.sollatix.checkinbeauty"
                        + "/databases/checkin.db");

                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");

                outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                inputStream = new FileInputStream(sourceLocation);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, length);

                outputStream.close();
                inputStream.close();
                parcelFileDescriptor.close();
                contentValues.clear();
                contentValues.put(MediaStore.Downloads.IS_PENDING, 0);

                contentResolver.update(uri, contentValues, null, null);
            } catch (IOException ignored) {
            }
        } else {
            MainActivity mainActivity = new MainActivity();
            if (mainActivity.checkPermission(context)) {
                try {
                    File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File data = Environment.getDataDirectory();

                    String dbFileDateName = getDateForDBFile(System.currentTimeMillis());

                    String currentDBPath = "/data/" + "com.sollatix.checkinbeauty"
                            + "/databases/checkin.db";
                    String backupDBPath = "CheckInBeauty_" + dbFileDateName + ".db";
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sd, backupDBPath);

                    FileOutputStream outputStream;
                    FileInputStream inputStream;

                    outputStream = new FileOutputStream(backupDB);
                    inputStream = new FileInputStream(currentDB);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getDateForDBFile(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Starts an asynchronous interstitial load. mInterstitialAd is set only from the load
     * callback, so a save made before the load finishes only logs that the ad was not ready.
     */
    public void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        // A failed load leaves no ad; the next resume that meets the ad conditions
                        // tries again.
                        mInterstitialAd = null;
                    }
                });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // leaving transfer or waiting list mode
        if (TRANSFERED_DIALOG) {
            // In the transfer view any close, including back, ends the pending transfer. The
            // source row stays unchanged unless a commit has already run.
            checkInViewTransferModeOff();
            sharedPreferencesTransferEvent.edit().putBoolean(TRANSFER_SWITCH, false).apply();
        } else {
            // Outside the transfer view, a close while waiting-list mode is still on ends that
            // mode and shows a cancel toast. A save has already written false, so it shows no such
            // toast.
            if (sharedPreferencesWaitingList.getBoolean(WAITING_LIST_SWITCH, true)) {
                checkInViewWaitingListModeOff();
                sharedPreferencesWaitingList.edit().putBoolean(WAITING_LIST_SWITCH, false).apply();
                Toast.makeText(context, getResources().getString(R.string.toast_note_canceled),
                        Toast.LENGTH_SHORT).show();
            }
        }
        super.onDismiss(dialog);
    }
}
