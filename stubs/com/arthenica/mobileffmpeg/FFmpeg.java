// Stand-in for mobile-ffmpeg's FFmpeg: runs Debian's /usr/bin/ffmpeg with the command's arguments.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private FFmpeg() {
    }

    /** Splits the command as a shell would, runs ffmpeg with it and returns ffmpeg's exit code. */
    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("/usr/bin/ffmpeg");
        args.addAll(splitCommand(command));
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            builder.redirectErrorStream(true);
            Process process = builder.start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            int code = process.waitFor();
            if (code != 0) {
                System.err.println(output.toString());
            }
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    // Words are split on unquoted whitespace; '...' is literal, "..." allows \" \\ \$ \` escapes,
    // and a backslash outside quotes escapes the next character.
    private static List<String> splitCommand(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        int i = 0;
        while (i < command.length()) {
            char c = command.charAt(i);
            if (c == '\'') {
                int end = command.indexOf('\'', i + 1);
                if (end < 0) {
                    end = command.length();
                }
                word.append(command, i + 1, end);
                inWord = true;
                i = end + 1;
            } else if (c == '"') {
                i++;
                while (i < command.length() && command.charAt(i) != '"') {
                    char d = command.charAt(i);
                    if (d == '\\' && i + 1 < command.length() && "\"\\$`".indexOf(command.charAt(i + 1)) >= 0) {
                        i++;
                        d = command.charAt(i);
                    }
                    word.append(d);
                    i++;
                }
                inWord = true;
                i++;
            } else if (c == '\\' && i + 1 < command.length()) {
                word.append(command.charAt(i + 1));
                inWord = true;
                i += 2;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
                i++;
            } else {
                word.append(c);
                inWord = true;
                i++;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }
}
