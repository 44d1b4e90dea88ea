/*
 * Binds each appointment row of a day list to a layout and wires three tap actions. getView takes
 * a DataProviderDayEvents from the adapter's own list and fills in the time, name and service. It
 * then attaches three listeners: one opens an SMS composer, one opens a WhatsApp send link or the
 * subscription screen, and the row itself opens a customer dialog. Both message actions build the
 * same text from stored preferences, falling back to string resources, plus the row's date and
 * time. The adapter keeps its own list instead of ArrayAdapter's, so getCount, getItem and add are
 * overridden to read and write that list.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.sollatix.checkinbeauty.billing.ActivitySubscribe;

import java.util.ArrayList;

public class AdapterDayEvents extends ArrayAdapter {
    /**
     * Set in getView from the inflater, then read by the click listeners for startActivity and for
     * the cast to MainActivity.
     */
    Context context;
    /**
     * Backing list for all row reads; every element must be a DataProviderDayEvents or the cast in
     * getView fails.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private int mResourse;
    private LayoutInflater layoutInflater;
    SharedPreferences sharedPreferencesClient;
    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferencesAppend;
    SharedPreferences sharedPreferencesSMSLang;

    public static final String SMS_TEXT = "";
    public static final String PREFERENCES_APPEND = "preferences_append";
    public static final String SMS_TEXT_APPEND = "";
    public static final String SMS_LANG_TOGGLE = "RU";
    public static final String SMS_LANG = "sms_lang";
    public static final String CLIENT_SECOND_ID = "client_second_id";


    /**
     * The list is not passed to super, so ArrayAdapter's internal storage starts empty and only
     * this.list drives getCount and getItem.
     */
    public AdapterDayEvents(Context context, int resource, ArrayList<Object> list) {
        super(context, resource);
        this.list = list;
        mResourse = resource;
        layoutInflater = LayoutInflater.from(context);
    }


    /**
     * Every row reports itself as disabled, so taps are handled by the listener set on each row
     * view in getView rather than by list item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view when one is supplied; its texts and listeners are overwritten
        // below for the new position.
        if (convertView == null)
            convertView = layoutInflater.inflate(mResourse, parent, false);
        context = layoutInflater.getContext();

        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPreferencesAppend = context.getSharedPreferences(PREFERENCES_APPEND, Context.MODE_PRIVATE);
        // Preferences are reopened on each bind, and the listeners read them only at tap time, so
        // they see current values.
        sharedPreferencesSMSLang = context.getSharedPreferences(SMS_LANG, Context.MODE_PRIVATE);

        final TextView buttonSendSMS = (TextView) convertView.findViewById(R.id.buttonSendSMS);
        final TextView buttonSendWhatsUpMessage = (TextView) convertView.findViewById(R.id.buttonSendWhatsUpMessage);

        TextView textViewDateTime = (TextView) convertView.findViewById(R.id.textViewDateTime);
        TextView textViewDateName = (TextView) convertView.findViewById(R.id.textViewDateName);
        TextView textViewDateService = (TextView) convertView.findViewById(R.id.textViewDateService);

        // The typeface is loaded from assets on every bind; a missing asset file throws here.
        final Typeface fontStIt = Typeface.createFromAsset(getContext().getAssets(), "fonts/Renew.ttf");
        textViewDateTime.setTypeface(fontStIt);

        final DataProviderDayEvents dataProviderDayEvents = (DataProviderDayEvents) list.get(position);
        textViewDateTime.setText(dataProviderDayEvents.getTime());
        // Apostrophes are stripped from name and service before display.
        textViewDateName.setText(dataProviderDayEvents.getName().replace("'", ""));
        textViewDateService.setText(dataProviderDayEvents.getService().replace("'", ""));

        final String phone = dataProviderDayEvents.getPhone();
        final String date = dataProviderDayEvents.getDate();

        buttonSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //let's check selected language
                String smsLang;
                // The key and the default are both the SMS_LANG_TOGGLE constant, so with nothing
                // stored the lookup returns "RU" and the Russian connector is used; any value
                // other than "EN" or "RU" yields an empty connector.
                if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, SMS_LANG_TOGGLE).equals("EN")) {
                    smsLang = "at";
                } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, SMS_LANG_TOGGLE).equals("RU")) {
                    smsLang = "на";
                } else {
                    smsLang = "";
                }

                Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.fromParts("sms", phone, null));

                // The stored message text wins; the string resource is used only when the key is
                // absent.
                String smsText = sharedPreferences.getString(SMS_TEXT, context.getResources().getString(R.string.sms_text));
                String smsAppend = sharedPreferencesAppend.getString(SMS_TEXT_APPEND, context.getResources().getString(R.string.sms_text_append));

                // For example, with stored text T, connector "at", time 10:00 and append text A,
                // the body is "T <date> at 10:00", then a newline, then A.
                sendIntent.putExtra("sms_body", smsText + " " + date + " " + smsLang + " " + dataProviderDayEvents.getTime() + "\n" + smsAppend);

                // The intent is built either way but started only when the phone is non-empty;
                // otherwise a toast is shown.
                if (TextUtils.isEmpty(phone) == false) {
                    context.startActivity(sendIntent);
                } else {
                    Toast.makeText(getContext(), context.getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                }

            }
        });

        buttonSendWhatsUpMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //let's check selected language
                String smsLang;
                if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, SMS_LANG_TOGGLE).equals("EN")) {
                    smsLang = "at";
                } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, SMS_LANG_TOGGLE).equals("RU")) {
                    smsLang = "на";
                } else {
                    smsLang = "";
                }


                // The WhatsApp path runs only when the stored client_second_id equals 3687; a
                // missing key reads as 1 and opens the subscription screen instead.
                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                    final String smsText = sharedPreferences.getString(SMS_TEXT, context.getResources().getString(R.string.sms_text));
                    String smsAppend = sharedPreferencesAppend.getString(SMS_TEXT_APPEND, context.getResources().getString(R.string.sms_text_append));

                    String urlStart = "https://api.whatsapp.com/send?phone=";
                    // The message has the same shape as the SMS body and is placed after the phone
                    // number in the link's text parameter.
                    String url = urlStart + phone + "&text=" + smsText + " " + date + " " + smsLang + " " + dataProviderDayEvents.getTime() + "\n" + smsAppend;
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));

                    if (TextUtils.isEmpty(phone) == false) {
                        context.startActivity(sendIntent);
                    } else {
                        Toast.makeText(getContext(), context.getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any other id starts ActivitySubscribe, and no message is built.
                    Intent otherSubscribe = new Intent(context, ActivitySubscribe.class);
                    context.startActivity(otherSubscribe);
                }
            }
        });


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //transfer customer name to the dialog
                Bundle result = new Bundle();
                result.putString("customerName", dataProviderDayEvents.getName().replace("'", ""));
                // Requires the adapter's context to be a MainActivity; any other context throws
                // ClassCastException on tap.
                MainActivity main = (MainActivity) context;
                FragmentManager fragmentManager = main.getSupportFragmentManager();
                // The result is stored under this key before the dialog is shown; FragmentManager
                // delivers it to a listener registered for the same key once that listener is
                // started.
                fragmentManager.setFragmentResult("requestKeyStringCustomerName", result);

                //open dialog with more details about customer
                CustomerDayDialog f = new CustomerDayDialog();
                f.show(fragmentManager, "CustomerDayDialog");
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts this.list, not ArrayAdapter's own storage.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public void add(Object object) {
        // Appends to both ArrayAdapter's storage and this.list; super.add also notifies observers
        // when notifyOnChange is enabled.
        super.add(object);
        list.add(object);
    }
}
