/*
 * Converts a Domain to and from a directory tree of YAML, XML and text files. writeDir creates the
 * directory and writes each non-null section in turn. Identity, metadata, attributes, attribute
 * cache and decision parameters each go to a single YAML file. The policy goes to a policy
 * subdirectory with one XML file per specification, and connectors go to attributeConnectors with
 * a YAML file plus an optional configuration-string file each. parse reads the same file names
 * back, filling only the sections whose files exist, and rejoins each connector's separately
 * stored configuration string.
 */
package com.alvivik.domtool;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DirectoryUtil {
    /**
     * Only static methods are offered, so instances are blocked.
     */
    private DirectoryUtil() {}

    /**
     * Known identifier prefixes that are stripped from policy identifiers when naming
     * specification files; their lengths are kept for the substring calls below.
     */
    private static final String ALFA_IDENTIFIER_PREFIX = "http://alvivik.com/alfa/identifier/";
    private static final int ALFA_IDENTIFIER_LENGTH = ALFA_IDENTIFIER_PREFIX.length();
    private static final String ASM_IDENTIFIER_PREFIX = "http://www.alvivik.com/automatic-unique-id/";
    private static final int ASM_IDENTIFIER_LENGTH = ASM_IDENTIFIER_PREFIX.length();

    /**
     * Writes the sections in a fixed order into dirPath, creating it if absent; a null section
     * writes nothing. Files of the same name are replaced, while other files already in the
     * directory are left in place. An IOException stops the run partway, with the sections before
     * it already on disk.
     */
    public static void writeDir(Path dirPath, Domain domain) throws IOException {
        ensureDirectory(dirPath);
        writeIdentitySection(dirPath, domain.getIdentity());
        writeMetadataSection(dirPath, domain.getMetadata());
        writeDirPolicySection(dirPath, domain.getPolicy());
        writeAttributesSection(dirPath, domain.getAttributes());
        writeDirAttributeConnectorsSection(dirPath, domain.getAttributeConnectors());
        writeAttributeCacheSection(dirPath, domain.getAttributeCache());
        writeDecisionParametersSection(dirPath, domain.getDecisionParameters());
    }

    /**
     * Accepts an existing directory or creates a missing one, including parents. Files.exists and
     * Files.notExists can both return false when the file system cannot tell, for example when
     * access is denied, so that third case is rejected rather than treated as absent. An existing
     * regular file, or something that is neither a file nor a directory, is rejected instead of
     * being overwritten.
     */
    private static void ensureDirectory(Path dirPath) throws IOException {
        if (Files.exists(dirPath)) {
            if (Files.isRegularFile(dirPath)) {
                throw new IllegalArgumentException(MessageFormat.format("Output file ''{0}'' already exists but it is not a directory; will not overwrite.", dirPath));
            } else if (!Files.isDirectory(dirPath)) {
                throw new IllegalArgumentException(MessageFormat.format("Output file ''{0}'' already exists but cannot determine if it is a directory; will not overwrite.", dirPath));
            }
        } else if (Files.notExists(dirPath)) {
            Files.createDirectories(dirPath);
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Cannot determine whether ''{0}'' already exists or not.", dirPath));
        }
    }

    private static void writeIdentitySection(Path dirPath, String identity) throws IOException {
        if (identity == null) {
            return;
        }
        Path identityFile = dirPath.resolve("identity.yaml");
        // The identity string is serialized on its own, and parseIdentity reads it back with
        // YamlUtil.loadIdentity.
        YamlUtil.serialize(identity, identityFile);
    }

    /**
     * dirPath/policy/[xacmlSpecifications/[identifiername1.xml
     *                                      identifiername2.xml]
     *                 Optionally one of them can be marked as mainPolicyId.yaml]
     */
    private static void writeDirPolicySection(Path parentDir, PolicySection policySection) throws IOException {
        if (policySection == null) {
            return;
        }
        Path policyPath = parentDir.resolve("policy");
        // The policy directory is created even when the section has neither a main id nor
        // specifications, leaving it empty.
        ensureDirectory(policyPath);

        String mainId = policySection.getMainPolicyId();
        if (mainId != null) {
            // The main policy id is written as raw text through FileWriter rather than YamlUtil;
            // readPolicySectionFromDir loads it back with YamlUtil.loadMainPolicyIdentifier.
            try (FileWriter writer = new FileWriter(policyPath.resolve("mainPolicyId.yaml").toFile())) {
                writer.write(mainId);
            }
        }

        List<String> specifications = policySection.getXacmlSpecifications();
        if (specifications == null || specifications.isEmpty()) {
            return; // there are no specifications to write
        }

        Path specificationsPath = policyPath.resolve("xacmlSpecifications");
        ensureDirectory(specificationsPath);

        // Keyed by derived file name, with insertion order kept; if two specifications map to the
        // same name, the later one replaces the earlier and only one file is written.
        LinkedHashMap<String,String> namedSpecs = new LinkedHashMap<>(); // map identifier -> specification
        for (String specification : specifications) {
            // let's introduce a heuristic to derive a filename from the policy identifier
            String id = XacmlPolicyUtil.getPolicyIdentifier(specification);
            if (id != null) {
                if (id.startsWith(ALFA_IDENTIFIER_PREFIX)) {
                    id = id.substring(ALFA_IDENTIFIER_LENGTH);
                } else {
                    if (id.startsWith(ASM_IDENTIFIER_PREFIX)) {
                        id = id.substring(ASM_IDENTIFIER_LENGTH);
                    }
                }
            }

            namedSpecs.put(id, specification);
        }

        if (namedSpecs.size() > 0) {
            for(Map.Entry<String,String> entry : namedSpecs.entrySet()) {
                // The name comes from the policy text, so resolveInsideDirectory rejects one that
                // would land outside xacmlSpecifications. The text is written as UTF-8, which is
                // the charset readPoliciesFromDir decodes with.
                Path specPath = resolveInsideDirectory(specificationsPath, String.format("%s.xml", entry.getKey()));
                Files.write(specPath, entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }

    }

    private static void writeMetadataSection(Path dirPath, LinkedHashMap<String, String> metadata) throws IOException {
        if (metadata == null) {
            return;
        }

        Path metadataFile = dirPath.resolve("metadata.yaml");
        // The map is handed to YamlUtil whole, so the LinkedHashMap's insertion order is the order
        // it receives the entries in.
        YamlUtil.serialize(metadata, metadataFile);
    }

    private static void writeAttributesSection(Path dirPath, LinkedHashMap<String, Attribute> attributes) throws IOException {
        if (attributes == null) {
            return;
        }

        Path attributesFile = dirPath.resolve("attributes.yaml");
        YamlUtil.serialize(attributes, attributesFile);
    }

    /**
     * Write attribute connectors that are contained in the map. The following conventions are involved in the directory layout:
     * - attributeConnectors/[stable identifier1].yaml
     *                       [stable identifier1].configurationString.[xml | txt] where .xml is used for XML in general,
     *                                                                                  or .txt if it is not.
     */
    private static void writeDirAttributeConnectorsSection(Path parentDir, LinkedHashMap<String, AttributeConnector> attributeConnectors) throws IOException {
        if (attributeConnectors == null) {
            return;
        }

        Path attributeConnectorsPath = parentDir.resolve("attributeConnectors");
        ensureDirectory(attributeConnectorsPath);

        // Each map key becomes the base file name. A connector keyed 'sql' with class SqlPipModule
        // yields sql.configurationString.xml and sql.yaml, and readAttributeConnectorsFromDir
        // recovers the key 'sql' from the YAML file name.
        for(Map.Entry<String, AttributeConnector> entry : attributeConnectors.entrySet()) {
            String acId = entry.getKey();
            AttributeConnector ac = entry.getValue();

            // write configurationString
            String configurationString = ac.getConfigurationString();
            if (configurationString != null) {
                // The extension depends only on the connector's class name.
                String extension = getExtensionForAttributeConnectorConfiguration(ac.getClassName());
                Path configurationStringPath = resolveInsideDirectory(attributeConnectorsPath, MessageFormat.format("{0}.configurationString.{1}", acId, extension));
                Files.write(configurationStringPath, configurationString.getBytes(StandardCharsets.UTF_8));
            }

            // write attribute connector
            AttributeConnector acNoConfigString = AttributeConnector.shallowCopy(ac);
            // we store configurationString as a separate file
            acNoConfigString.setConfigurationString(null);
            Path acSpecPath = resolveInsideDirectory(attributeConnectorsPath, String.format("%s.yaml", acId));
            YamlUtil.serialize(acNoConfigString, acSpecPath);
        }
    }

    /**
     * Normalizes both paths and requires the result to lie strictly below the directory. 'a.xml'
     * resolves to directory/a.xml and passes. '../a.xml' normalizes to a sibling of the directory
     * and '.' to the directory itself, and both throw IllegalArgumentException. Absolute paths are
     * compared, so a relative directory is judged against the working directory.
     */
    private static Path resolveInsideDirectory(Path directory, String fileName) {
        Path base = directory.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException(MessageFormat.format("File name ''{0}'' does not denote a file inside ''{1}''.", fileName, directory));
        }
        return resolved;
    }

    /**
     * The listed connector classes carry an XML configuration and get 'xml'; any other class name
     * gets 'txt'. The reader matches any extension after '.configurationString.', so it does not
     * rely on this choice.
     */
    private static String getExtensionForAttributeConnectorConfiguration(String acClassName) {
        switch (acClassName) {
            case "com.alvivik.acs.plugin.pips.sql.SqlPipModule":
            case "com.alvivik.acs.plugin.pips.table.TablePipModule":
            case "com.alvivik.acs.plugin.pips.ldap.LdapPipModule":
            case "com.alvivik.pip.http.HttpPIP":
            case "com.alvivik.pip.parser.ParserPIP":
                // we have an XML element, so we use the .xml extension
                return "xml";
            default:
                // we don't have any XML elements, so we use the .txt extension
                return "txt";
        }
    }

    private static void writeAttributeCacheSection(Path dirPath, LinkedHashMap<String, AttributeCache> attributeCache) throws IOException {
        if (attributeCache == null) {
            return;
        }
        Path attributeCacheFile = dirPath.resolve("attributeCache.yaml");
        // Written only when present; parseAttributeCache reads it back with
        // YamlUtil.loadAttributeCache.
        YamlUtil.serialize(attributeCache, attributeCacheFile);
    }

    private static void writeDecisionParametersSection(Path dirPath, DecisionParameters decisionParameters) throws IOException {
        if (decisionParameters == null) {
            return;
        }
        Path decisionParametersFile = dirPath.resolve("decisionParameters.yaml");
        YamlUtil.serialize(decisionParameters, decisionParametersFile);
    }

    /**
     * Read a list of XACML policy specification (as plain text) from a directory.
     *
     * @param policiesDir Directory containing the XACML policy specifications.
     * @return A map of XACML policy specification, with the file name as the key.
     * @throws IOException If there are problems either in accessing policiesDir or opening any of the files in there.
     */
    public static Map<Path, String> readPoliciesFromDir(Path policiesDir) throws IOException {
        if (!Files.exists(policiesDir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read XACML policy specifications. File ''{0}'' does not exist.", policiesDir));
        }
        if (!Files.isDirectory(policiesDir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read XACML policy specifications. Resource ''{0}'' is not a directory.", policiesDir));
        }

        // Reads every regular, non-hidden file at the top level as UTF-8 text, whatever its
        // extension; subdirectories are not entered. Keys are bare file names, not full paths, and
        // the order follows the directory stream, which is not sorted.
        Map<Path, String> fileContents = new LinkedHashMap<>();
        List<Path> files = getRegularNotHiddenFiles(policiesDir);
        for(Path file : files) {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            fileContents.put(file.getFileName(), content);
        }

        return fileContents;
    }

    public static PolicySection readPolicySectionFromDir(Path policyDir) throws IOException {
        if (!Files.exists(policyDir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read policy section. Directory ''{0}'' does not exist.", policyDir));
        }
        if (!Files.isDirectory(policyDir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read policy section. Resource ''{0}'' is not a directory.", policyDir));
        }

        Path xacmlSpecificationsPath = policyDir.resolve("xacmlSpecifications");
        // Stays null when xacmlSpecifications is absent or holds no readable files, so an empty
        // directory reads the same as a missing one. A xacmlSpecifications entry that is a file
        // makes readPoliciesFromDir throw. Only contents are kept: the file names derived on write
        // are dropped.
        LinkedList<String> xacmlSpecifications = null;
        if (Files.exists(xacmlSpecificationsPath)) {
            Map<Path, String> specFiles = readPoliciesFromDir(xacmlSpecificationsPath);
            if (!specFiles.isEmpty()) {
                xacmlSpecifications = new LinkedList<>(specFiles.values());
            }
        }

        Path mainPolicyIdentifierPath = policyDir.resolve("mainPolicyId.yaml");
        String mainPolicyIdentifier = null;
        if (Files.exists(mainPolicyIdentifierPath)) {
            if (!Files.isRegularFile(mainPolicyIdentifierPath)) {
                throw new IllegalArgumentException(MessageFormat.format("Cannot read main policy identifier. Resource ''{0}'' is not a regular file.", mainPolicyIdentifierPath));
            }
            mainPolicyIdentifier = YamlUtil.loadMainPolicyIdentifier(mainPolicyIdentifierPath);
        }

        // Returns null rather than an empty section when neither part was found, so parsePolicy
        // leaves the domain's policy unset. Writing an empty section and then reading it back
        // therefore gives null.
        return xacmlSpecifications == null && mainPolicyIdentifier == null ? null : PolicySection.newPolicySection(mainPolicyIdentifier, xacmlSpecifications);
    }

    private static void parsePolicy(Path dir, Domain result) throws IOException {
        Path policyDir = dir.resolve("policy");
        if (!Files.exists(policyDir)) {
            return;
        }
        PolicySection ps = readPolicySectionFromDir(policyDir);
        if (ps != null) {
            result.setPolicy(ps);
        }
    }

    /**
     * Each section reader looks for its conventional file and skips the section when the file is
     * absent. Any subset of the layout therefore parses, with the missing sections left null. The
     * order matches writeDir, but no section reads another's result.
     */
    public static Domain parse(Path dir) throws IOException {
        // perform simple tests
        if (!Files.exists(dir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read domain. Directory ''{0}'' does not exist.", dir));
        }
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot read domain. File ''{0}'' must be a directory with a conventional layout representing a domain.", dir));
        }

        Domain result = new Domain();
        parseIdentity(dir, result);
        parseMetadata(dir, result);
        parsePolicy(dir, result);
        parseAttributes(dir, result);
        parseAttributeConnectors(dir, result);
        parseAttributeCache(dir, result);
        parseDecisionParameters(dir, result);
        return result;
    }

    private static void parseDecisionParameters(Path dir, Domain result) {
        Path decisionParametersPath = dir.resolve("decisionParameters.yaml");
        if (Files.exists(decisionParametersPath)) {
            DecisionParameters decisionParameters = YamlUtil.loadDecisionParameters(decisionParametersPath);
            if (decisionParameters != null) {
                result.setDecisionParameters(decisionParameters);
            }
        }
    }

    private static void parseAttributeCache(Path dir, Domain result) {
        Path attributeCachePath = dir.resolve("attributeCache.yaml");
        if (Files.exists(attributeCachePath)) {
            LinkedHashMap<String, AttributeCache> attributeCache = YamlUtil.loadAttributeCache(attributeCachePath);
            // The loaded map is assigned as returned, without the null check that the other YAML
            // sections apply.
            result.setAttributeCache(attributeCache);
        }
    }

    private static void parseAttributeConnectors(Path dir, Domain result) throws IOException {
        Path attributeConnectorsPath = dir.resolve("attributeConnectors");
        if (Files.exists(attributeConnectorsPath)) {
            // An attributeConnectors entry that exists but is not a directory is an error rather
            // than being skipped.
            if (!Files.isDirectory(attributeConnectorsPath)) {
                throw new IllegalArgumentException(MessageFormat.format("Cannot read attribute connector specifications. Resource ''{0}'' is not a directory.", attributeConnectorsPath));
            }
            LinkedHashMap<String, AttributeConnector> specs = readAttributeConnectorsFromDir(attributeConnectorsPath);
            result.setAttributeConnectors(specs);
        }
    }

    private static void parseAttributes(Path dir, Domain result) {
        Path attributesPath = dir.resolve("attributes.yaml");
        if (Files.exists(attributesPath)) {
            LinkedHashMap<String, Attribute> attributes = YamlUtil.loadAttributes(attributesPath);
            if (attributes != null) {
                result.setAttributes(attributes);
            }
        }
    }

    private static void parseMetadata(Path dir, Domain result) {
        Path metadataPath = dir.resolve("metadata.yaml");
        if (Files.exists(metadataPath)) {
            LinkedHashMap<String, String> metadata = YamlUtil.loadMetadata(metadataPath);
            if (metadata != null) {
                result.setMetadata(metadata);
            }
        }
    }

    private static void parseIdentity(Path dir, Domain result) {
        Path identityPath = dir.resolve("identity.yaml");
        if (Files.exists(identityPath)) {
            String identity = YamlUtil.loadIdentity(identityPath);
            if (identity != null) {
                result.setIdentity(identity);
            }
        }
    }

    /**
     * Read the attribute connectors from a directory.
     *
     * @param attributeConnectorsPath directory containing the attribute connectors
     * @return a map with key the file name without extension and value the attribute connector
     * @throws IOException if there are problems either in accessing attributeConnectorsPath or opening any of the files in there
     */
    public static LinkedHashMap<String, AttributeConnector> readAttributeConnectorsFromDir(Path attributeConnectorsPath) throws IOException {

        if (!Files.exists(attributeConnectorsPath)) {
            throw new IllegalArgumentException(attributeConnectorsPath + " does not exist.");
        }
        if (!Files.isDirectory(attributeConnectorsPath)) {
            throw new IllegalArgumentException(attributeConnectorsPath + " must be a directory.");
        }

        LinkedHashMap<String, AttributeConnector> fileContents = new LinkedHashMap<>();
        // Only *.yaml files are candidates, and each yields one connector keyed by its file name
        // without '.yaml'; for example, 'sql.yaml' gives the key 'sql'.
        List<Path> files = getRegularNotHiddenFiles(attributeConnectorsPath, "*.yaml");
        for(Path file : files) {
            // A file named like X.configurationString.yaml holds a configuration string, not a
            // connector spec, so it is not parsed as one. It can still be attached below as X's
            // configuration.
            if (file.toString().endsWith(".configurationString.yaml")) {
                continue;
            }

            AttributeConnector connector = YamlUtil.loadAttributeConnector(file);

            String name = file.getFileName().toString();
            name = name.substring(0, name.length()-5);

            // A configuration string inside the YAML takes precedence, and only when it is null is
            // a file matching '<name>.configurationString.*' looked up. If several match, the
            // first in directory-stream order wins; if none match, the string stays null.
            if (connector.getConfigurationString() == null) {
                // we need to try to load the configuration
                List<Path> configurationStringFiles = getRegularNotHiddenFiles(attributeConnectorsPath, name + ".configurationString.*");

                if (!configurationStringFiles.isEmpty()) {
                    // we can load the first one
                    String content = new String(Files.readAllBytes(configurationStringFiles.get(0)), StandardCharsets.UTF_8);
                    connector.setConfigurationString(content);
                }
            }
            fileContents.put(name, connector);
        }

        return fileContents;
    }


    /**
     * Lists the top level of the directory, keeping only regular files that are not hidden, in
     * whatever order the directory stream yields them.
     */
    private static List<Path> getRegularNotHiddenFiles(Path directory) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            for (Path path: directoryStream) {
                if (Files.isRegularFile(path) && !Files.isHidden(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /**
     * Applies the same filter, limited to entries whose file names match the glob pattern.
     */
    private static List<Path> getRegularNotHiddenFiles(Path directory, String glob) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory, glob)) {
            for (Path path: directoryStream) {
                if (Files.isRegularFile(path) && !Files.isHidden(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }


}
