/*
 * Formats seconds as HH:MM:SS; 3725 gives 01:02:05, and hours past 99 simply widen the field.
 */
package ufo.module.view;

public final class TimeFormat {

    public static String formatDuration(int seconds) {
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hours = (seconds / 60) / 60;
        return String.format("%02d:%02d:%02d", hours, min, sec);
    }
}
