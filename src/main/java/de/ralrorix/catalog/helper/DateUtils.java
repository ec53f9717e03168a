package de.ralrorix.catalog.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Compares dates by calendar day.
 */
public class DateUtils {

    public static boolean isToday(Date date) {
        return !isBeforeDay(date, new Date()) && !isBeforeDay(new Date(), date);
    }

    /**
     * True when the day of date1 lies before the day of date2.
     */
    public static boolean isBeforeDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            return cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR);
        }
        return cal1.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR);
    }
}
