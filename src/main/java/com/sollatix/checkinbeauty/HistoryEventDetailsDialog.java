/*
 * Shows one client's past events that have a description, newest first, in a dialog whose layouts
 * follow the saved colour theme. The list is filled only after another fragment sends a result
 * under "requestKeyNameForHistory" with a non-empty "clientName". That name is then used to query
 * the checkin table. Each row becomes an entry holding a formatted date, the description and a
 * background picked by the event's month. If nothing matches, a placeholder text is shown instead.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class HistoryEventDetailsDialog extends DialogFragment {

    View view;
    Context context;

    HistoryEventDetailsAdapter adapter;

    private TextView textViewButtonOK;
    private TextView textViewNoHistory;

    /**
     * Client name from the fragment result; it stays empty until a result arrives, and createList
     * queries with whatever it holds.
     */
    private String name = "";

    private SharedPreferences sharedPreferencesColor;

    /**
     * The theme preference uses the same file and key as InstructionDialog, so one saved choice
     * styles both dialogs.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the default dialog window background so that only the inflated layout's own
        // background shows; requireNonNull throws if the fragment has no dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // "purple" is the default when nothing is saved, and any value other than "tiffany" also
        // falls back to the purple layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_history_event_details, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_history_event_details_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_history_event_details, container, false);
        }

        ListView listViewHistoryEvents = view.findViewById(R.id.listViewHistoryEventDetails);
        // The row layout is chosen from the same preference as the dialog layout, so the list rows
        // match the dialog's theme.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            adapter = new HistoryEventDetailsAdapter(context, R.layout.single_history);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            adapter = new HistoryEventDetailsAdapter(context, R.layout.single_history_tiffany);
        } else {
            adapter = new HistoryEventDetailsAdapter(context, R.layout.single_history);
        }

        listViewHistoryEvents.setAdapter(adapter);

        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);
        Typeface typefaceButton = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(typefaceButton);

        textViewNoHistory = view.findViewById(R.id.textViewNoHistory);
        // It stays hidden until createList finds no rows, so an empty list is never shown while no
        // name has been received.
        textViewNoHistory.setVisibility(View.GONE); //Первоначально скрываем текст

        // Passing this as the lifecycle owner ties the listener to the fragment, so it only
        // delivers results while the fragment is at least started.
        getParentFragmentManager().setFragmentResultListener("requestKeyNameForHistory",
                this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // A null or empty name is ignored; then no query runs and neither the list nor the
                // placeholder appears.
                if (result.getString("clientName") != null && !result.getString("clientName").equals("")) {
                    name = result.getString("clientName");
                    createList();
                }
            }
        });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryEventDetailsDialog.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the matching rows into the adapter, converting each stored time in seconds into a date
     * text and a month index into the background array.
     */
    private void createList() {
        /* Для отображения месяца выполнения мероприятия в заголовке
         * фон для каждого месяца храним в отдельном массиве */
        int[] mountsColor = {R.drawable.background_textview_month_january, R.drawable.background_textview_month_february, R.drawable.background_textview_month_march, R.drawable.background_textview_month_april,
                R.drawable.background_textview_month_may, R.drawable.background_textview_month_june, R.drawable.background_textview_month_july, R.drawable.background_textview_month_august,
                R.drawable.background_textview_month_september, R.drawable.background_textview_month_october, R.drawable.background_textview_month_november, R.drawable.background_textview_month_december};

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // Only rows with a non-empty event description are selected, sorted oldest to newest by
        // their time in seconds.
        String selection = "SELECT * FROM checkin WHERE name = ? AND eventdetails != '' ORDER BY dateinseconds ASC";

        Cursor cursorHistory = database.rawQuery(selection, new String[]{name});

        // Walking from the last row back to the first turns the ascending order into newest-first
        // order in the list.
        if (cursorHistory.moveToLast()) {
            // Columns are read by position, so column 9 must hold the time in seconds (multiplied
            // by 1000 for milliseconds) and column 12 the description. The month index is always 0
            // to 11, so the array lookup stays in range.
            do {
                //Дата в текстовом формате
                String date = getDate(cursorHistory.getLong(9) * 1000L, "dd MMMM yyyy");
                //Описание мероприятия
                String description = cursorHistory.getString(12);
                //Фон в соответствии с месяцем
                int color = mountsColor[getMonthNumber(cursorHistory.getLong(9) * 1000L)];

                HistoryEventDetails history = new HistoryEventDetails(date, description, color);
                adapter.add(history);
            } while (cursorHistory.moveToPrevious());
        }

        //Если список выполненных мероприятий пуст - отображаем сообщение
        if (cursorHistory.getCount() == 0) {
            // Reached only when the query matched nothing, for example a client whose visits have
            // no descriptions.
            textViewNoHistory.setVisibility(View.VISIBLE);
        }

        // The cursor is closed only after getCount, which reads from the open cursor.
        cursorHistory.close();
        dbHelper.close();

        // Refreshes the ListView once, after all rows have been added.
        adapter.notifyDataSetChanged();
    }

    /** Максимально упрощенный метод для определения номера месяца из полученного значения в милисекундах.
     * Каждый месяц проверяется на название, переданное в полученном значении.
     * @param time - время в милисекундах с 1970 года.
     * @return - номер месяца, если числовое значение найдено, или 0 */
    private int getMonthNumber(long time) {
        // The map is rebuilt on every call, once per row.
        Map<String, Integer> monthsNames = new HashMap<>();
        monthsNames.put("январь", 0);
        monthsNames.put("февраль", 1);
        monthsNames.put("март", 2);
        monthsNames.put("апрель", 3);
        monthsNames.put("май", 4);
        monthsNames.put("июнь", 5);
        monthsNames.put("июль", 6);
        monthsNames.put("август", 7);
        monthsNames.put("сентябрь", 8);
        monthsNames.put("октябрь", 9);
        monthsNames.put("ноябрь", 10);
        monthsNames.put("декабрь", 11);
        /* Поскольку значением является локальное наименовние месяца,
         * то для совместимости, если у пользователя английский язык, мы его тоже проверяем */
        monthsNames.put("January", 0);
        monthsNames.put("February", 1);
        monthsNames.put("March", 2);
        monthsNames.put("April", 3);
        monthsNames.put("May", 4);
        monthsNames.put("June", 5);
        monthsNames.put("July", 6);
        monthsNames.put("August", 7);
        monthsNames.put("September", 8);
        monthsNames.put("October", 9);
        monthsNames.put("November", 10);
        monthsNames.put("December", 11);

        //Получаем название месяца из полученного количества милисекунд
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so an event near midnight at a
        // month's end can resolve to the neighbouring month.
        calendar.setTimeInMillis(time);
        // "LLLL" gives the standalone English name ("March", which maps to 2) in every device
        // language.
        String month = new SimpleDateFormat("LLLL", Locale.ENGLISH).format(calendar.getTime());

        // An unmatched name falls back to 0, giving the January background.
        return (monthsNames.get(month) != null) ? monthsNames.get(month) : 0;
    }

    /** Метод для получения и форматирования даты из TimeStamp в формате "dd MMMM yyyy".
     * @param time - время из TimeStamp для преобразования.
     * @param pattern - не используется.
     * @return - готовая дата в виде текста. */
    private static String getDate(long time, String pattern) {
        // The date is formatted with the device locale, so the month name appears in the user's
        // language. The pattern argument does not change this format.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        //Получаем дату из переданного времени
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return formatter.format(calendar.getTime());
    }
}
