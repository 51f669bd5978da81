/*
 * Checks how DirectoryUtil turns a directory of YAML files, and the configuration-string files
 * beside them, into attribute connectors keyed by file base name.
 */
package com.alvivik.domtool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryUtilTest {

    @Test
    void configurationStringInsideTheYamlWinsAndItsYamlFileIsNoConnector(@TempDir Path dir) throws IOException {
        // inline.yaml has its own configurationString, so the text in the file beside it must be
        // ignored. separate.yaml has none, so its sibling .configurationString.yaml supplies the
        // text, and that sibling must not be read as a third connector.
        Files.writeString(dir.resolve("inline.yaml"), "className: a.B\nconfigurationString: inside\n");
        Files.writeString(dir.resolve("inline.configurationString.txt"), "beside");
        Files.writeString(dir.resolve("separate.yaml"), "className: a.B\n");
        Files.writeString(dir.resolve("separate.configurationString.yaml"), "beside: yaml");

        Map<String, AttributeConnector> connectors = DirectoryUtil.readAttributeConnectorsFromDir(dir);

        assertEquals(Set.of("inline", "separate"), connectors.keySet());
        assertEquals("inside", connectors.get("inline").getConfigurationString());
        assertEquals("beside: yaml", connectors.get("separate").getConfigurationString());
    }
}
