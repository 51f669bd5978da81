/*
 * Supplies picocli with the fixed version text that the standard --version option prints.
 */
package com.alvivik.domtool.cli;

import picocli.CommandLine.IVersionProvider;

public class DomToolVersionProvider implements IVersionProvider {
    @Override
    public String[] getVersion() throws Exception {
        return new String[] { "0.10.0" };
    }
}
