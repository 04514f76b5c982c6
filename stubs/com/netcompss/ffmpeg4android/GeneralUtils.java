// Stand-in for the ffmpeg wrapper's GeneralUtils, which no reachable registry serves.
package com.netcompss.ffmpeg4android;

public class GeneralUtils {

    /**
     * Splits a command at its spaces into ffmpeg's arguments.
     */
    public static String[] utilConvertToComplex(String command) {
        return command.split(" +");
    }
}
