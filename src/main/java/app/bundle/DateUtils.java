package app.bundle;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.core.os.ConfigurationCompat;

import com.ralritec.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for the screens. Relative and clock texts use the device time zone; month and year
 * values (work, education and certificate dates) are month or year starts in UTC, so they are
 * built and formatted in UTC to show the month that was picked.
 */
public final class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateUtils() {
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Distance from now in the largest fitting unit. With bare set only the amount is given
     * ("3 days"), for texts such as "Posted %s ago" or "Expires in %s"; otherwise it carries its
     * direction ("3 days ago", "in 3 days") and anything within a minute reads as "now".
     */
    public static String formatRelativeSigned(Date date, boolean bare, Context context) {
        if (date == null) {
            return "";
        }
        long diff = date.getTime() - System.currentTimeMillis();
        long distance = Math.abs(diff);
        if (!bare && distance < MINUTE) {
            return context.getString(R.string.date_format_now);
        }
        String amount = formatAmount(distance, context);
        if (bare) {
            return amount;
        }
        return context.getString(diff > 0 ? R.string.time_in_format : R.string.time_ago_format, amount);
    }

    private static String formatAmount(long distance, Context context) {
        int plural;
        long count;
        if (distance < HOUR) {
            plural = R.plurals.time_minutes;
            count = distance / MINUTE;
        } else if (distance < DAY) {
            plural = R.plurals.time_hours;
            count = distance / HOUR;
        } else if (distance < WEEK) {
            plural = R.plurals.time_days;
            count = distance / DAY;
        } else if (distance < MONTH) {
            plural = R.plurals.time_weeks;
            count = distance / WEEK;
        } else if (distance < YEAR) {
            plural = R.plurals.time_months;
            count = distance / MONTH;
        } else {
            plural = R.plurals.time_years;
            count = distance / YEAR;
        }
        int n = (int) Math.max(1, count);
        return context.getResources().getQuantityString(plural, n, n);
    }

    /**
     * "Now" within a minute, the clock time for today, the day and month for this year, and the
     * full date for earlier years.
     */
    public static String formatSmart(Date date, Context context) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (Math.abs(now - date.getTime()) < MINUTE) {
            return context.getString(R.string.date_format_now);
        }
        if (android.text.format.DateUtils.isToday(date.getTime())) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
        if (!isSameYear(date, new Date(now))) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        } else {
            flags |= android.text.format.DateUtils.FORMAT_NO_YEAR;
        }
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    /**
     * The clock time. With withDay set, a date that is not today shows its day instead ("Mar 5",
     * or the short date for another year), as conversation lists do.
     */
    public static String formatTime(Date date, boolean withDay) {
        if (date == null) {
            return "";
        }
        Locale locale = Locale.getDefault();
        if (withDay && !android.text.format.DateUtils.isToday(date.getTime())) {
            if (isSameYear(date, new Date())) {
                return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale).format(date);
            }
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).format(date);
        }
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale).format(date);
    }

    /**
     * A length in seconds as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatDuration(long seconds, Context context) {
        long total = Math.max(0, seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;
        if (hours > 0) {
            return context.getString(R.string.duration_format_hour, hours, minutes, secs);
        }
        return context.getString(R.string.duration_format, minutes, secs);
    }

    /**
     * Time spent between two month dates, counting both the first and the last month, e.g.
     * January to March is "3 months" and a 14-month span "1 year 2 months".
     */
    public static String formatElapsedYearsMonths(Date start, Date end, Context context) {
        if (start == null) {
            return "";
        }
        Calendar from = utcCalendar(start);
        Calendar to = utcCalendar(end != null ? end : new Date());
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH) + 1;
        months = Math.max(1, months);
        int years = months / 12;
        int rest = months % 12;
        StringBuilder builder = new StringBuilder();
        if (years > 0) {
            builder.append(context.getResources().getQuantityString(R.plurals.time_years, years, years));
        }
        if (rest > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(context.getResources().getQuantityString(R.plurals.time_months, rest, rest));
        }
        return builder.toString();
    }

    /**
     * Abbreviated month and year in the context's locale, e.g. "Mar 2020". Null gives "".
     */
    public static String formatMonthYear(Context context, Date date) {
        if (date == null) {
            return "";
        }
        Locale locale = localeOf(context);
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMyyyy"), locale);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static String formatYear(Date date) {
        if (date == null) {
            return "";
        }
        return Integer.toString(utcCalendar(date).get(Calendar.YEAR));
    }

    /**
     * Orders later dates first; a missing date sorts after any date.
     */
    public static int compare(Date first, Date second) {
        if (first == null) {
            return second == null ? 0 : 1;
        }
        if (second == null) {
            return -1;
        }
        return second.compareTo(first);
    }

    /**
     * Month and weekday names in the context's locale.
     */
    public static DateFormatSymbols localizedSymbols(Context context) {
        return DateFormatSymbols.getInstance(localeOf(context));
    }

    /**
     * The first instant of a month in UTC. month counts from 0, as Calendar.MONTH does.
     */
    public static Date monthStart(int month, int year) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getTime();
    }

    public static Date yearStart(int year) {
        return monthStart(Calendar.JANUARY, year);
    }

    public static Date startOfCurrentMonthUtc() {
        Calendar now = Calendar.getInstance(UTC);
        return monthStart(now.get(Calendar.MONTH), now.get(Calendar.YEAR));
    }

    private static Calendar utcCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.setTime(date);
        return calendar;
    }

    private static boolean isSameYear(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    private static Locale localeOf(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }
}
