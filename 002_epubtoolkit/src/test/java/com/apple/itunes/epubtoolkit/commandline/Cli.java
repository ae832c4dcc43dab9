/*
 * Starts Main in a separate JVM, using the running JVM's java binary and class path, with the
 * given arguments. It returns the exit code together with everything the process wrote to standard
 * output and standard error. Output is sent to temporary files instead of pipes, so the child
 * cannot stall on a full pipe buffer, and both files are deleted in finally once read.
 */
package com.apple.itunes.epubtoolkit.commandline;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the toolkit's Main in its own JVM, as the README starts it, and keeps what it printed. */
class Cli {
    final int exit;
    final String out;
    final String err;

    private Cli(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    static Cli run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("cli", ".out");
        File err = File.createTempFile("cli", ".err");
        try {
            int exit = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
            return new Cli(exit, Files.readString(out.toPath()), Files.readString(err.toPath()));
        } finally {
            out.delete();
            err.delete();
        }
    }
}
