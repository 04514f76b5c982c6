// Stand-in for the ffmpeg wrapper's GeneralUtils, which no reachable registry serves.
package com.netcompss.ffmpeg4android;

import android.net.Uri;

public class GeneralUtils {

    /**
     * Splits a command at its spaces into ffmpeg's arguments, undoing the Uri.encode that keeps
     * the spaces of a path inside one argument.
     */
    public static String[] utilConvertToComplex(String command) {
        String[] args = command.split(" +");
        for (int i = 0; i < args.length; i++) {
            args[i] = Uri.decode(args[i]);
        }
        return args;
    }
}
