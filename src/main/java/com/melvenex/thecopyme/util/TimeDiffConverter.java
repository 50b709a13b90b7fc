/*
 * Turns a past timestamp in epoch milliseconds into a relative English phrase such as "5 minutes
 * ago", using the whole seconds elapsed up to the current clock time.
 */
package com.melvenex.thecopyme.util;

public class TimeDiffConverter {
    /**
     * Returns null when millis is equal to or later than now. Otherwise it picks the first band
     * whose upper bound exceeds the elapsed seconds.
     */
    public static String getDisplayableTime(long millis){
        long now = System.currentTimeMillis();
        String ts = null;

        if (now > millis) {
            // it is time since
            long timeSince = (now - millis) / 1000;
            long minutes = timeSince / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            // Months divide days by 31 while the bands below use 30-day months, so 45 days falls
            // in the month band with months = 1 and reads "one month ago".
            long months = days / 31;
            long years = days / 365;

            if (timeSince < 0) {
                ts = "not yet";
            } else if (timeSince < 60) {
                ts = timeSince == 1 ? "one second ago" : timeSince + " seconds ago";
            } else if (timeSince < 120) {
                ts = "a minute ago";
            } else if (timeSince < 45 * 60) {
                ts = minutes + " minutes ago";
            } else if (timeSince < 90 * 60) {
                ts = "an hour ago";
            } else if (timeSince < 24 * 3600) {
                ts = hours + " hours ago";
            } else if (timeSince < 48 * 3600) {
                ts = "yesterday";
            } else if (timeSince < 30 * 24 * 3600) {
                ts = days + " days ago";
            } else if (timeSince < 12 * 30 * 24 * 3600) {
                ts = months <= 1 ? "one month ago" : months + " months ago";
            } else {
                ts = years <= 1 ? "one year ago" : years + " years ago";
            }
        }
        return ts;
    }
}
