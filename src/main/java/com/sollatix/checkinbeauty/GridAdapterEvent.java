/*
 * Draws one cell per date for a single column of event slots, looking up each date's entry for
 * that column in SQLite through DBHelper. For each cell getView opens the helper and checks
 * whether its weekend lookup returns this same date. It then queries the column's row for the date
 * and styles the circle. An empty circle with "+" means no row; otherwise the cell shows the
 * stored time. Backgrounds and colours depend on whether a client name is set, whether income is
 * non-zero, the weekend match and the stored colour theme.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GridAdapterEvent extends ArrayAdapter {
    private LayoutInflater layoutInflater;
    private List<Date> dates;
    /**
     * Passed unchanged to DBHelper.getTime with every date, so one adapter always shows the same
     * slot column.
     */
    private int column;
    private Context context;
    SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Lookup strings follow yyyy-MM-dd with zero-padded month and day; the weekend check and the
     * event query both use this same string.
     */
    private SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    GridAdapterEvent(Context context, List<Date> dates, Calendar month, int column) {
        super(context, R.layout.single_date);
        this.dates = dates;
        this.column = column;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        context = layoutInflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        Date date = dates.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Reused cells keep their old text, background and colour, so every branch below sets all
        // three again.
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.single_event, parent, false);
        }

        TextView eventNumber = view.findViewById(R.id.textViewSingleEvent);

        // A new helper and database handle are made for each cell and closed at the end of
        // getView, so the cursor must be fully read before the helper closes.
        DBHelper dbHelper = new DBHelper(getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String currentDate = eventDateFormat.format(dates.get(position));
        // Weekend styling applies only when the returned string equals this date exactly; equals
        // is called on the result, so it must not be null.
        String weekendDay = dbHelper.readWeekend(currentDate);
        Cursor cursor = dbHelper.getTime(column, eventDateFormat.format(dates.get(position)), db);

        // Only the first row is read. Columns are taken by position (2, 4 and 8), so the query
        // behind getTime must keep that column order.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            eventNumber.setText(cursor.getString(2));//get time event
            eventNumber.setBackgroundResource(R.drawable.circle_time);

            if (weekendDay.equals(currentDate)) {
                eventNumber.setBackgroundResource(R.drawable.circle_time_weekend);
                eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorWeekendTime));
            }

            String clientName = cursor.getString(4);//get client name in event
            float eventIncome = cursor.getFloat(8);//get income if present

            // With a client, a non-zero income selects the income circle whether or not the date
            // is a weekend, with text in the theme's plus colour. Without income, the client
            // circle is used, replaced by the client weekend circle on a weekend match, with text
            // in the main background colour.
            if (!TextUtils.isEmpty(clientName)) {
                //change color of circle event
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    eventNumber.setBackgroundResource(R.drawable.circle_client);
                } else {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        eventNumber.setBackgroundResource(R.drawable.circle_client_tiffany);
                    } else {
                        eventNumber.setBackgroundResource(R.drawable.circle_client);
                    }
                }

                if (weekendDay.equals(currentDate)) {
                    eventNumber.setBackgroundResource(R.drawable.circle_client_weekend);
                }

                eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorBackgroundMain));

                // Any non-zero value, negative ones included, selects the income style.
                if (eventIncome != 0) {
                    eventNumber.setBackgroundResource(R.drawable.circle_income);
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus));
                    } else {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus_Tiffany));
                        } else {
                            eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus));
                        }
                    }
                } else {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        eventNumber.setBackgroundResource(R.drawable.circle_client);
                    } else {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            eventNumber.setBackgroundResource(R.drawable.circle_client_tiffany);
                        } else {
                            eventNumber.setBackgroundResource(R.drawable.circle_client);
                        }
                    }

                    if (weekendDay.equals(currentDate)) {
                        eventNumber.setBackgroundResource(R.drawable.circle_client_weekend);
                    }

                    eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorBackgroundMain));
                }
            } else {
                // No client: the time circle and accent text follow the theme, and a weekend match
                // replaces both with the weekend circle and the weekend time colour.
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    eventNumber.setBackgroundResource(R.drawable.circle_time);
                    eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        eventNumber.setBackgroundResource(R.drawable.circle_time_tiffany);
                        eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorAccent_Tiffany));
                    } else {
                        eventNumber.setBackgroundResource(R.drawable.circle_time);
                        eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    }
                }


                if (weekendDay.equals(currentDate)) {
                    eventNumber.setBackgroundResource(R.drawable.circle_time_weekend);
                    eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorWeekendTime));
                }
            }
        } else {
            // No row for this column and date: an empty circle with "+" in the theme's plus
            // colour. On a weekend match the circle changes and the text is cleared, while the
            // text colour stays as set.
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus));
                eventNumber.setBackgroundResource(R.drawable.circle_empty);
            } else {
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus_Tiffany));
                    eventNumber.setBackgroundResource(R.drawable.circle_empty_tiffany);
                } else {
                    eventNumber.setTextColor(ContextCompat.getColor(context, R.color.colorTextPlus));
                    eventNumber.setBackgroundResource(R.drawable.circle_empty);
                }
            }
            eventNumber.setText("+");

            if (weekendDay.equals(currentDate)) {
                eventNumber.setBackgroundResource(R.drawable.circle_empty_weekend);
                eventNumber.setText("");
            }
        }

        // Releases the cursor and database opened for this cell; nothing read from them is used
        // after this point.
        cursor.close();
        dbHelper.close();

        return view;
    }

    @Override
    public int getCount() {
        // One cell per date in the list; an empty list draws nothing and makes no database calls.
        return dates.size();
    }

    @Override
    public int getPosition(@Nullable Object item) {
        // A Date matches only at the same millisecond value, so other instants on the same day
        // give -1.
        return dates.indexOf(item);
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        // A position outside the list throws, as List.get does.
        return dates.get(position);
    }
}
