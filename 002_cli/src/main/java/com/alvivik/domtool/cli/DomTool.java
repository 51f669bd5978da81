package com.alvivik.domtool.cli;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "domtool", mixinStandardHelpOptions = true, versionProvider = DomToolVersionProvider.class, description = "Simple Authorization Domain V2 compilation and manipulation tool.", subcommands = DomainCommand.class)
public class DomTool {

    public static void main(String[] args) {
        // picocli reports any exception thrown by a subcommand and returns a nonzero code, which
        // becomes the process exit status.
        final int exitCode = newCommandLine().execute(args);
        System.exit(exitCode);
    }

    /**
     * The help lists enum values such as --output-type's in capitals and speaks of them in lower
     * case, so they are accepted in any case.
     */
    static CommandLine newCommandLine() {
        return new CommandLine(new DomTool()).setCaseInsensitiveEnumValuesAllowed(true);
    }
}
