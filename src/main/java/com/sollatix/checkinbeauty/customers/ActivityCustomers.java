/*
 * Lists customers as the distinct non-empty names in the checkin table, sortable by name, income,
 * tips, visit count or last visit, searchable, and editable in a per-customer dialog. Each
 * createListOrder method refills one shared ArrayList; the non-name orders first write one value
 * per name into the sort table and read it back in descending order, and each refill is paired
 * with a new CustomerAdapter whose mode number matches the order. The dialog trades values with
 * DialogFragments through FragmentManager result keys, and on OK it rewrites every checkin row
 * that bears the old name. LIST_STATE keeps the active order for rebuilds, and onResume attaches
 * all listeners.
 */
package com.sollatix.checkinbeauty.customers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.sollatix.checkinbeauty.HistoryEventDetailsDialog;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.MessengerDialog;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;
import com.sollatix.checkinbeauty.settings.ActivitySettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Screen state is split between fields read by the many anonymous listeners built in onResume, so
 * a listener created for one dialog sees whatever value a later fragment result or row click has
 * written into these fields.
 */
public class ActivityCustomers extends AppCompatActivity {

    /**
     * The one ListView on screen; its adapter is swapped every time the order changes or a
     * customer is saved or deleted.
     */
    private ListView listView;
    /**
     * A single ArrayList instance that lives for the whole activity: every createListOrder method
     * calls clear() and adds to it rather than assigning a new list, and every CustomerAdapter is
     * constructed over this same reference.
     */
    private ArrayList<Customer> list = new ArrayList<>();
    /**
     * Always the adapter currently set on listView; the search watcher filters through it and the
     * row click reads the clicked Customer from it, so replacing it elsewhere changes what both of
     * them act on.
     */
    private CustomerAdapter customerAdapter;
    /**
     * The most recently shown customer dialog; the save and delete handlers dismiss it through
     * this field once their database update has run.
     */
    private AlertDialog alertDialog;
    private Chip chipSortByIncomes, chipSortByTips, chipSortByVisitsQuantity, chipSortByLastVisits, chipSortByName;
    private ChipGroup chipGroupSortCustomers;
    private TextView textViewCustomersQuantity;
    private EditText editTextSearch;
    private TextWatcher searchWatcher;
    /**
     * Records which order the list was last built in, using one of "byName", "byIncomes",
     * "byTips", "byVisitsQuantity" or "byLastVisit"; after a save or delete the switch over it
     * rebuilds that same order, and a value outside these five leaves the list unchanged. It is
     * static, so onCreate resets it to "byName" along with the checked chip.
     */
    private static String LIST_STATE = "byName";
    /**
     * customerDetailsFromDialog holds the full, untruncated description of the customer whose
     * dialog is open, and instagramLink holds the last value returned by the link dialog before it
     * is copied into INSTAGRAM_LINK.
     */
    private String customerDetailsFromDialog, instagramLink;
    /**
     * Icons inside the customer dialog whose background is chosen from the currency setting each
     * time a row is clicked.
     */
    private ImageView imageViewMoneyCustomer, imageViewTipsCustomer;
    private BottomNavigationView bottomNavigationView;
    /**
     * Theme preferences; the value under SP_SELECTED_COLOR picks between the default layouts and
     * the "tiffany" variants throughout this class, with "purple" and any unknown value both
     * falling back to the default.
     */
    SharedPreferences sharedPreferencesColor;
    private SharedPreferences sharedPreferences;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    public static final String SMS_TEXT = "";
    /**
     * Used both as the key into the "settings" preferences and as the default value when nothing
     * is stored; the stored value picks one of four currency icons.
     */
    public static final String CURRENCY = "RUB";
    /**
     * Key into the "client_preferences" file; an absent value reads as 1, and only the fixed value
     * compared against in onResume turns on the non-name sort chips and link opening.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";
    SharedPreferences sharedPreferencesClient;
    Context context;
    /**
     * Index of the contact method for the open customer, 0 through 8, which picks both the icon of
     * imageViewMessages and the action its click takes. It is loaded from the database per row
     * click, replaced by a MessengerDialog result, and written to the smsstatus column on OK.
     */
    private int messengerId;
    /**
     * Link for the open customer; reloaded from the database on each row click, overwritten by a
     * non-null link dialog result, and written to the instagramlink column on OK.
     */
    private static String INSTAGRAM_LINK = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesColor = getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // The stored theme defaults to "purple"; only "tiffany" selects the alternate layout, and
        // every other value, known or not, gets the default one.
        String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        if (selectedColor.equals("purple")) {
            setContentView(R.layout.activity_customers);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            setContentView(R.layout.activity_customers_tiffany);
        } else {
            setContentView(R.layout.activity_customers);
        }

        textViewCustomersQuantity = findViewById(R.id.textViewCustomersQuantity);
        listView = findViewById(R.id.listViewCustomers);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        chipGroupSortCustomers = findViewById(R.id.chipGroupSortCustomers);
        chipSortByName = findViewById(R.id.chipSortByName);
        chipSortByIncomes = findViewById(R.id.chipSortByIncomes);
        chipSortByTips = findViewById(R.id.chipSortByTips);
        chipSortByVisitsQuantity = findViewById(R.id.chipSortByVisitsQuantity);
        chipSortByLastVisits = findViewById(R.id.chipSortByLastVisits);
        editTextSearch = findViewById(R.id.editTextSearch);

        // Checking the chip here, before onResume registers the group's listener, marks name order
        // as selected without triggering a rebuild through the listener.
        chipSortByName.setChecked(true);
        LIST_STATE = "byName";

        context = this;

        // The list is filled first and the adapter created over it afterwards, so the adapter
        // starts with the name-ordered customers already present in the shared list.
        createListOrderByName();

        // Mode 1 goes with name order; the chip listener below uses 2 for income, 3 for tips, 4
        // for visit count and 5 for last visit, always pairing each number with its matching
        // createListOrder call.
        customerAdapter = new CustomerAdapter(context, list, 1);
        listView.setAdapter(customerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();


        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

        // Without removing the previous watcher, each resume would add one more watcher to the
        // same field, and every keystroke would run the filter once per resume.
        if (searchWatcher != null) {
            editTextSearch.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is passed on every change, so deleting characters widens
                // the filter again instead of narrowing from the previous result.
                customerAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editTextSearch.addTextChangedListener(searchWatcher);

        // Setting the listener replaces the one set on an earlier resume, so only one handler
        // reacts to a chip change.
        chipGroupSortCustomers.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup chipGroup, int i) {
                // Each case first clears the search box, then swaps in a new adapter whose mode
                // matches the chosen order, refills the shared list, and records the order in
                // LIST_STATE for later rebuilds after a save or delete.
                switch (i) {
                    case R.id.chipSortByName:
                        // Clearing the text first keeps the box from showing a search term that
                        // the freshly created, unfiltered adapter would not be applying.
                        editTextSearch.getText().clear();
                        customerAdapter = new CustomerAdapter(context, list, 1);
                        listView.setAdapter(customerAdapter);
                        createListOrderByName();
                        LIST_STATE = "byName";
                        break;
                    case R.id.chipSortByLastVisits:
                        editTextSearch.getText().clear();
                        // The last-visit order takes effect only when the stored client value
                        // equals the fixed number; with no stored value the default of 1 fails the
                        // test and the else branch runs.
                        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                            customerAdapter = new CustomerAdapter(context, list, 5);
                            listView.setAdapter(customerAdapter);
                            createListOrderByDate();
                            LIST_STATE = "byLastVisit";
                        } else {
                            customerAdapter = new CustomerAdapter(context, list, 1);
                            listView.setAdapter(customerAdapter);
                            createListOrderByName();
                            LIST_STATE = "byName";
                            Intent intent = new Intent(ActivityCustomers.this, ActivitySubscribe.class);
                            startActivity(intent);
                        }
                        break;
                    // Same pattern as the last-visit chip, pairing adapter mode 2 with the income
                    // order behind the same client value test.
                    case R.id.chipSortByIncomes:
                        editTextSearch.getText().clear();
                        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                            customerAdapter = new CustomerAdapter(context, list, 2);
                            listView.setAdapter(customerAdapter);
                            createListOrderByIncome();
                            LIST_STATE = "byIncomes";
                        } else {
                            customerAdapter = new CustomerAdapter(context, list, 1);
                            listView.setAdapter(customerAdapter);
                            createListOrderByName();
                            LIST_STATE = "byName";
                            Intent intent = new Intent(ActivityCustomers.this, ActivitySubscribe.class);
                            startActivity(intent);
                        }
                        break;
                    // Pairs adapter mode 4 with the visit-count order, with the same client value
                    // test and fallback to name order.
                    case R.id.chipSortByVisitsQuantity:
                        editTextSearch.getText().clear();
                        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                            customerAdapter = new CustomerAdapter(context, list, 4);
                            listView.setAdapter(customerAdapter);
                            createListOrderByVisitsQuantity();
                            LIST_STATE = "byVisitsQuantity";
                        } else {
                            customerAdapter = new CustomerAdapter(context, list, 1);
                            listView.setAdapter(customerAdapter);
                            createListOrderByName();
                            LIST_STATE = "byName";
                            Intent intent = new Intent(ActivityCustomers.this, ActivitySubscribe.class);
                            startActivity(intent);
                        }
                        break;
                    // Pairs adapter mode 3 with the tips order, with the same client value test
                    // and fallback to name order.
                    case R.id.chipSortByTips:
                        editTextSearch.getText().clear();
                        if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                            customerAdapter = new CustomerAdapter(context, list, 3);
                            listView.setAdapter(customerAdapter);
                            createListOrderByTips();
                            LIST_STATE = "byTips";
                        } else {
                            customerAdapter = new CustomerAdapter(context, list, 1);
                            listView.setAdapter(customerAdapter);
                            createListOrderByName();
                            LIST_STATE = "byName";
                            Intent intent = new Intent(ActivityCustomers.this, ActivitySubscribe.class);
                            startActivity(intent);
                        }
                        break;
                    // Covers any other id the group reports, such as View.NO_ID when no chip ends
                    // up checked, by rebuilding in name order.
                    default:
                        editTextSearch.getText().clear();
                        customerAdapter = new CustomerAdapter(context, list, 1);
                        listView.setAdapter(customerAdapter);
                        createListOrderByName();
                        LIST_STATE = "byName";
                        break;
                }
            }
        });

        // Builds and shows a fresh customer dialog for the tapped row; every view, listener and
        // fragment result listener inside it is created anew per tap, and the listeners share the
        // messengerId, INSTAGRAM_LINK and customerDetailsFromDialog fields with the activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Cancelable means back or an outside tap closes the dialog without writing
                // anything; only the OK and delete paths write to the database.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(true);
                View dialogView;

                // Theme choice mirrors onCreate, so the dialog matches the screen's layout
                // variant.
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    dialogView = LayoutInflater.from(adapterView.getContext()).inflate(R.layout.dialog_customer, null);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    dialogView = LayoutInflater.from(adapterView.getContext()).inflate(R.layout.dialog_customer_tiffany, null);
                } else {
                    dialogView = LayoutInflater.from(adapterView.getContext()).inflate(R.layout.dialog_customer, null);
                }

                EditText editTextCustomerName, editTextPhoneCustomer;
                TextView textViewLastEvent, textViewEventCount, textViewDetails, textViewIncomeCustomer, textViewTipsCustomer, textViewButtonOk;
                TextView textViewAllEvents, textViewMessages, textViewHistoryEventDetails;
                ImageView imageViewMessages, imageViewCallCustomer, imageViewDeleteCustomer;

                editTextCustomerName = dialogView.findViewById(R.id.editTextCustomerName);
                editTextPhoneCustomer = dialogView.findViewById(R.id.editTextPhoneCustomer);
                textViewLastEvent = dialogView.findViewById(R.id.textViewLastEvent);
                textViewEventCount = dialogView.findViewById(R.id.textViewEventCount);
                textViewDetails = dialogView.findViewById(R.id.textViewCustomerDetails);
                textViewIncomeCustomer = dialogView.findViewById(R.id.textViewIncomeCustomer);
                textViewTipsCustomer = dialogView.findViewById(R.id.textViewTipsCustomer);
                textViewMessages = dialogView.findViewById(R.id.textViewMesseges);
                imageViewMessages = dialogView.findViewById(R.id.imageViewMessages);
                imageViewCallCustomer = dialogView.findViewById(R.id.imageViewCallCustomer);
                imageViewDeleteCustomer = dialogView.findViewById(R.id.imageViewButtonDeleteCustomer);
                textViewAllEvents = dialogView.findViewById(R.id.textViewAllEvents);
                textViewButtonOk = dialogView.findViewById(R.id.textViewButtonOKCustomer);
                textViewHistoryEventDetails = dialogView.findViewById(R.id.textViewHistoryEventDetails);

                // The font is loaded from assets on every row tap and applied only to the OK
                // button.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BrusDi.ttf");
                textViewButtonOk.setTypeface(typeface);

                imageViewMoneyCustomer = dialogView.findViewById(R.id.imageViewMoneyCustomer);
                imageViewTipsCustomer = dialogView.findViewById(R.id.imageViewTipsCustomer);

                // The currency is read on each tap, so a change made in settings shows the next
                // time a dialog opens; a stored value other than the four listed leaves both icons
                // with their layout background.
                sharedPreferences = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                String currency = sharedPreferences.getString(CURRENCY, "RUB");
                switch (currency) {
                    case "RUB":
                        imageViewMoneyCustomer.setBackgroundResource(R.drawable.rub_inc);
                        imageViewTipsCustomer.setBackgroundResource(R.drawable.rub_inc);
                        break;
                    case "EUR":
                        imageViewMoneyCustomer.setBackgroundResource(R.drawable.eur_inc);
                        imageViewTipsCustomer.setBackgroundResource(R.drawable.eur_inc);
                        break;
                    case "USD":
                        imageViewMoneyCustomer.setBackgroundResource(R.drawable.usd_inc);
                        imageViewTipsCustomer.setBackgroundResource(R.drawable.usd_inc);
                        break;
                    case "UAH":
                        imageViewMoneyCustomer.setBackgroundResource(R.drawable.uah_inc);
                        imageViewTipsCustomer.setBackgroundResource(R.drawable.uah_inc);
                        break;
                }

                // The position is resolved through the current adapter, so after sorting or
                // filtering it still maps to the Customer shown in that row rather than to an
                // index in an unrelated order.
                final Customer c = (Customer) customerAdapter.getItem(i);

                String customerName;
                if (c != null) {
                    // Apostrophes are removed because this name is placed between single quotes in
                    // the SQL strings below; with no Customer at that position the name is empty.
                    customerName = c.getName().replace("'", "");
                } else {
                    customerName = "";
                }

                // Receives the contact method picked in MessengerDialog. Registering again for the
                // same key with the activity as owner replaces the listener from an earlier tap,
                // so only the views of the newest dialog are updated.
                ActivityCustomers.this.getSupportFragmentManager().setFragmentResultListener("requestKeyMessengerId", ActivityCustomers.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        messengerId = result.getInt("MessengerId");

                        // Ids 0 to 2 have theme-specific icons, 3 to 8 share one icon across
                        // themes, and any other id falls back to the generic messages icon.
                        switch (messengerId) {
                            case 0: {
                                int resourceId;
                                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                                    resourceId = R.drawable.messages;
                                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                                    resourceId = R.drawable.messages_tiffany;
                                } else {
                                    resourceId = R.drawable.messages;
                                }
                                imageViewMessages.setBackgroundResource(resourceId);
                                break;
                            }
                            case 1: {
                                int resourceId;
                                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                                    resourceId = R.drawable.call_active;
                                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                                    resourceId = R.drawable.call_tiffany;
                                } else {
                                    resourceId = R.drawable.call_active;
                                }
                                imageViewMessages.setBackgroundResource(resourceId);
                                break;
                            }
                            case 2: {
                                int resourceId;
                                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                                    resourceId = R.drawable.sms_active;
                                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                                    resourceId = R.drawable.sms_active_tiffany;
                                } else {
                                    resourceId = R.drawable.sms_active;
                                }
                                imageViewMessages.setBackgroundResource(resourceId);
                                break;
                            }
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
                                imageViewMessages.setBackgroundResource(R.drawable.messages);
                                break;
                        }
                    }
                });

                // Cleared before the lookup so a description from a previously opened customer is
                // not shown if the lookup below fails to find one.
                customerDetailsFromDialog = "";
                DBHelper dbHelper = new DBHelper(ActivityCustomers.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Every row getCustomer returns counts as one visit; when it returns none, the
                // fields keep their layout defaults and the name field stays as the layout left
                // it.
                Cursor cursor = dbHelper.getCustomer(customerName, db);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    editTextCustomerName.setText(customerName);
                    // Column 5 of the getCustomer row is used as the phone, and column 9 as a time
                    // in seconds, which is multiplied by 1000 to give the milliseconds getDate
                    // expects.
                    editTextPhoneCustomer.setText(cursor.getString(5));
                    textViewLastEvent.setText(getDate(cursor.getLong(9) * 1000));
                    // The visit count is the number of rows in the customer cursor, not a stored
                    // field.
                    textViewEventCount.setText(String.valueOf(cursor.getCount()));

                    @SuppressLint("Recycle")
                    Cursor c1 = db.rawQuery("SELECT SUM(income) FROM checkin WHERE name = '" + customerName + "'", null);
                    c1.moveToFirst();
                    textViewIncomeCustomer.setText(c1.getString(0));
                    @SuppressLint("Recycle")
                    Cursor c2 = db.rawQuery("SELECT SUM(tips) FROM checkin WHERE name = '" + customerName + "'", null);
                    c2.moveToFirst();
                    textViewTipsCustomer.setText(c2.getString(0));

                    c1.close();
                    c2.close();
                }
                cursor.close();

                // Description, link and messenger id are looked up by the text in the name field,
                // which equals customerName whenever the customer cursor found rows.
                customerDetailsFromDialog = dbHelper.getDescription(editTextCustomerName.getText().toString());
                INSTAGRAM_LINK = dbHelper.getInstagramLink(editTextCustomerName.getText().toString());
                messengerId = dbHelper.getMessengerId(editTextCustomerName.getText().toString());
                // The helper is closed only after the last of the three lookups, since all of them
                // go through it.
                dbHelper.close();

                // Sets the initial icon from the stored messenger id with the same mapping the
                // result listener above uses, so the icon is right before any change is made.
                switch (messengerId) {
                    case 0: {
                        int resourceId;
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                            resourceId = R.drawable.messages;
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            resourceId = R.drawable.messages_tiffany;
                        } else {
                            resourceId = R.drawable.messages;
                        }
                        imageViewMessages.setBackgroundResource(resourceId);
                        break;
                    }
                    case 1: {
                        int resourceId;
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                            resourceId = R.drawable.call_active;
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            resourceId = R.drawable.call_tiffany;
                        } else {
                            resourceId = R.drawable.call_active;
                        }
                        imageViewMessages.setBackgroundResource(resourceId);
                        break;
                    }
                    case 2: {
                        int resourceId;
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                            resourceId = R.drawable.sms_active;
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            resourceId = R.drawable.sms_active_tiffany;
                        } else {
                            resourceId = R.drawable.sms_active;
                        }
                        imageViewMessages.setBackgroundResource(resourceId);
                        break;
                    }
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
                        imageViewMessages.setBackgroundResource(R.drawable.messages);
                        break;
                }

                String string1;

                // Shows at most 25 characters and appends "..." when the cut reaches 25: a
                // 40-character note shows its first 25 plus "...", an exactly 25-character note
                // also gains "...", and a 10-character note is shown unchanged.
                if (customerDetailsFromDialog != null && !customerDetailsFromDialog.equals("")) {
                    string1 = customerDetailsFromDialog.substring(0, Math.min(customerDetailsFromDialog.length(), 25));
                    if (string1.length() == 25) {
                        string1 = string1 + "...";
                    }
                } else {
                    // A null or empty description is passed through as is, so the text view shows
                    // nothing.
                    string1 = customerDetailsFromDialog;
                }
                textViewDetails.setText(string1);

                // Receives the edited description from CustomerDescriptionDialog, keeps the full
                // text in customerDetailsFromDialog for saving, and shows it truncated by the same
                // 25-character rule.
                ActivityCustomers.this.getSupportFragmentManager().setFragmentResultListener("requestKeyStringFromCustomerDialog", ActivityCustomers.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        customerDetailsFromDialog = result.getString("customerDetailsFromDialog");
                        String string1 = customerDetailsFromDialog.substring(0, Math.min(customerDetailsFromDialog.length(), 25));
                        if (string1.length() == 25) {
                            string1 = string1 + "...";
                        }
                        textViewDetails.setText(string1);
                    }
                });

                // Receives a link from the link dialog; a null result is ignored, so the link
                // loaded from the database, or set by an earlier result, stays in INSTAGRAM_LINK.
                ActivityCustomers.this.getSupportFragmentManager().setFragmentResultListener("requestKeyInstagramLinkFromDialog", ActivityCustomers.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        instagramLink = result.getString("instagramLinkFromDialog");

                        if (instagramLink != null) {
                            INSTAGRAM_LINK = instagramLink;
                        }
                    }
                });

                // Saves the dialog. An empty name is treated as a request to remove the customer
                // and asks for confirmation; any other name rewrites every checkin row carrying
                // the original name.
                textViewButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editTextSearch.getText().clear();
                        // The edited name gets apostrophes removed the same way as the looked-up
                        // name, and the phone is trimmed, so a phone of only spaces is stored as
                        // empty.
                        String customerNameText = editTextCustomerName.getText().toString().replace("'", "");
                        String customerPhoneText = editTextPhoneCustomer.getText().toString().trim();

                        // With the name field cleared the customer would no longer appear in any
                        // list, which filters out empty names, so the user confirms before the
                        // fields are blanked.
                        if (customerNameText.equals("")) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            DBHelper dbHelper = new DBHelper(ActivityCustomers.this);
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            ContentValues cv = new ContentValues();
                                            cv.put("name", "");
                                            cv.put("phone", "");
                                            cv.put("description", "");
                                            cv.put("instagramlink", "");
                                            cv.put("smsstatus", 0);
                                            // The match uses the name captured when the dialog
                                            // opened, not the edited field, so the rows found are
                                            // the ones that were shown.
                                            db.update("checkin", cv, "name = '" + customerName + "'", null);
                                            dbHelper.close();
                                            Toast.makeText(ActivityCustomers.this, getResources().getString(R.string.toast_customer_deleted), Toast.LENGTH_SHORT).show();
                                            alertDialog.dismiss();
                                            // Rebuilds in the order the user last chose; each case
                                            // pairs its adapter mode with the matching
                                            // createListOrder call exactly as the chip listener
                                            // does.
                                            switch (LIST_STATE) {
                                                case "byName":
                                                    customerAdapter = new CustomerAdapter(context, list, 1);
                                                    listView.setAdapter(customerAdapter);
                                                    createListOrderByName();
                                                    break;
                                                case "byTips":
                                                    customerAdapter = new CustomerAdapter(context, list, 3);
                                                    listView.setAdapter(customerAdapter);
                                                    createListOrderByTips();
                                                    break;
                                                case "byIncomes":
                                                    customerAdapter = new CustomerAdapter(context, list, 2);
                                                    listView.setAdapter(customerAdapter);
                                                    createListOrderByIncome();
                                                    break;
                                                case "byVisitsQuantity":
                                                    customerAdapter = new CustomerAdapter(context, list, 4);
                                                    listView.setAdapter(customerAdapter);
                                                    createListOrderByVisitsQuantity();
                                                    break;
                                                case "byLastVisit":
                                                    customerAdapter = new CustomerAdapter(context, list, 5);
                                                    listView.setAdapter(customerAdapter);
                                                    createListOrderByDate();
                                                    break;
                                            }
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // do nothing
                                            break;
                                    }
                                }
                            };

                            androidx.appcompat.app.AlertDialog.Builder builderAlertNameDetected;
                            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                                builderAlertNameDetected = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog);
                            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                                builderAlertNameDetected = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog_Tiffany);
                            } else {
                                builderAlertNameDetected = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog);
                            }
                            builderAlertNameDetected.setMessage(getResources().getString(R.string.attention_no_name_detected)).setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogClickListener)
                                    .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogClickListener).show();
                        } else {
                            // Writes all five edited fields in one update on a writable database,
                            // then closes the helper before refreshing the list.
                            DBHelper dbHelper = new DBHelper(ActivityCustomers.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("name", customerNameText);
                            cv.put("phone", customerPhoneText);
                            cv.put("instagramlink", INSTAGRAM_LINK);
                            cv.put("description", customerDetailsFromDialog);
                            cv.put("smsstatus", messengerId);
                            // Every checkin row with the old name gets the new values, so renaming
                            // to a name that already exists merges both histories: renaming "Ann"
                            // to "Anna" when "Anna" has rows leaves one "Anna" whose visit count
                            // includes both.
                            db.update("checkin", cv, "name = '" + customerName + "'", null);
                            dbHelper.close();
                            Toast.makeText(ActivityCustomers.this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
                            alertDialog.dismiss();
                            // The list is rebuilt from the database after the update, so the
                            // rename, new phone or new sort value appears at once in the current
                            // order.
                            switch (LIST_STATE) {
                                case "byName":
                                    customerAdapter = new CustomerAdapter(context, list, 1);
                                    listView.setAdapter(customerAdapter);
                                    createListOrderByName();
                                    break;
                                case "byTips":
                                    customerAdapter = new CustomerAdapter(context, list, 3);
                                    listView.setAdapter(customerAdapter);
                                    createListOrderByTips();
                                    break;
                                case "byIncomes":
                                    customerAdapter = new CustomerAdapter(context, list, 2);
                                    listView.setAdapter(customerAdapter);
                                    createListOrderByIncome();
                                    break;
                                case "byVisitsQuantity":
                                    customerAdapter = new CustomerAdapter(context, list, 4);
                                    listView.setAdapter(customerAdapter);
                                    createListOrderByVisitsQuantity();
                                    break;
                                case "byLastVisit":
                                    customerAdapter = new CustomerAdapter(context, list, 5);
                                    listView.setAdapter(customerAdapter);
                                    createListOrderByDate();
                                    break;
                            }
                        }
                    }
                });

                // Asks for confirmation, then clears this customer's fields in the checkin table;
                // the rows themselves are kept.
                imageViewDeleteCustomer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editTextSearch.getText().clear();
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        DBHelper dbHelper = new DBHelper(ActivityCustomers.this);
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        ContentValues cv = new ContentValues();
                                        cv.put("name", "");
                                        cv.put("phone", "");
                                        cv.put("description", "");
                                        cv.put("instagramlink", "");
                                        cv.put("smsstatus", 0);
                                        // Blanking the name rather than deleting rows keeps the
                                        // visits and amounts in the table, while the customer
                                        // drops out of every list because each list query excludes
                                        // empty names.
                                        db.update("checkin", cv, "name = '" + customerName + "'", null);
                                        dbHelper.close();
                                        Toast.makeText(ActivityCustomers.this, getResources().getString(R.string.toast_customer_deleted), Toast.LENGTH_SHORT).show();
                                        alertDialog.dismiss();
                                        switch (LIST_STATE) {
                                            case "byName":
                                                customerAdapter = new CustomerAdapter(context, list, 1);
                                                listView.setAdapter(customerAdapter);
                                                createListOrderByName();
                                                break;
                                            case "byTips":
                                                customerAdapter = new CustomerAdapter(context, list, 3);
                                                listView.setAdapter(customerAdapter);
                                                createListOrderByTips();
                                                break;
                                            case "byIncomes":
                                                customerAdapter = new CustomerAdapter(context, list, 2);
                                                listView.setAdapter(customerAdapter);
                                                createListOrderByIncome();
                                                break;
                                            case "byVisitsQuantity":
                                                customerAdapter = new CustomerAdapter(context, list, 4);
                                                listView.setAdapter(customerAdapter);
                                                createListOrderByVisitsQuantity();
                                                break;
                                            case "byLastVisit":
                                                customerAdapter = new CustomerAdapter(context, list, 5);
                                                listView.setAdapter(customerAdapter);
                                                createListOrderByDate();
                                                break;
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // do nothing
                                        break;
                                }
                            }
                        };

                        // The confirmation dialog uses the androidx builder with a theme-specific
                        // style, unlike the customer dialog, which uses the platform builder.
                        androidx.appcompat.app.AlertDialog.Builder builder;
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                            builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog);
                        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog_Tiffany);
                        } else {
                            builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityCustomers.this, R.style.AlertDialog);
                        }
                        builder.setMessage(getResources().getString(R.string.question_delete_customer)).setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogClickListener)
                                .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogClickListener).show();
                    }
                });

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; an empty phone shows a toast instead of opening the dialer.
                imageViewCallCustomer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", editTextPhoneCustomer.getText().toString().trim(), null));
                            if (!TextUtils.isEmpty(editTextPhoneCustomer.getText().toString().trim())) {
                                startActivity(callIntent);
                            } else {
                                Toast.makeText(ActivityCustomers.this, getResources().getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                            }
                    }
                });

                // Passes the name captured on open, not the edited field, together with the
                // trimmed phone; the result is posted before the dialog is shown because
                // FragmentManager holds a result until a listener registers for its key.
                textViewAllEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("customerName", customerName);
                        bundle.putString("customerPhone", editTextPhoneCustomer.getText().toString().trim());
                        FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                        fragmentManager.setFragmentResult("requestKeyCustomerName", bundle);
                        DialogFragment dialogFragment = new CustomerVisitsDialog();
                        dialogFragment.show(fragmentManager, "CustomerVisitsDialog");
                    }
                });

                // Unlike the visits dialog, this one receives the current text of the name field,
                // including unsaved edits.
                textViewHistoryEventDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("clientName", editTextCustomerName.getText().toString());
                        FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                        fragmentManager.setFragmentResult("requestKeyNameForHistory", bundle);
                        DialogFragment dialogFragment = new HistoryEventDetailsDialog();
                        dialogFragment.show(fragmentManager, "HistoryEventDetailsDialog");
                    }
                });

                // The full description, not the truncated display text, is handed to the editor
                // dialog, which returns its result under the key listened for above.
                textViewDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("customerDetails", customerDetailsFromDialog);
                        FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                        fragmentManager.setFragmentResult("requestKeyStringCustomerDetails", bundle);
                        DialogFragment dialogFragment = new CustomerDescriptionDialog();
                        dialogFragment.show(fragmentManager, "CustomerDescriptionDialog");
                    }
                });

                // Opens the messenger picker with the current id and link, so the picker can start
                // from the customer's present choice.
                textViewMessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("smsStatus", messengerId);
                        bundle.putString("instagramLink", INSTAGRAM_LINK);
                        FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                        fragmentManager.setFragmentResult("requestKeySmsStatus", bundle);
                        DialogFragment messengerDialog = new MessengerDialog();
                        messengerDialog.show(fragmentManager, "MessengerDialog");
                    }
                });

                // A long press always opens the picker whatever the current id, and returning true
                // consumes the event so the click action below does not also run.
                imageViewMessages.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("smsStatus", messengerId);
                        bundle.putString("instagramLink", INSTAGRAM_LINK);
                        FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                        fragmentManager.setFragmentResult("requestKeySmsStatus", bundle);
                        DialogFragment messengerDialog = new MessengerDialog();
                        messengerDialog.show(fragmentManager, "MessengerDialog");

                        return true;
                    }
                });

                // A tap acts on the chosen contact method; id 0 means none is chosen yet, so it
                // opens the picker instead of launching anything.
                imageViewMessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (messengerId) {
                            case 0:

                                Bundle bundle = new Bundle();
                                bundle.putInt("smsStatus", messengerId);
                                bundle.putString("instagramLink", INSTAGRAM_LINK);
                                FragmentManager fragmentManager = ActivityCustomers.this.getSupportFragmentManager();
                                fragmentManager.setFragmentResult("requestKeySmsStatus", bundle);
                                DialogFragment messengerDialog = new MessengerDialog();
                                messengerDialog.show(fragmentManager, "MessengerDialog");
                                break;
                            case 1:
                                // Same dialing path as the call icon, repeated here for id 1.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", editTextPhoneCustomer.getText().toString().trim(), null));
                                if (!TextUtils.isEmpty(editTextPhoneCustomer.getText().toString().trim())) {
                                    startActivity(callIntent);
                                } else {
                                    Toast.makeText(ActivityCustomers.this, getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                // An sms URI with the trimmed phone opens a messaging app
                                // addressed to that number; an empty phone shows a toast.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", editTextPhoneCustomer.getText().toString().trim(), null));
                                if (!TextUtils.isEmpty(editTextPhoneCustomer.getText().toString().trim())) {
                                    startActivity(smsIntent);
                                } else {
                                    Toast.makeText(ActivityCustomers.this, getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 3:
                                // The phone is trimmed before being passed on, and an empty one
                                // shows a toast without trying viberViewProfile.
                                if (!TextUtils.isEmpty(editTextPhoneCustomer.getText().toString().trim())) {
                                    String customerPhone = editTextPhoneCustomer.getText().toString().trim();
                                    viberViewProfile(customerPhone);
                                } else {
                                    Toast.makeText(ActivityCustomers.this, getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 4:
                                if (!TextUtils.isEmpty(editTextPhoneCustomer.getText().toString().trim())) {
                                    // The trimmed phone is appended to the web address unchanged,
                                    // so any spaces or symbols inside the number are passed on as
                                    // typed.
                                    final String urlWhatsApp = "https://api.whatsapp.com/send?phone=" + editTextPhoneCustomer.getText().toString().trim();
                                    Intent intentWhatsApp = new Intent(Intent.ACTION_VIEW);
                                    intentWhatsApp.setData(Uri.parse(urlWhatsApp));
                                    startActivity(intentWhatsApp);
                                } else {
                                    Toast.makeText(ActivityCustomers.this, getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 5:
                                // Opening a link requires the same client value test as the sort
                                // chips; failing it opens ActivitySubscribe instead.
                                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                                    // A link that URLUtil accepts is opened in whatever app
                                    // handles ACTION_VIEW; otherwise the link dialog is shown with
                                    // the current link and the customer's name so one can be
                                    // entered, and its result comes back through the listener
                                    // above.
                                    if (URLUtil.isValidUrl(INSTAGRAM_LINK) && INSTAGRAM_LINK != null) {
                                        String string = INSTAGRAM_LINK;
                                        Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                                        intentBrowser.setData(Uri.parse(string));
                                        startActivity(intentBrowser);
                                    } else {
                                        Bundle bundls = new Bundle();
                                        bundls.putString("instagramLink", INSTAGRAM_LINK);
                                        bundls.putString("name", customerName);
                                        FragmentManager fm = ActivityCustomers.this.getSupportFragmentManager();
                                        fm.setFragmentResult("requestKeyInstagramLink", bundls);
                                        DialogFragment instagramLinkDialog = new InstagramLinkDialog();
                                        instagramLinkDialog.show(fm, "InstagramLinkDialog");
                                    }
                                } else {
                                    Intent intentSubscribe = new Intent(ActivityCustomers.this, ActivitySubscribe.class);
                                    startActivity(intentSubscribe);
                                }
                                break;
                            // Ids 6 to 8 delegate to helpers that first check whether the app is
                            // installed; any id outside 0 to 8 does nothing on tap.
                            case 6:
                                launchTelegram();
                                break;
                            case 7:
                                launchFb();
                                break;
                            case 8:
                                launchVk();
                                break;
                        }
                    }
                });

                // The dialog is created after every listener is attached, and alertDialog is
                // assigned here so the save and delete handlers dismiss this particular dialog.
                alertDialogBuilder.setView(dialogView);
                alertDialog = alertDialogBuilder.create();
                // A transparent window background lets the custom layout's own shape show instead
                // of the default dialog frame.
                Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.show();
            }
        });

        // Selecting the item before the listener is attached marks the customers tab without
        // firing navigation back to this screen.
        bottomNavigationView.setSelectedItemId(R.id.menu_customers);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each other tab starts its activity over this one, and overridePendingTransition
                // with zeros removes the switch animation so the tabs feel like one screen.
                switch (item.getItemId()) {
                    case R.id.menu_check_in_table:
                        Intent intentCheckInTable = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intentCheckInTable);
                        overridePendingTransition(0, 0);
                        return true;
                    // Already on this screen, so the selection is accepted without starting
                    // anything.
                    case R.id.menu_customers:
                        return true;
                    case R.id.menu_income:
                        Intent intentIncome = new Intent(getApplicationContext(), ActivityIncomeFragments.class);
                        startActivity(intentIncome);
                        overridePendingTransition(0, 0);
                        return true;
                    case R.id.menu_settings:
                        Intent intentSettings = new Intent(getApplicationContext(), ActivitySettings.class);
                        startActivity(intentSettings);
                        overridePendingTransition(0, 0);
                        return true;
                }
                // Returning false for an unknown item tells the navigation view not to mark it
                // selected.
                return false;
            }
        });
    }

    /**
     * Fills the list with one Customer per distinct non-empty name, ascending, each with the phone
     * from one of that customer's rows. Any exception is logged under the tag "cursorPhone" and
     * shown in a long toast, leaving the list with whatever was added before the failure.
     */
    private void createListOrderByName() {
        try {
            list.clear();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // DISTINCT collapses the many visit rows of a customer into one entry, and the
            // empty-name filter hides rows whose customer was removed through the dialog.
            String querySelectDistinctName = "SELECT DISTINCT name FROM checkin WHERE name != '' ORDER BY name ASC";

            Cursor cursorSelectDistinctName = db.rawQuery(querySelectDistinctName, null);

            if (cursorSelectDistinctName.getCount() != 0) {
                // The empty-state text view is hidden as soon as any name exists.
                textViewCustomersQuantity.setVisibility(View.GONE);

                if (cursorSelectDistinctName.moveToFirst()) {
                    do {
                        String customerName = cursorSelectDistinctName.getString(0).replace("'", "");
                        String phone;
                        // The query has no ORDER BY, so the phone taken is from whichever matching
                        // row SQLite returns first; if the customer's rows hold different phones,
                        // the displayed one depends on that row order.
                        @SuppressLint("Recycle") Cursor cursorPhone = db.rawQuery("SELECT phone FROM checkin WHERE name = '" + customerName + "'", null);

                        if (cursorPhone.getCount() != 0) {
                            cursorPhone.moveToFirst();
                            phone = cursorPhone.getString(0);
                        } else {
                            phone = "";
                        }
                        cursorPhone.close();

                        Customer customer = new Customer(customerName, phone);
                        list.add(customer);
                    } while (cursorSelectDistinctName.moveToNext());
                }
            } else {
                // With no names the empty-state text is set and the list stays empty after the
                // clear above.
                textViewCustomersQuantity.setText(getResources().getString(R.string.no_customers));
            }
            // The helper is closed before the outer cursor, which has already been fully read by
            // this point.
            dbHelper.close();
            cursorSelectDistinctName.close();
        } catch (Exception e) {
            Log.d("cursorPhone", e.toString());
            Toast toast = Toast.makeText(this, "e: " + e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Two passes: collect the distinct names, then store one income total per name in the sort
     * table and read it back in descending order, building each Customer from the name, the total
     * and a phone.
     */
    private void createListOrderByIncome() {
        try {
            list.clear();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // deleteTable6 is called on this database before any rows are inserted into sort, and
            // the ordered read further down takes every row it finds in sort.
            dbHelper.deleteTable6(db);

            ArrayList<String> listNames = new ArrayList<>();

            String querySelectDistinctName = "SELECT DISTINCT name FROM checkin WHERE name != '' ORDER BY name ASC";

            Cursor cursorSelectDistinctName = db.rawQuery(querySelectDistinctName, null);

            if (cursorSelectDistinctName.getCount() != 0) {
                textViewCustomersQuantity.setVisibility(View.GONE);

                if (cursorSelectDistinctName.moveToFirst()) {
                    do {
                        listNames.add(cursorSelectDistinctName.getString(0).replace("'", ""));
                    } while (cursorSelectDistinctName.moveToNext());
                }
            } else {
                textViewCustomersQuantity.setText(getResources().getString(R.string.no_customers));
            }
            cursorSelectDistinctName.close();

            // Walks the names from last to first, so the inserts into sort happen in reverse
            // alphabetical order.
            for (int i = listNames.size(); i > 0; i--) {
                // SUM over every checkin row with this name; an aggregate query returns one row,
                // so the insert below runs for each name.
                @SuppressLint("Recycle") Cursor cursorSumIncome = db.rawQuery("SELECT SUM(income) FROM checkin WHERE name = '" + listNames.get(i - 1) + "'", null);
                if (cursorSumIncome.getCount() != 0) {
                    cursorSumIncome.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("customername", listNames.get(i - 1));
                    cv.put("value", cursorSumIncome.getDouble(0));
                    db.insert("sort", null, cv);
                }
                cursorSumIncome.close();
            }

            // Column 1 of sort is read as the name and column 2 as the value; descending order
            // puts the highest total first.
            String query = "SELECT * FROM sort ORDER BY value DESC";
            Cursor cursorNamesIncomes = db.rawQuery(query, null);

            if (cursorNamesIncomes.getCount() != 0) {
                if (cursorNamesIncomes.moveToFirst()) {
                    do {
                        String name = cursorNamesIncomes.getString(1);
                        // The value is read back as text and handed to the Customer as the shown
                        // figure.
                        String income = cursorNamesIncomes.getString(2);
                        String phone;
                        @SuppressLint("Recycle") Cursor cursorPhone = db.rawQuery("SELECT phone FROM checkin WHERE name = '" + name + "'", null);

                        if (cursorPhone.getCount() != 0) {
                            cursorPhone.moveToFirst();
                            phone = cursorPhone.getString(0);
                        } else {
                            phone = "";
                        }
                        cursorPhone.close();

                        // The three-argument constructor carries the sorted value between name and
                        // phone, unlike the two-argument one used in name order.
                        Customer customer = new Customer(name, income, phone);
                        list.add(customer);
                    } while (cursorNamesIncomes.moveToNext());
                }
            }
            cursorNamesIncomes.close();
            dbHelper.close();
        } catch (Exception e) {
            Log.d("cursorPhone", e.toString());
            Toast toast = Toast.makeText(this, "e: " + e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Same two-pass process as the income order, summing the tips column instead, with the largest
     * tip total first.
     */
    private void createListOrderByTips() {
        try {
            list.clear();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            dbHelper.deleteTable6(db);

            ArrayList<String> listNames = new ArrayList<>();

            String querySelectDistinctName = "SELECT DISTINCT name FROM checkin WHERE name != '' ORDER BY name ASC";

            Cursor cursorSelectDistinctName = db.rawQuery(querySelectDistinctName, null);
            if (cursorSelectDistinctName.getCount() != 0) {
                textViewCustomersQuantity.setVisibility(View.GONE);

                if (cursorSelectDistinctName.moveToFirst()) {
                    do {
                        listNames.add(cursorSelectDistinctName.getString(0).replace("'", ""));
                    } while (cursorSelectDistinctName.moveToNext());
                }
            } else {
                textViewCustomersQuantity.setText(getResources().getString(R.string.no_customers));
            }
            cursorSelectDistinctName.close();

            for (int i = listNames.size(); i > 0; i--) {
                // One aggregate row per name, holding that customer's tip total.
                @SuppressLint("Recycle") Cursor cursorSumTips = db.rawQuery("SELECT SUM(tips) FROM checkin WHERE name = '" + listNames.get(i - 1) + "'", null);
                if (cursorSumTips.getCount() != 0) {
                    cursorSumTips.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("customername", listNames.get(i - 1));
                    cv.put("value", cursorSumTips.getDouble(0));
                    db.insert("sort", null, cv);
                }
                cursorSumTips.close();
            }

            // The same descending read of sort as the income order, so the largest tip total comes
            // first.
            String query = "SELECT * FROM sort ORDER BY value DESC";
            Cursor cursorNamesTips = db.rawQuery(query, null);

            if (cursorNamesTips.getCount() != 0) {
                if (cursorNamesTips.moveToFirst()) {
                    do {
                        String name = cursorNamesTips.getString(1);
                        String tips = cursorNamesTips.getString(2);
                        String phone;
                        @SuppressLint("Recycle") Cursor cursorPhone = db.rawQuery("SELECT phone FROM checkin WHERE name = '" + name + "'", null);

                        if (cursorPhone.getCount() != 0) {
                            cursorPhone.moveToFirst();
                            phone = cursorPhone.getString(0);
                        } else {
                            phone = "";
                        }
                        cursorPhone.close();

                        // The tip total becomes the figure shown for each customer.
                        Customer customer = new Customer(name, tips, phone);
                        list.add(customer);
                    } while (cursorNamesTips.moveToNext());
                }
            }
            cursorNamesTips.close();
            dbHelper.close();
        } catch (Exception e) {
            Log.d("cursorPhone", e.toString());
            Toast toast = Toast.makeText(this, "e: " + e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Same two-pass process, ranking by the number of rows getCustomer returns for each name, so
     * the most frequent customers come first.
     */
    private void createListOrderByVisitsQuantity() {
        try {
            list.clear();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            dbHelper.deleteTable6(db);

            ArrayList<String> listNames = new ArrayList<>();

            String querySelectDistinctName = "SELECT DISTINCT name FROM checkin WHERE name != '' ORDER BY name ASC";

            Cursor cursorSelectDistinctName = db.rawQuery(querySelectDistinctName, null);
            if (cursorSelectDistinctName.getCount() != 0) {
                textViewCustomersQuantity.setVisibility(View.GONE);

                if (cursorSelectDistinctName.moveToFirst()) {
                    do {
                        listNames.add(cursorSelectDistinctName.getString(0).replace("'", ""));
                    } while (cursorSelectDistinctName.moveToNext());
                }
            } else {
                textViewCustomersQuantity.setText(getResources().getString(R.string.no_customers));
            }
            cursorSelectDistinctName.close();

            for (int i = listNames.size(); i > 0; i--) {
                // Counted through getCustomer rather than a COUNT query, so the ranking uses the
                // same row count the customer dialog shows as its visit count.
                @SuppressLint("Recycle") Cursor cursor = dbHelper.getCustomer(listNames.get(i - 1), db);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("customername", listNames.get(i - 1));
                    // The stored value is the cursor's row count: a customer with 7 matching rows
                    // is stored with 7 and placed above one with 3.
                    cv.put("value", cursor.getCount());
                    db.insert("sort", null, cv);
                }
                cursor.close();
            }

            String query = "SELECT * FROM sort ORDER BY value DESC";
            Cursor cursorNamesVisitsQuantity = db.rawQuery(query, null);

            if (cursorNamesVisitsQuantity.getCount() != 0) {
                if (cursorNamesVisitsQuantity.moveToFirst()) {
                    do {
                        String name = cursorNamesVisitsQuantity.getString(1);
                        // The count is read back as text for display.
                        String visitsQuantity = cursorNamesVisitsQuantity.getString(2);
                        String phone;
                        @SuppressLint("Recycle") Cursor cursorPhone = db.rawQuery("SELECT phone FROM checkin WHERE name = '" + name + "'", null);

                        if (cursorPhone.getCount() != 0) {
                            cursorPhone.moveToFirst();
                            phone = cursorPhone.getString(0);
                        } else {
                            phone = "";
                        }
                        cursorPhone.close();

                        Customer customer = new Customer(name, visitsQuantity, phone);
                        list.add(customer);
                    } while (cursorNamesVisitsQuantity.moveToNext());
                }
            }
            cursorNamesVisitsQuantity.close();
            dbHelper.close();
        } catch (Exception e) {
            Log.d("cursorPhone", e.toString());
            Toast toast = Toast.makeText(this, "e: " + e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Ranks customers by the time in column 9 of the first row getCustomer returns, newest first,
     * and gives each Customer a formatted date and a month-specific background drawable.
     */
    private void createListOrderByDate() {
        try {
            int month = 0;
            // Twelve drawables indexed 0 to 11 in calendar order, matched to the index
            // getMonthNumber returns.
            int[] monthList = {R.drawable.background_textview_month_january,
                    R.drawable.background_textview_month_february,
                    R.drawable.background_textview_month_march,
                    R.drawable.background_textview_month_april,
                    R.drawable.background_textview_month_may,
                    R.drawable.background_textview_month_june,
                    R.drawable.background_textview_month_july,
                    R.drawable.background_textview_month_august,
                    R.drawable.background_textview_month_september,
                    R.drawable.background_textview_month_october,
                    R.drawable.background_textview_month_november,
                    R.drawable.background_textview_month_december};
            list.clear();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            dbHelper.deleteTable6(db);
            ArrayList<String> listNames = new ArrayList<>();

            String querySelectDistinctName = "SELECT DISTINCT name FROM checkin WHERE name != '' ORDER BY name ASC";

            Cursor cursorSelectDistinctName = db.rawQuery(querySelectDistinctName, null);

            if (cursorSelectDistinctName.getCount() != 0) {
                textViewCustomersQuantity.setVisibility(View.GONE);

                if (cursorSelectDistinctName.moveToFirst()) {
                    do {
                        listNames.add(cursorSelectDistinctName.getString(0).replace("'", ""));
                    } while (cursorSelectDistinctName.moveToNext());
                }
            } else {
                textViewCustomersQuantity.setText(getResources().getString(R.string.no_customers));
            }
            cursorSelectDistinctName.close();

            for (int i = listNames.size(); i > 0; i--) {
                @SuppressLint("Recycle") Cursor cursor = dbHelper.getCustomer(listNames.get(i - 1), db);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("customername", listNames.get(i - 1));
                    // The raw column 9 value, treated as seconds, is stored so sorting compares
                    // numbers rather than formatted date strings.
                    cv.put("value", cursor.getLong(9));
                    db.insert("sort", null, cv);
                }
                cursor.close();
            }

            // Descending order on the stored seconds puts the largest time, the most recent, at
            // the top.
            String query = "SELECT * FROM sort ORDER BY value DESC";
            Cursor cursorNamesVisitsQuantity = db.rawQuery(query, null);

            if (cursorNamesVisitsQuantity.getCount() != 0) {

                if (cursorNamesVisitsQuantity.moveToFirst()) {
                    do {
                        String name = cursorNamesVisitsQuantity.getString(1);
                        // Seconds are multiplied by 1000 to get milliseconds, then formatted as a
                        // two-digit day, full month name and four-digit year in the device
                        // language.
                        String date = getDate(cursorNamesVisitsQuantity.getLong(2) * 1000, "dd MMMM yyyy");
                        // The same timestamp picks the drawable: a March timestamp gives index 2
                        // and the March background.
                        month = monthList[getMonthNumber(cursorNamesVisitsQuantity.getLong(2) * 1000)];
                        String phone;
                        @SuppressLint("Recycle") Cursor cursorPhone = db.rawQuery("SELECT phone FROM checkin WHERE name = '" + name + "'", null);

                        if (cursorPhone.getCount() != 0) {
                            cursorPhone.moveToFirst();
                            phone = cursorPhone.getString(0);
                        } else {
                            phone = "";
                        }
                        cursorPhone.close();

                        // The four-argument constructor carries the date text and the drawable id
                        // along with name and phone.
                        Customer customer = new Customer(name, date, month, phone);
                        list.add(customer);
                    } while (cursorNamesVisitsQuantity.moveToNext());
                }
            }
            cursorNamesVisitsQuantity.close();
            dbHelper.close();
        } catch (Exception e) {
            Log.d("cursorPhone", e.toString());
            Toast toast = Toast.makeText(this, "e: " + e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Turns a millisecond time into a zero-based month index by formatting the month name in
     * English and looking it up in the map; a name with no entry leaves the default 0.
     */
    private int getMonthNumber(long time) {
        int month = 0;
        // The map is rebuilt on every call, so calling this once per customer creates it once per
        // customer.
        Map<String, Integer> map = new HashMap<>();
        map.put("январь", 0);
        map.put("февраль", 1);
        map.put("март", 2);
        map.put("апрель", 3);
        map.put("май", 4);
        map.put("июнь", 5);
        map.put("июль", 6);
        map.put("август", 7);
        map.put("сентябрь", 8);
        map.put("октябрь", 9);
        map.put("ноябрь", 10);
        map.put("декабрь", 11);
        map.put("January", 0);
        map.put("February", 1);
        map.put("March", 2);
        map.put("April", 3);
        map.put("May", 4);
        map.put("June", 5);
        map.put("July", 6);
        map.put("August", 7);
        map.put("September", 8);
        map.put("October", 9);
        map.put("November", 10);
        map.put("December", 11);

        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so a time close to a month boundary
        // lands in the month of the device's zone.
        cal.setTimeInMillis(time);
        // Formats with "LLLL", the standalone month name, in English, whose names are mapped above,
        // so every device language finds its month.
        String monthName = new SimpleDateFormat("LLLL", Locale.ENGLISH).format(cal.getTime());

        // A missing key returns null, which would fail when unboxed to int, so the lookup is
        // checked first and January's index 0 is the fallback.
        if (map.get(monthName) != null) {
            month = map.get(monthName);
        }

        return month;
    }

    /**
     * Formats a millisecond time as day, full month name and year using the device's default
     * language and time zone, as shown in the customer dialog.
     */
    private static String getDate(long time) {
        String dateFormat = "dd MMMM yyyy";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return format.format(cal.getTime());
    }

    /**
     * Same as the other overload but with the pattern supplied by the caller; the date order
     * passes the same pattern the one-argument version uses.
     */
    private static String getDate(long time, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return format.format(cal.getTime());
    }

    /**
     * Opens the messenger's web address when either of two package names is installed and shows a
     * not-installed toast otherwise. The address carries no contact, so no chat with this customer
     * is opened, and any exception from starting the activity is swallowed.
     */
    private void launchTelegram() {
        boolean isAppInstalled1 = isAppAvailable(context.getApplicationContext(), "org.telegram.messenger");
        boolean isAppInstalled2 = isAppAvailable(context.getApplicationContext(), "org.thunderdog.challegram");
        try {
            if (isAppInstalled1) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                context.startActivity(myIntent);
            } else if (isAppInstalled2) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                context.startActivity(myIntent);
            } else {
                Toast.makeText(context, R.string.toast_telegram_not_installed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            //nothing
        }
    }

    /**
     * Only the first package opens the app through its fb page URI; when only the second package
     * is installed a "not supported" toast is shown, and with neither a not-installed toast.
     */
    private void launchFb() {
        boolean isAppInstalled1 = isAppAvailable(context.getApplicationContext(), "com.facebook.katana");
        boolean isAppInstalled2 = isAppAvailable(context.getApplicationContext(), "com.facebook.lite");
        try {
            if (isAppInstalled1) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"));
                context.startActivity(myIntent);
            } else if (isAppInstalled2) {
                Toast.makeText(context, R.string.toast_fb_lite_not_supported, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.toast_fb_not_installed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            //nothing
        }
    }

    /**
     * Opens the web address when the package is installed, otherwise shows a toast. There is no
     * try block here, so a failure to start the activity reaches the caller.
     */
    private void launchVk() {
        boolean isAppInstalled = isAppAvailable(context.getApplicationContext(), "com.vkontakte.android");
        if (isAppInstalled) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"));
            context.startActivity(myIntent);
        } else {
            Toast.makeText(context, R.string.toast_vk_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false; a found package gives true.
     */
    private static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the customer's number as a tel URI straight to a named activity of the viber.voip
     * package, so that app opens with the number instead of the user choosing a handler.
     */
    private void viberViewProfile(String phone) {
        // Uri.encode escapes characters that are not allowed in a URI, so a leading plus sign in
        // the number is sent as %2B rather than being misread.
        Uri contactUri = Uri.parse("tel:" + Uri.encode(phone));
        try {
            Intent intentGoogle = new Intent(Intent.ACTION_VIEW);
            intentGoogle.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            intentGoogle.setData(contactUri);
            startActivity(intentGoogle);
        } catch (Exception e) {
            // If the first start fails, the same intent is built again and started only when
            // resolveActivityInfo finds the named activity; when it does not, nothing happens and
            // no message is shown.
            Intent intentGoogle = new Intent(Intent.ACTION_VIEW);
            intentGoogle.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            intentGoogle.setData(contactUri);
            if (intentGoogle.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intentGoogle);
            }
        }
    }
}
