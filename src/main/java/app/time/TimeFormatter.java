/*
 * Formats a count of seconds as MM:SS below an hour and as HH:MM:SS from an hour up, capped at
 * 99:59:59.
 */
package app.time;

public class TimeFormatter {

    public static String formatDuration (long totalSeconds) {
        if (totalSeconds <= 0) {
            return "00:00";
        }
        int durationInSeconds = (int) totalSeconds;
        int minutes = durationInSeconds / 60;
        String durationText = "";
        // For 125 this gives 2 minutes and 5 seconds, so "02:05". For 3725 it gives 62 minutes, so
        // the hour branch yields "01:02:05".
        if (minutes < 60) {
            int seconds = durationInSeconds % 60;
            durationText = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        } else {
            int hours = minutes / 60;
            // Hours above 99 would need three digits, so anything from 360000 seconds up returns
            // the cap.
            if (hours > 99) {
                return "99:59:59";
            }
            minutes = minutes % 60;
            int seconds =(int) (totalSeconds - hours * 60* 60 - minutes * 60);
            durationText = padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        }
        return durationText;
    }

    private static String padTwoDigits (int value) {
        if (value >= 0 && value < 10) return "0" + Integer.toString(value);
        return "" + value;
    }
}
