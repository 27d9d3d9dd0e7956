/*
 * Detects root by starting su, running id, and looking for uid 0 in its output.
 */
package com.telvolor.screenshot;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class RootChecker {

    /**
     * True where an su binary runs "id" as uid 0.
     */
    public static boolean isRooted(Context context) {
        boolean rooted = false;
        try {
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            // id prints the effective user, and exit ends the shell so the read loop reaches end
            // of stream.
            stdin.write("id\nexit\n".getBytes());
            stdin.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Any line containing uid=0 counts; when su cannot start, the exception leaves the
                // result false.
                if (line.contains("uid=0")) rooted = true;
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) { }
        return rooted;
    }
}
