package com.ralritec.core.models;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time spent per day. Days are identified by local date strings in the yyyy-MM-dd format, which
 * Util writes and reads.
 */
public class TimeSpent {

    public static class Util {
        private static final String DATE_FORMAT = "yyyy-MM-dd";

        /**
         * The local date string of the given moment, e.g. "2020-03-07".
         */
        public static String formatDate(Date date) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
        }

        /**
         * Reads a local date string. An unparsable value gives the current time.
         */
        public static Date parseDate(String date) {
            try {
                return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
            } catch (ParseException | NullPointerException e) {
                return Calendar.getInstance().getTime();
            }
        }

        /**
         * The date of day dayIndex in the window of the last seven days, today included: 0 is six
         * days ago and 6 is today.
         */
        public static String getFirstDateOfLast7Days(int dayIndex) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, dayIndex - 6);
            return formatDate(calendar.getTime());
        }

        /**
         * Short weekday name of a local date string in the context's locale, e.g. "Mon".
         */
        public static String getShortDayOfWeekFromDate(String date, Context context) {
            Locale locale = context.getResources().getConfiguration().locale;
            return new SimpleDateFormat("EEE", locale).format(parseDate(date));
        }
    }
}
