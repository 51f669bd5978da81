package com.alvivik.domtool.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class DomToolTest {

    @Test
    void versionPrintsTheRelease() {
        StringWriter out = new StringWriter();
        CommandLine commandLine = new CommandLine(new DomTool());
        commandLine.setOut(new PrintWriter(out));
        assertEquals(0, commandLine.execute("--version"));
        assertEquals("0.10.0", out.toString().strip());
    }
}
