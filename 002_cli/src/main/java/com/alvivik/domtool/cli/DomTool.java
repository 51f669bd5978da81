package com.alvivik.domtool.cli;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "domtool", mixinStandardHelpOptions = true, versionProvider = DomToolVersionProvider.class, description = "Simple Authorization Domain V2 compilation and manipulation tool.", subcommands = DomainCommand.class)
public class DomTool {

    public static void main(String[] args) {
        // picocli reports any exception thrown by a subcommand and returns a nonzero code, which
        // becomes the process exit status.
        final int exitCode = new CommandLine(new DomTool()).execute(args);
        System.exit(exitCode);
    }
}
