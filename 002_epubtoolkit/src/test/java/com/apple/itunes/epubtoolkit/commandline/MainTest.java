/*
 * Checks Main's top-level dispatch through Cli. help, no arguments and an unknown command all
 * print the list of commands with Main's class name, and an unknown command also names itself on
 * stderr. A command followed by help prints that command's own usage and exits 1.
 */
package com.apple.itunes.epubtoolkit.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {
    private static void assertCommandList(Cli cli) {
        for (String command : new String[] {"help", "info", "lint", "preview"}) {
            assertTrue(cli.out.contains(command), cli.out);
        }
        assertTrue(cli.out.contains(Main.class.getCanonicalName()), cli.out);
    }

    @Test
    void helpNoArgumentsAndUnknownCommandsPrintTheUsage() throws Exception {
        Cli help = Cli.run("help");
        assertCommandList(help);
        // Running with no arguments must print exactly the same text as help.
        assertEquals(help.out, Cli.run().out);

        Cli unknown = Cli.run("bake");
        assertTrue(unknown.err.contains("Unrecognized command: bake"), unknown.err);
        assertCommandList(unknown);
    }

    @Test
    void commandHelpPrintsThatCommandsUsage() throws Exception {
        Cli cli = Cli.run("info", "help");
        assertTrue(cli.out.contains("info <input file|directory>"), cli.out);
        assertTrue(cli.out.contains(" info /path/to/input.epub"), cli.out);
        assertEquals(1, cli.exit);
    }
}
