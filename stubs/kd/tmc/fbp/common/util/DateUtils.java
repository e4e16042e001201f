// Stand-in for the shared treasury library's DateUtils: day, month, season and year arithmetic on java.util.Date.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** The same day at 00:00:00.000 (start) or 23:59:59.999 (not start). */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, start ? 0 : 999);
        return c.getTime();
    }

    /** Whole calendar days from begin to end (negative when end is earlier). */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(begin), toLocal(end));
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getLastDayOfMonth(Date date) {
        LocalDate day = toLocal(date);
        return toDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    public static Date getFirstYearDate(Date date) {
        return toDate(toLocal(date).withDayOfYear(1));
    }

    public static Date getLastYearDate(Date date) {
        return toDate(toLocal(date).withMonth(12).withDayOfMonth(31));
    }

    /** The last day of the season (quarter) the date falls in. */
    public static Date getLastSeasonDate(Date date) {
        LocalDate day = toLocal(date);
        LocalDate seasonEnd = day.withDayOfMonth(1).withMonth((day.getMonthValue() + 2) / 3 * 3);
        return toDate(seasonEnd.withDayOfMonth(seasonEnd.lengthOfMonth()));
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
