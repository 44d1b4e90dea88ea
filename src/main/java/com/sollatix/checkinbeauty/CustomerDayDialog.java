/*
 * Shows one customer's summary in a themed dialog. Once a customer name arrives as a fragment
 * result, it reads that customer's phone, a formatted date, a row count, summed income and tips,
 * and a shortened description from the database. The listeners fill customerName,
 * customerDetailsFromDialog, messengerId and instagramLink, and the click handlers later read
 * them, so taps before a name result see only defaults. Taps can dial, open the app chosen by
 * messengerId, or open the visits or description dialog after posting their input as a fragment
 * result. OK writes the current description back to the checkin rows for that name and dismisses.
 */
package com.sollatix.checkinbeauty;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.customers.CustomerDescriptionDialog;
import com.sollatix.checkinbeauty.customers.CustomerVisitsDialog;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Every view field is assigned in onCreateView, and each listener is attached in
 * onViewStateRestored, which runs after it.
 */
public class CustomerDayDialog extends DialogFragment {

    /**
     * Key inside the color preference file; the code recognises only the values "purple" and
     * "tiffany", and any other value falls back to the purple resources.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    private TextView textViewCustomerName, textViewButtonOKCustomer, textViewPhoneCustomer, textViewLastEvent,
            textViewEventCount, textViewCustomerDetails, textViewIncomeCustomer, textViewTipsCustomer,
            textViewAllEvents;
    private ImageView imageViewCallCustomer, imageViewMessages, imageViewMoneyCustomer,
    imageViewTipsCustomer;
    /**
     * Set only by the fragment result listeners below and read by the click handlers, so they stay
     * null until a result has been delivered.
     */
    private String customerName, customerDetailsFromDialog, instagramLink;
    /**
     * Starts at 0 and is set from column 14 of the customer row; setMessengerImage uses it to pick
     * the icon and the messages tap uses it to pick the action, and a tap does nothing for values
     * outside 1 to 8.
     */
    private int messengerId;

    /**
     * Integer key in the client_preferences file; when it is absent the messages tap reads 1.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";
    SharedPreferences sharedPreferencesClient;
    SharedPreferences sharedPreferences;

    /**
     * Used as the key, not the value, of the currency preference in the settings file; the stored
     * value picks the currency icons.
     */
    public static final String CURRENCY = "RUB";
    public static final String SMS_TEXT = "";

    SharedPreferences sharedPreferencesColor;

    /**
     * Taken from the inflater in onCreateView; every later method and listener depends on it, so
     * none of them may run before the view is created.
     */
    Context context;
    View view;
    /**
     * Keeps the read helper opened in onViewStateRestored so onDestroyView can close it.
     */
    private DBHelper dbHelperDay;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getDialog() is null when the fragment is not shown as a dialog, so this throws in that
        // case; the transparent window lets only the inflated layout's own background show.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // shared preferences for colors theme
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // load preferences color
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_customer_day,container,false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_customer_day_tiffany,container,false);
        } else {
            view = inflater.inflate(R.layout.dialog_customer_day,container,false);
        }

        textViewCustomerName = view.findViewById(R.id.textViewCustomerName);
        textViewPhoneCustomer = view.findViewById(R.id.textViewPhoneCustomer);
        textViewLastEvent = view.findViewById(R.id.textViewLastEvent);
        textViewEventCount = view.findViewById(R.id.textViewEventCount);
        textViewCustomerDetails = view.findViewById(R.id.textViewCustomerDetails);
        textViewIncomeCustomer = view.findViewById(R.id.textViewIncomeCustomer);
        textViewTipsCustomer = view.findViewById(R.id.textViewTipsCustomer);

        imageViewCallCustomer = view.findViewById(R.id.imageViewCallCustomer);
        imageViewMessages = view.findViewById(R.id.imageViewMessages);

        textViewAllEvents = view.findViewById(R.id.textViewAllEvents);

        textViewButtonOKCustomer = view.findViewById(R.id.textViewButtonOKCustomer);
        // The font is loaded from assets each time the view is created; a missing asset file makes
        // createFromAsset throw.
        Typeface typefaceTextView = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOKCustomer.setTypeface(typefaceTextView);

        imageViewMoneyCustomer = view.findViewById(R.id.imageViewMoneyCustomer);
        imageViewTipsCustomer = view.findViewById(R.id.imageViewTipsCustomer);

        return view;
    }

    /**
     * The framework calls this after onViewCreated each time a view is created, so listeners are
     * attached again to every fresh view.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);

        // Any stored currency outside these four leaves both icons with whatever background the
        // layout defines.
        String selectedCurrency = sharedPreferences.getString(CURRENCY, "RUB");
        switch (selectedCurrency) {
            case "EUR":
                imageViewMoneyCustomer.setBackgroundResource(R.drawable.eur_inc);
                imageViewTipsCustomer.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "RUB":
                imageViewMoneyCustomer.setBackgroundResource(R.drawable.rub_inc);
                imageViewTipsCustomer.setBackgroundResource(R.drawable.rub_inc);
                break;
            case "UAH":
                imageViewMoneyCustomer.setBackgroundResource(R.drawable.uah_inc);
                imageViewTipsCustomer.setBackgroundResource(R.drawable.uah_inc);
                break;
            case "USD":
                imageViewMoneyCustomer.setBackgroundResource(R.drawable.usd_inc);
                imageViewTipsCustomer.setBackgroundResource(R.drawable.usd_inc);
                break;
        }

        // The one readable database opened here is shared by every delivery of the name result; it
        // is released through dbHelperDay in onDestroyView.
        final DBHelper dbHelper = new DBHelper(context);
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        dbHelperDay = dbHelper;

        // The listener is tied to this fragment's lifecycle; if a result was posted under this key
        // before registration, the FragmentManager keeps the latest one and delivers it once this
        // fragment is started.
        getParentFragmentManager().setFragmentResultListener("requestKeyStringCustomerName", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                // Apostrophes are stripped because the name is concatenated into quoted SQL
                // literals below; "O'Neil" is looked up, shown and saved as "ONeil". A result
                // bundle without this key throws here.
                customerName = (result.getString("customerName")).replace("'","");

                // An empty name skips all loading, but the steps after this block still run
                // against whatever the name view already shows.
                if (!customerName.equals("")) {
                    Cursor cursor = dbHelper.getCustomer(customerName, database);
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        // Indexes 14, 5 and 9 depend on the column order of the getCustomer
                        // result; adding or moving table columns shifts them.
                        messengerId = cursor.getInt(14);
                        textViewCustomerName.setText(customerName);
                        textViewPhoneCustomer.setText(cursor.getString(5));
                        // Column 9 is treated as seconds and scaled to milliseconds; a stored
                        // 86400 becomes 86400000 ms, which formats as 02 January 1970 in a UTC
                        // zone.
                        textViewLastEvent.setText(getDate((cursor.getLong(9) * 1000)));
                        // This is the number of rows getCustomer returned for the name, taken from
                        // the same cursor rather than a separate query.
                        textViewEventCount.setText(String.valueOf(cursor.getCount()));

                        // SUM always yields one row, so moveToFirst succeeds; when every matching
                        // income is null the sum is null and the view shows empty text.
                        Cursor cursorIncomeCustomer = database.rawQuery("SELECT SUM(income) FROM checkin WHERE name = '" + customerName + "'", null);
                        cursorIncomeCustomer.moveToFirst();
                        textViewIncomeCustomer.setText(cursorIncomeCustomer.getString(0));

                        Cursor cursorTipsCustomer = database.rawQuery("SELECT SUM(tips) FROM checkin WHERE name = '" + customerName + "'", null);
                        cursorTipsCustomer.moveToFirst();
                        textViewTipsCustomer.setText(cursorTipsCustomer.getString(0));

                        cursorIncomeCustomer.close();
                        cursorTipsCustomer.close();
                    }
                    cursor.close();
                }

                // These steps run even when the name was empty or not found, in which case
                // messengerId keeps its previous value.
                setMessengerImage(messengerId);
                // Both lookups use the name as displayed, which after a successful load is the
                // apostrophe-stripped name.
                instagramLink = dbHelper.getInstagramLink(textViewCustomerName.getText().toString());
                customerDetailsFromDialog = dbHelper.getDescription(textViewCustomerName.getText().toString());

                String dialogTextString;

                // A 30-character description shows its first 25 characters plus "..."; one of
                // exactly 25 characters also gets "...", because the check looks at the truncated
                // length; 24 characters are shown unchanged, and null or empty is passed through.
                if (customerDetailsFromDialog != null && !customerDetailsFromDialog.equals("")) {
                dialogTextString = customerDetailsFromDialog.substring(0, Math.min(customerDetailsFromDialog.length(), 25));
                if (dialogTextString.length() == 25) {
                    dialogTextString = dialogTextString + "...";
                    }
                } else {
                dialogTextString = customerDetailsFromDialog;
                }
                textViewCustomerDetails.setText(dialogTextString);
            }
        });

        // Receives an edited description: this updates only the in-memory value and the shortened
        // view text, and nothing reaches the database until OK is tapped.
        getParentFragmentManager().setFragmentResultListener("requestKeyStringFromCustomerDialog", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                customerDetailsFromDialog = result.getString("customerDetailsFromDialog");

                // A result without the customerDetailsFromDialog key leaves the field null, and
                // substring then throws. The truncation rule is the same 25-character rule as in
                // the name listener.
                String subDescriptionStringAll = customerDetailsFromDialog.substring(0, Math.min(customerDetailsFromDialog.length(), 25));
                if (subDescriptionStringAll.length() == 25) {
                    subDescriptionStringAll = subDescriptionStringAll + "...";
                }
                textViewCustomerDetails.setText(subDescriptionStringAll);
            }
        });



        // Leaving the dialog any other way, such as back or an outside tap, discards description
        // edits.
        textViewButtonOKCustomer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Immutable")
            @Override
            public void onClick(View v) {

                // A separate writable helper is opened and closed on each tap, independent of
                // dbHelperDay.
                DBHelper dbHelper = new DBHelper(context);
                final SQLiteDatabase database = dbHelper.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put("description", customerDetailsFromDialog);
                // Updates the description in every checkin row whose name equals the stripped
                // customerName, not just one visit.
                database.update("checkin", contentValues, "name = '" + customerName + "'", null);
                dbHelper.close();

                dismiss();
            }
        });

        imageViewCallCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.fromParts escapes the number; ACTION_DIAL only opens the dialer with the
                // number filled in, so no call permission is involved.
                Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", textViewPhoneCustomer.getText().toString().trim(), null));
                if (!(TextUtils.isEmpty(textViewPhoneCustomer.getText().toString().trim()))) {
                    context.startActivity(intentCall);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                }
            }
        });

        textViewAllEvents.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Immutable")
            @Override
            public void onClick(View v) {
                // Posting the result before show() lets a listener registered under
                // requestKeyCustomerName in the new dialog receive the name and phone once it
                // starts.
                Bundle args = new Bundle();
                args.putString("customerName", customerName);
                args.putString("customerPhone", textViewPhoneCustomer.getText().toString().trim());

                FragmentManager fm = getParentFragmentManager();

                fm.setFragmentResult("requestKeyCustomerName", args);
                CustomerVisitsDialog dialogCustomer = new CustomerVisitsDialog();
                dialogCustomer.show(fm,"CustomerVisitsDialog");
            }
        });

        textViewCustomerDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full, untruncated description, not the shortened text shown in the
                // view.
                Bundle args = new Bundle();
                args.putString("customerDetails", customerDetailsFromDialog);

                FragmentManager fm = getParentFragmentManager();

                fm.setFragmentResult("requestKeyStringCustomerDetails", args);
                CustomerDescriptionDialog dialogDetails = new CustomerDescriptionDialog();
                dialogDetails.show(fm, "CustomerDescriptionDialog");
            }
        });

        imageViewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // 1 dials, 2 opens messaging, 3 to 8 open other apps; 0, the default before any
                // customer loads, matches no case, so the tap does nothing.
                switch (messengerId) {
                    case 1:
                        intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", textViewPhoneCustomer.getText().toString().trim(), null));
                        if (!(TextUtils.isEmpty(textViewPhoneCustomer.getText().toString().trim()))) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // The sms scheme opens a messaging app with the number filled in but no
                        // message text.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", textViewPhoneCustomer.getText().toString().trim(), null));
                        if (!(TextUtils.isEmpty(textViewPhoneCustomer.getText().toString().trim()))) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        if (!(TextUtils.isEmpty(textViewPhoneCustomer.getText().toString().trim()))) {
                            // The number is passed on exactly as shown, after trimming.
                            String phoneNumberWithCountryCode = textViewPhoneCustomer.getText().toString().trim();
                            viberViewProfile(phoneNumberWithCountryCode);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        if(!(TextUtils.isEmpty(textViewPhoneCustomer.getText().toString().trim()))) {
                            // The trimmed number is appended unencoded as the phone query
                            // parameter, so any spaces or plus signs are left to Uri.parse as
                            // written.
                            String url = "https://api.whatsapp.com/send?phone=" + textViewPhoneCustomer.getText().toString().trim();
                             intent = new Intent(Intent.ACTION_VIEW);
                             intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        // Only a stored value of 3687 opens the link, and any other value,
                        // including the default 1, opens ActivitySubscribe; a link that URLUtil
                        // rejects makes the tap do nothing.
                        int sharedPreferencesSecondId = sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1);

                        if (sharedPreferencesSecondId == 3687) {
                            if (URLUtil.isValidUrl(instagramLink) && instagramLink != null) {
                                 intent = new Intent(Intent.ACTION_VIEW);
                                 intent.setData(Uri.parse(instagramLink));
                                context.startActivity(intent);
                            }
                        } else {
                            intent = new Intent(context, ActivitySubscribe.class);
                            context.startActivity(intent);
                        }

                        break;
                    case 6:
                        // запуск телеграма
                        launchTelegram();
                        break;
                    case 7:
                        // запуск фейсбука
                        launchFb();
                        break;
                    case 8:
                        // запуск ВК
                        launchVk();
                        break;
                }
            }
        });

        // Sets the starting icon; on a recreated view in the same fragment instance, messengerId
        // still holds the value from the earlier load.
        setMessengerImage(messengerId);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field after closing makes a second call do nothing.
        if (dbHelperDay != null) {
            dbHelperDay.close();
            dbHelperDay = null;
        }
    }

    /**
     * Formats milliseconds since the epoch as day, full month name and year, in the default locale
     * and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static String getDate(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return formatter.format(calendar.getTime());
    }

    /**
     * Cases 0 to 2 have tiffany variants and use the purple images for any other theme; cases 3 to
     * 8 use the same image in every theme; unknown ids fall back to the messages image.
     */
    private void setMessengerImage(int messengerId) {
        int imageRes;
        switch (messengerId) {
            case 0:
                imageRes = R.drawable.messages;
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageRes = R.drawable.messages;
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageRes = R.drawable.messages_tiffany;
                }
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 1:
                imageRes = R.drawable.call_active;
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageRes = R.drawable.call_active;
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageRes = R.drawable.call_tiffany;
                }
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 2:
                imageRes = R.drawable.sms_active;
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageRes = R.drawable.sms_active;
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageRes = R.drawable.sms_active_tiffany;
                }
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 3:
                imageRes = R.drawable.viber_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 4:
                imageRes = R.drawable.whatsup_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 5:
                imageRes = R.drawable.instagram_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 6:
                imageRes = R.drawable.telegram_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 7:
                imageRes = R.drawable.facebook_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
            case 8:
                imageRes = R.drawable.vk_active;
                imageViewMessages.setBackgroundResource(imageRes);
                break;

            default:
                imageRes = R.drawable.messages;
                imageViewMessages.setBackgroundResource(imageRes);
                break;
        }
    }

    /**
     * The number is encoded into a tel URI, so "+1 555" becomes "tel:%2B1%20555", and the intent
     * names an explicit activity in the com.viber.voip package. If startActivity throws, for
     * example when that package is not installed, the same intent is tried again only if it
     * resolves; otherwise the tap does nothing.
     */
    private void viberViewProfile(String phoneNumber) {

        Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String packageName = "com.viber.voip";
            String className = "com.viber.voip.WelcomeActivity";
            intent.setClassName(packageName, className);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String packageName = "com.viber.voip";
            String className = "com.viber.voip.WelcomeActivity";
            intent.setClassName(packageName, className);
            intent.setData(uri);
            if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(intent);
            }
        }
    }
    /**
     * Either package opens the same generic telegram.me address, which does not depend on the
     * customer. Any exception from startActivity is ignored, so the tap then does nothing.
     */
    private void launchTelegram() {
        String packageName = "org.telegram.messenger";
        String packageChalengram = "org.thunderdog.challegram";
        boolean checkTelegram = isAppAvailable(context.getApplicationContext(), packageName);
        boolean checkChallegram = isAppAvailable(context.getApplicationContext(), packageChalengram);
        try {
            if(checkTelegram) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                context.startActivity(intent);
            } else if(checkChallegram) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.toast_telegram_not_installed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    private void launchFb() {
        String packageFb = "com.facebook.katana";
        String packageFbLite = "com.facebook.lite";
        boolean fbInstalled = isAppAvailable(context.getApplicationContext(), packageFb);
        boolean fbLiteInstalled = isAppAvailable(context.getApplicationContext(), packageFbLite);
        try {
            if(fbInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"));
                context.startActivity(intent);
            } else if(fbLiteInstalled) {
                Toast.makeText(context, R.string.toast_fb_lite_not_supported, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.toast_fb_not_installed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }
    /**
     * There is no try block here, so an exception from startActivity reaches the click handler,
     * unlike the two methods above.
     */
    private void launchVk() {
        String packageVk = "com.vkontakte.android";
        boolean vkInstalled = isAppAvailable(context.getApplicationContext(), packageVk);
        if(vkInstalled) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.toast_vk_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package cannot be found, and that case
     * is the only one that returns false.
     */
    private static boolean isAppAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }
}
