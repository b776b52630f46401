/*
 * Static helpers that measure elapsed time between millisecond timestamps and turn timestamps and
 * dates into display strings and back. The interval checks use Joda-Time in UTC. The formatting
 * helpers use SimpleDateFormat with either the device locale or the US locale. The methods share
 * no state and may be called in any order.
 */
package com.minelix.authservice.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Minutes;

public class DateTimeHelper {

    /**
     * Joda's daysBetween counts whole days only: timestamps 36 hours apart give 1, which passes
     * for days=1 but not for days=2.
     */
    public static boolean checkDaysInBetween(Long prevTime, Long currentTime, int days) {

        DateTime fromDate = new DateTime(prevTime, DateTimeZone.UTC);
        DateTime toDate = new DateTime(currentTime, DateTimeZone.UTC);
        Days d = Days.daysBetween(fromDate, toDate);
        int daysBetween = d.getDays();
        return daysBetween >= days;
    }

    /**
     * Counts whole minutes, so a 90-second gap gives 1; the result is negative when currentTime is
     * before prevTime.
     */
    public static int checkMinsInBetween(Long prevTime, Long currentTime) {
        DateTime fromDate = new DateTime(prevTime, DateTimeZone.UTC);
        DateTime toDate = new DateTime(currentTime, DateTimeZone.UTC);
        Minutes m = Minutes.minutesBetween(fromDate, toDate);
        return m.getMinutes();
    }

    /** Format a millisecond time stamp string as a readable date */
    public static String parseTimeStamp(String timeStamp) {
        // Long.valueOf throws NumberFormatException on non-numeric text, and nothing here catches
        // it; the instant is turned into an ISO-8601 string that convertServerDateToUserTimeZone
        // parses again.
        DateTime date = new DateTime(Long.valueOf(timeStamp), DateTimeZone.getDefault());
        String parsedDate = date.toDateTime().toString();
        return convertServerDateToUserTimeZone(parsedDate);
    }

    /**
     * Parses the ISO string back to an instant and formats it in the formatter's default zone as
     * day, short month, year and 12-hour time with an AM/PM marker; any parse failure yields
     * "Unknown".
     */
    private static String convertServerDateToUserTimeZone(String date) {
        try {
            DateTime dateObject = new DateTime(date, DateTimeZone.UTC);
            Long dateMilliSeconds = dateObject.getMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.getDefault());
            return formatter.format(dateMilliSeconds);
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /** Date.toString's form in UTC, in which DEVICE_SYNC_DATE is stored. */
    public static String formatSyncDate(Date date) {
        // Locale.US keeps the day and month names in English whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * Returns 0 when the text can't be parsed, so callers can't tell a failure from the epoch.
     */
    public static long parseDateFromString(String date) {
        DateFormat formatter = new SimpleDateFormat("EE MMM dd hh:mm:ss z yyy", Locale.getDefault());
        try {
            return formatter.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
