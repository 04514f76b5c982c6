// Stand-in for the ffmpeg wrapper's loader, which no reachable registry serves: it runs the
// machine's own ffmpeg with the given arguments and writes its log where the wrapper would.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LoadJNI {

    /**
     * Written to the end of the log, with the exit code, once ffmpeg has exited; ProgressCalculator
     * reads code 0 as 100 %.
     */
    public static final String END_OF_RUN = "ffmpeg exited with code ";

    /**
     * Blocks until ffmpeg ends; its output goes to workFolder + "vk.log". Throws when it fails.
     */
    public void run(String[] args, String workFolder, Context context) throws IOException, InterruptedException {
        File log = new File(workFolder + "vk.log");
        Process process = new ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            // The caller was interrupted, as a cancelled task is: ffmpeg stops with it.
            process.destroy();
            throw e;
        }
        try (Writer writer = new FileWriter(log, true)) {
            writer.write("\n" + END_OF_RUN + code + "\n");
        }
        if (code != 0) {
            throw new IOException(END_OF_RUN + code);
        }
    }
}
