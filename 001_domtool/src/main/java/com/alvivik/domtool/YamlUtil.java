package com.alvivik.domtool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

/**
 * Reads and writes domains and their sections as UTF-8 YAML. Null fields are not written, and
 * multi-line strings are written as literal blocks. An empty file loads as null, and a file that
 * cannot be read or parsed raises IllegalArgumentException naming the file.
 */
public class YamlUtil {
    private YamlUtil() {}

    private static final ObjectMapper MAPPER = new ObjectMapper(YAMLFactory.builder()
            .enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE)
            .build())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String serialize(Domain domain) throws IOException {
        return MAPPER.writeValueAsString(domain);
    }

    public static void serialize(Object value, Path file) throws IOException {
        Files.writeString(file, MAPPER.writeValueAsString(value), StandardCharsets.UTF_8);
    }

    public static Domain loadDomain(Path file) {
        return load(file, MAPPER.constructType(Domain.class));
    }

    public static String loadIdentity(Path file) {
        return load(file, MAPPER.constructType(String.class));
    }

    public static LinkedHashMap<String, String> loadMetadata(Path file) {
        return load(file, mapOf(String.class));
    }

    /**
     * The file holds the bare identifier text that DirectoryUtil writes, not a YAML document.
     */
    public static String loadMainPolicyIdentifier(Path file) {
        try {
            String identifier = Files.readString(file, StandardCharsets.UTF_8).strip();
            return identifier.isEmpty() ? null : identifier;
        } catch (IOException e) {
            throw cannotRead(file, e);
        }
    }

    public static LinkedHashMap<String, Attribute> loadAttributes(Path file) {
        return load(file, mapOf(Attribute.class));
    }

    public static AttributeConnector loadAttributeConnector(Path file) {
        return load(file, MAPPER.constructType(AttributeConnector.class));
    }

    public static LinkedHashMap<String, AttributeCache> loadAttributeCache(Path file) {
        return load(file, mapOf(AttributeCache.class));
    }

    public static DecisionParameters loadDecisionParameters(Path file) {
        return load(file, MAPPER.constructType(DecisionParameters.class));
    }

    private static JavaType mapOf(Class<?> valueClass) {
        return MAPPER.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, valueClass);
    }

    private static <T> T load(Path file, JavaType type) {
        try (JsonParser parser = MAPPER.createParser(Files.newBufferedReader(file, StandardCharsets.UTF_8))) {
            // No token means the file holds no YAML content, for example when it is empty.
            return parser.nextToken() == null ? null : MAPPER.readValue(parser, type);
        } catch (IOException e) {
            throw cannotRead(file, e);
        }
    }

    private static IllegalArgumentException cannotRead(Path file, IOException cause) {
        return new IllegalArgumentException(MessageFormat.format("Cannot read file ''{0}''. {1}", file, cause.getMessage()), cause);
    }
}
