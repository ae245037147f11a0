/*
 * Builds a workout title from its start time: the formatted time, then a period word chosen by
 * hour, then a fixed title string from resources.
 */
package im.xingzhe.record.util;

import android.content.Context;

import im.xingzhe.record.R;
import im.xingzhe.record.db.entity.Workout;

import java.util.Calendar;

public class WorkoutTitles {

    public static String buildTimePrefixedTitle(Context context, Workout workout) {
        String prefix = DateTimeUtils.formatTime(workout.getStartTime(), 1);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(workout.getStartTime());
        // The hour comes from the default time zone: 0 to 5 is dawn, 6 to 11 am, 12 to 17 pm, and
        // 18 to 23 night. For example, a 14:30 start gives the pm string.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 6) {
            prefix += context.getString(R.string.time_prefix_dawn);
        } else if (hour >= 6 && hour < 12) {
            prefix += context.getString(R.string.time_prefix_am);
        } else if (hour >= 12 && hour < 18) {
            prefix += context.getString(R.string.time_prefix_pm);
        } else {
            prefix += context.getString(R.string.time_prefix_night);
        }
        return prefix;
    }

    public static String buildTitle(Context context, Workout workout) {
        return buildTimePrefixedTitle(context, workout) + context.getString(R.string.workout_title);
    }
}
