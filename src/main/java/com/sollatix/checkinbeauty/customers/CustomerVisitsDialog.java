/*
 * Shows one customer's visits in a dialog and can send their upcoming appointments through a
 * WhatsApp link. onCreateView picks the purple or tiffany layouts from the colour preference and
 * attaches a VisitsAdapter. It then waits for a fragment result carrying the customer's name and
 * phone, and createList loads that customer's checkin rows into the adapter. onResume wires the
 * send button, which builds its message from createAllAppointmentsList. Both queries filter by the
 * name from that result.
 */
package com.sollatix.checkinbeauty.customers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class CustomerVisitsDialog extends DialogFragment {

    View view;
    private Context context;
    SharedPreferences sharedPreferencesClient;
    SharedPreferences sharedPreferencesColor;
    public static final String CLIENT_SECOND_ID = "client_second_id";
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Set from the requestKeyCustomerName result and read later by the send button; phone is
     * pasted into the WhatsApp link as it arrives.
     */
    private String name, phone;
    private TextView textViewSendAllAppointments, buttonSendWhatsUpMessage;

    private VisitsAdapter adapter;


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent so only the layout's own shapes show;
        // requireNonNull throws if the fragment is not shown as a dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only the value "tiffany" selects the tiffany layout; "purple", a missing key or any
        // other value falls back to the default layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_customer_visits, container, false);}
        else {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                view = inflater.inflate(R.layout.dialog_customer_visits_tiffany, container, false);}
            else {
                view = inflater.inflate(R.layout.dialog_customer_visits, container, false);}}

        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

        textViewSendAllAppointments = view.findViewById(R.id.textViewSendAllAppointments);

        buttonSendWhatsUpMessage = view.findViewById(R.id.buttonSendWhatsUpMessage);

        ListView listView = view.findViewById(R.id.listViewVisits);
        // The resource given here only reaches ArrayAdapter's constructor; VisitsAdapter.getView
        // inflates its rows by reading the colour preference itself.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            adapter = new VisitsAdapter(context, R.layout.single_visit);}
        else {
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                adapter = new VisitsAdapter(context, R.layout.single_visit_tiffany);}
            else {
                adapter = new VisitsAdapter(context, R.layout.single_visit);}}

        listView.setAdapter(adapter);

        // The listener is bound to this fragment's lifecycle, so results are delivered only while
        // it is started. Each result appends that customer's visits to the adapter without
        // clearing earlier rows.
        getParentFragmentManager().setFragmentResultListener("requestKeyCustomerName", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, Bundle result) {

                name = result.getString("customerName");
                phone = result.getString("customerPhone");

                createList();
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Set again on every resume, replacing the previous listener. Sending needs the stored
        // client id to equal 3687; any other value, including the default 1, opens
        // ActivitySubscribe instead.
        textViewSendAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {

                    String text = context.getResources().getString(R.string.whatsapp_send_appointments) + "\n";
                    String message = text + createAllAppointmentsList();
                    // The message is encoded, so its line breaks and symbols reach WhatsApp intact.
                    String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));
                    // The link is built first but started only when a phone exists and at least
                    // one upcoming appointment is found; an empty list string stands for none.
                    if (!TextUtils.isEmpty(phone)) {
                        if (!createAllAppointmentsList().equals("")) {
                            context.startActivity(sendIntent);
                        } else {

                            Toast.makeText(getContext(), context.getString(R.string.toast_no_visits), Toast.LENGTH_SHORT).show();
                        }} else {

                        Toast.makeText(getContext(), context.getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Intent intentSubscribe = new Intent(context, ActivitySubscribe.class);
                    context.startActivity(intentSubscribe);
                }
            }
        });
    }


    private void createList() {

        int[] month = {R.drawable.background_textview_month_january, R.drawable.background_textview_month_february,
                R.drawable.background_textview_month_march, R.drawable.background_textview_month_april,
                R.drawable.background_textview_month_may, R.drawable.background_textview_month_june,
                R.drawable.background_textview_month_july, R.drawable.background_textview_month_august,
                R.drawable.background_textview_month_september, R.drawable.background_textview_month_october,
                R.drawable.background_textview_month_november, R.drawable.background_textview_month_december};

        DBHelper appointmentsDatabaseHelper = new DBHelper(context);
        SQLiteDatabase appointmentsDatabase = appointmentsDatabaseHelper.getReadableDatabase();

        Cursor cursor = appointmentsDatabase.rawQuery("SELECT * FROM checkin WHERE name = ? ORDER BY dateinseconds ASC",
                new String[]{String.valueOf(name)});

        // Rows come back oldest first and the loop walks from the last row backwards, so the
        // adapter receives the newest visit first. Column 9 holds seconds, scaled by 1000 for
        // Calendar: 60 becomes 60000 ms.
        if (cursor.moveToLast()) {
            do {
                Long dateMoney = cursor.getLong(9) * 1000;
                String date = getDate(dateMoney, "dd MMMM yyyy");
                long income = cursor.getLong(8);
                // The month index picks a background drawable from the array above; Visit keeps
                // that resource id in its monthName field.
                int monthName = month[getMonthNumber(cursor.getLong(9) * 1000)];
                String time = cursor.getString(2);
                Visit visit = new Visit(date, income, monthName, time);
                adapter.add(visit);

            } while (cursor.moveToPrevious());
        }
        cursor.close();
        appointmentsDatabaseHelper.close();

        // Tells the ListView to redraw with the rows just added.
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns one line per appointment at or after the current second, newest first, as date, the
     * sms_text_on string and time, each ending in a newline. Returns an empty string when no row
     * matches, which the send button reads as no visits.
     */
    private String createAllAppointmentsList() {

        StringBuilder allVisits = new StringBuilder();
        String allVisitsString = "";

        DBHelper appointmentsDatabaseHelper = new DBHelper(context);
        SQLiteDatabase appointmentsDatabase = appointmentsDatabaseHelper.getReadableDatabase();

        // Current time in whole seconds, placed into the SQL as a quoted literal and compared with
        // the text strftime makes from dateinseconds.
        String currentDateTime = System.currentTimeMillis()/1000 + "";

        Cursor cursor = appointmentsDatabase.rawQuery("SELECT * FROM checkin WHERE name = ?" +
                " AND strftime('%s', dateinseconds, 'unixepoch') >= '" + currentDateTime +
                "' ORDER BY dateinseconds ASC", new String[]{String.valueOf(name)});

        if (cursor.moveToLast()) {
            do {
                Long dateMoney = cursor.getLong(9) * 1000;
                String date = getDate(dateMoney, "dd MMMM yyyy");
                String time = cursor.getString(2);
                allVisits.append(date).append(" ").append(context.getResources().getString(R.string.sms_text_on))
                        .append(" ").append(time).append("\n");

                // Refreshed on each pass, so after the loop it holds every line appended.
                allVisitsString = allVisits.toString();

            } while (cursor.moveToPrevious());
        }

        cursor.close();
        appointmentsDatabaseHelper.close();

        return allVisitsString;
    }


    /**
     * Maps a millisecond timestamp to a 0-based month index. The name is formatted with
     * Locale.ENGLISH, so the English keys are the ones matched: a March timestamp formats as
     * "March" and yields 2. A name not in the map yields 0.
     */
    private int getMonthNumber(long date) {
        Map<String, Integer> map = new HashMap<>();
        map.put("январь",0);
        map.put("февраль",1);
        map.put("март",2);
        map.put("апрель",3);
        map.put("май",4);
        map.put("июнь",5);
        map.put("июль",6);
        map.put("август",7);
        map.put("сентябрь",8);
        map.put("октябрь",9);
        map.put("ноябрь",10);
        map.put("декабрь",11);
        map.put("January",0);
        map.put("February",1);
        map.put("March",2);
        map.put("April",3);
        map.put("May",4);
        map.put("June",5);
        map.put("July",6);
        map.put("August",7);
        map.put("September",8);
        map.put("October",9);
        map.put("November",10);
        map.put("December",11);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        String nameMonth = new SimpleDateFormat("LLLL", Locale.ENGLISH).format(c.getTime());
        int monthNumber = 0;
        if (map.get(nameMonth) != null){
            monthNumber = map.get(nameMonth);}
        return monthNumber;
    }


    /**
     * Uses the device's default locale, so month names in visit dates follow the system language,
     * unlike the English name getMonthNumber matches on.
     */
    private static String getDate(long milliSeconds, String dateFormat) {

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());
    }
}
