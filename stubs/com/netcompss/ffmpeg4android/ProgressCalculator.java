// Stand-in for the ffmpeg wrapper's ProgressCalculator, which no reachable registry serves: it
// reads the progress of a run from the log that LoadJNI writes.
package com.netcompss.ffmpeg4android;

import com.netcompss.loader.LoadJNI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

    static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    final String logPath;
    double durationSeconds = 0;

    public ProgressCalculator(String logPath) {
        this.logPath = logPath;
    }

    /**
     * The percent of the input's duration that ffmpeg has reached: 0 while that is not known yet,
     * 100 once ffmpeg has ended well. A log that can't be read throws.
     */
    public int calcProgress() throws IOException {
        String log = new String(Files.readAllBytes(Paths.get(logPath)), StandardCharsets.UTF_8);
        if (log.contains(LoadJNI.END_OF_RUN + 0)) {
            return 100;
        }
        if (durationSeconds == 0) {
            Matcher duration = DURATION.matcher(log);
            if (duration.find()) {
                durationSeconds = seconds(duration);
            }
        }
        Matcher time = TIME.matcher(log);
        double reached = 0;
        while (time.find()) {
            reached = seconds(time);
        }
        return durationSeconds == 0 ? 0 : (int) (reached * 100 / durationSeconds);
    }

    public void initCalcParamsForNextInter() {
        durationSeconds = 0;
    }

    static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }
}
