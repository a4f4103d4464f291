/*
 * Converts between millisecond positions, a 0–100 progress value and an elapsed-time string,
 * rounding down to whole seconds throughout.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

public class DurationUtils {

    public static int getSeekPosition(int progress, int totalDuration) {
        int currentDuration;
        // Progress 50 on 215,500 ms: 215 s times 0.5 is 107.5, cut to 107, so this returns 107000.
        currentDuration = (int) ((((double) progress) / 100.0) * ((double) (totalDuration / 1000))) * 1000;
        return currentDuration;

        // progress bar is in percent, need milliseconds for seek
    }

    public static int getProgressPercent(long currentDuration, long totalDuration) {
        Double percentage = 0.0;

        // If the total is under one second this returns 0 when current is also under one second,
        // else Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        return percentage.intValue();
    }

    public static String formatDuration(long playedDuration) {
        String elapsedTime;
        // Convert time from milliseconds to hours, minutes and seconds
        int hours = (int) (playedDuration / (60 * 60 * 1000));
        int minutes = (int) (playedDuration % (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (int) ((playedDuration % (60 * 60 * 1000)) % (60 * 1000) / 1000);

        elapsedTime = "";
        // Hours show only when nonzero and minutes are never padded, so 3,725,000 ms gives
        // "1:2:05".
        if (hours > 0) {
            elapsedTime = hours + ":";
        }
        elapsedTime =  elapsedTime + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;

        return elapsedTime;
    }
}
