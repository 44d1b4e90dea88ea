/*
 * Turns a list of dates into calendar cells, each showing the day of the month and a localised
 * weekday name. For each cell getView reads the colour theme from shared preferences and sets text
 * colours by weekday. It then chooses a background and weight by whether the cell is today, a
 * Saturday, a Sunday or another day, with tiffany variants when that theme is stored. Count, item
 * and position all come from the list passed in, not from ArrayAdapter's own storage.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GridAdapterDate extends ArrayAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Backing list for every cell. Only the reference is stored, so later edits by the caller
     * change what the grid shows once it redraws.
     */
    private List<Date> dates;
    private Context context;
    SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * The superclass gets a layout but no items, so the overrides at the end of the class are what
     * give the grid its size and items.
     */
    GridAdapterDate(Context context, List<Date> dates, Calendar month) {
        super(context, R.layout.single_date);
        this.dates = dates;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The context is the one the inflater was built from; theme preferences are fetched again
        // for every cell, so a theme change shows on the next redraw.
        context = layoutInflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        Date date = dates.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int dayValue = calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK yields one of the seven Calendar weekday constants, and each maps to its own
        // string resource below.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        String dayOfWeek = "";
        if (Calendar.MONDAY == weekDay) {
            dayOfWeek = getContext().getString(R.string.day_of_week_monday);
        } else {
            if (Calendar.TUESDAY == weekDay) {
                dayOfWeek = getContext().getString(R.string.day_of_week_tuesday);
            } else {
                if (Calendar.WEDNESDAY == weekDay) {
                    dayOfWeek = getContext().getString(R.string.day_of_week_wednesday);
                } else {
                    if (Calendar.THURSDAY == weekDay) {
                        dayOfWeek = getContext().getString(R.string.day_of_week_thursday);
                    } else {
                        if (Calendar.FRIDAY == weekDay) {
                            dayOfWeek = getContext().getString(R.string.day_of_week_friday);
                        } else {
                            if (Calendar.SATURDAY == weekDay) {
                                dayOfWeek = getContext().getString(R.string.day_of_week_saturday);
                            } else {
                                if (Calendar.SUNDAY == weekDay) {
                                    dayOfWeek = getContext().getString(R.string.day_of_week_sunday);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Recycled cells keep whatever the previous date set. Every path below therefore sets the
        // text, both text colours, the typeface weight and the background again.
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.single_date, parent, false);
        }
        // All cells get the same tag, so it marks a view as a day cell without saying which day.
        view.setTag("DayViewTag" );

        TextView textViewDay = view.findViewById(R.id.textViewSingleDate);
        textViewDay.setText(String.valueOf(dayValue));

        TextView textViewDayOfWeek = view.findViewById(R.id.textViewSingleDayOfWeek);
        textViewDayOfWeek.setText(dayOfWeek);

        // Weekends are found by comparing the localised weekday string, not the number. A Saturday
        // cell gets the Saturday string above, matches here and colours only the weekday label;
        // the day number keeps the normal calendar colour.
        if (dayOfWeek.equals(getContext().getString(R.string.day_of_week_saturday))) {
            textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorDaySaturday));
            textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorDateCalendarText));
        } else {
            if (dayOfWeek.equals(getContext().getString(R.string.day_of_week_sunday))) {
                textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorDaySunday));
                textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorDateCalendarText));
            } else {
                textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorDateCalendarText));
                textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorDateCalendarText));
            }
        }

        ConstraintLayout constraintLayout = view.findViewById(R.id.constraintLayoutDate);

        // Today is read from the device clock when the cell is drawn, so the highlight only moves
        // when cells are redrawn.
        Calendar currentDate = Calendar.getInstance();
        currentDate.getTime();

        // A cell counts as today when day of month, month and year all equal those of the current
        // date; the time of day plays no part.
        if ((currentDate.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
                &&
                (((currentDate.get(Calendar.MONTH) + 1) == calendar.get(Calendar.MONTH) + 1))
                &&
                (currentDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))) {
            //color select current date
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                // The today highlight replaces the weekday colours set earlier: both labels take
                // the theme's accent colour, and the background takes the today drawable.
                constraintLayout.setBackgroundResource(R.drawable.date_current);
                textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    constraintLayout.setBackgroundResource(R.drawable.date_current_tiffany);
                    textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorAccent_Tiffany));
                    textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorAccent_Tiffany));
                } else {
                    constraintLayout.setBackgroundResource(R.drawable.date_current);
                    textViewDayOfWeek.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    textViewDay.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                }
            }

            // Bold is added to the current typeface, and the other branch resets it to NORMAL, so
            // a recycled view that was last today's cell does not stay bold.
            textViewDayOfWeek.setTypeface(textViewDayOfWeek.getTypeface(), Typeface.BOLD);
            textViewDay.setTypeface(textViewDay.getTypeface(), Typeface.BOLD);
        } else {
            textViewDayOfWeek.setTypeface(Typeface.create(textViewDayOfWeek.getTypeface(), Typeface.NORMAL));
            textViewDay.setTypeface(Typeface.create(textViewDay.getTypeface(), Typeface.NORMAL));
            // Non-today backgrounds: Saturday and Sunday each have their own drawable and every
            // other day shares one. Each has a tiffany variant, and purple is the fallback for any
            // other stored value.
            if (dayOfWeek.equals(getContext().getString(R.string.day_of_week_saturday))) {
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    constraintLayout.setBackgroundResource(R.drawable.date_saturday);
                } else {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        constraintLayout.setBackgroundResource(R.drawable.date_saturday_tiffany);
                    } else {
                        constraintLayout.setBackgroundResource(R.drawable.date_saturday);
                    }
                }
            } else {
                if (dayOfWeek.equals(getContext().getString(R.string.day_of_week_sunday))) {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        constraintLayout.setBackgroundResource(R.drawable.date_sunday);
                    } else {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            constraintLayout.setBackgroundResource(R.drawable.date_sunday_tiffany);
                        } else {
                            constraintLayout.setBackgroundResource(R.drawable.date_sunday);
                        }
                    }
                } else {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                        constraintLayout.setBackgroundResource(R.drawable.date);
                    } else {
                        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                            constraintLayout.setBackgroundResource(R.drawable.date_tiffany);
                        } else {
                            constraintLayout.setBackgroundResource(R.drawable.date);
                        }
                    }
                }
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // Grid size is the length of the date list; an empty list gives an empty grid.
        return dates.size();
    }

    @Override
    public int getPosition(@Nullable Object item) {
        // Date.equals compares the millisecond value, so only a date at exactly the same instant
        // is found; anything else gives -1.
        return dates.indexOf(item);
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        // A position outside the list throws, as List.get does.
        return dates.get(position);
    }
}
