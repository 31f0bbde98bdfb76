/*
 * Converts java.util.Date to and from JSON for Gson: write emits UTC with milliseconds and a
 * literal Z, while read accepts null, epoch-millisecond numbers and several text forms. Text goes
 * through parse, which normalizes the string into one of three fixed SimpleDateFormat patterns by
 * splitting off the zone and trimming the fraction. A new formatter is built on each call, so no
 * formatter is shared between threads.
 */
package com.ralritec.core.web;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as ISO 8601 text in UTC, e.g. "2020-05-01T12:30:00.000Z". Reading also takes values
 * without milliseconds, with an offset ("+02:00"), without a zone (taken as UTC), a plain date
 * ("2020-05-01") or a number of milliseconds since the epoch.
 */
public class UtcDateTypeAdapter extends TypeAdapter<Date> {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
     * over; Locale.US fixes the digits used.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        return format;
    }

    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Numbers count milliseconds since the epoch, e.g. 0 reads as 1970-01-01T00:00:00Z.
        if (token == JsonToken.NUMBER) {
            return new Date(in.nextLong());
        }
        String text = in.nextString();
        try {
            return parse(text);
        } catch (ParseException e) {
            // ParseException is checked, so it is rethrown as Gson's unchecked JsonParseException
            // with the offending text.
            throw new JsonParseException("Not an ISO 8601 date: " + text, e);
        }
    }

    private static Date parse(String text) throws ParseException {
        // Empty text gives null rather than an error.
        if (text.isEmpty()) {
            return null;
        }
        // Exactly ten characters is taken as a plain date, at midnight UTC.
        if (text.length() == 10) {
            return format("yyyy-MM-dd").parse(text);
        }
        // A space is accepted in place of T, e.g. "2020-05-01 12:30:00".
        String value = text.replace(' ', 'T');
        String zone = "+0000";
        if (value.endsWith("Z") || value.endsWith("z")) {
            value = value.substring(0, value.length() - 1);
        } else {
            // The last plus or minus counts as the zone only when it comes after T, since the
            // date's own minus signs come earlier; "+02:00" becomes "+0200" for pattern Z, and
            // with no offset the default +0000 stays.
            int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
            if (sign > value.indexOf('T')) {
                zone = value.substring(sign).replace(":", "");
                value = value.substring(0, sign);
            }
        }
        int dot = value.indexOf('.');
        if (dot != -1) {
            // Fractions are cut or padded to milliseconds ("1234567" -> "123").
            String fraction = (value.substring(dot + 1) + "000").substring(0, 3);
            // e.g. "2020-05-01T12:30:00.5Z" ends up as "2020-05-01T12:30:00.500+0000".
            value = value.substring(0, dot + 1) + fraction;
            return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(value + zone);
        }
        // Without a dot, seconds are still required, so a value ending at "12:30" fails to parse.
        return format("yyyy-MM-dd'T'HH:mm:ssZ").parse(value + zone);
    }
}
