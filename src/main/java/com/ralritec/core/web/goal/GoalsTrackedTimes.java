package com.ralritec.core.web.goal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One day of Profile/AddTrackedTimes: the day as UTC midnight, the daily goal in minutes and the
 * seconds to add per section.
 */
public class GoalsTrackedTimes {
    private Date date;
    private int goal;
    private Map<String, Integer> times;

    public GoalsTrackedTimes(Date date, int goal, Map<String, Integer> times) {
        this.date = date;
        this.goal = goal;
        this.times = times;
    }

    public static class Util {

        /**
         * The body that sets today's goal: today's local date as UTC midnight, with no seconds.
         */
        public static List<GoalsTrackedTimes> formGoalBody(int goal) {
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date today;
            try {
                today = utc.parse(local.format(new Date()));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            List<GoalsTrackedTimes> body = new ArrayList<>();
            body.add(new GoalsTrackedTimes(today, goal, Collections.emptyMap()));
            return body;
        }
    }
}
