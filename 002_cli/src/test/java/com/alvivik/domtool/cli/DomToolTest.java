/*
 * Drives the command-line tool end to end through picocli, capturing its output and error streams
 * and checking exit codes, written files and reloaded domains. Before each test, a shared domain
 * is written to a fresh temporary directory. It has one policy set that references one policy, two
 * attribute connectors and every other section. Round trips between one YAML file and a directory
 * of section files are compared as Domain values, with the order of specifications ignored.
 */
package com.alvivik.domtool.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvivik.domtool.Domain;
import com.alvivik.domtool.YamlUtil;

import picocli.CommandLine;

class DomToolTest {

    private static final String NS = "xmlns=\"urn:oasis:names:tc:xacml:3.0:core:schema:wd-17\"";
    private static final String MAIN_ID = "http://alvivik.com/alfa/identifier/main";
    /**
     * formatted fills %1$s with the XACML namespace and %2$s with MAIN_ID. The policy set
     * references the leaf policy, so the set is the only unreferenced specification. No
     * mainPolicyId is given, which leaves it for --infer-main to find.
     */
    private static final String DOMAIN = """
            identity: d1
            metadata: {owner: alice}
            policy:
              xacmlSpecifications:
              - |
                <PolicySet %1$s PolicySetId="%2$s"><PolicyIdReference>http://www.alvivik.com/automatic-unique-id/leaf</PolicyIdReference></PolicySet>
              - |
                <Policy %1$s PolicyId="http://www.alvivik.com/automatic-unique-id/leaf"/>
            attributes:
              role: {category: subject, id: role, type: string}
            attributeConnectors:
              ldap: {className: com.alvivik.acs.plugin.pips.ldap.LdapPipModule, provides: [role], configurationString: "<ldap/>"}
              other: {className: com.example.Other, configurationString: "a=b"}
            attributeCache:
              role: {timeToLive: "60"}
            decisionParameters: {partialEvaluationThreshold: "5"}
            """.formatted(NS, MAIN_ID);

    @TempDir
    Path tmp;
    Path domainFile;
    StringWriter out;
    StringWriter err;

    @BeforeEach
    void writeDomain() throws IOException {
        domainFile = Files.writeString(tmp.resolve("domain.yaml"), DOMAIN);
    }

    /**
     * Fresh writers and a fresh CommandLine on each call mean out and err hold only the latest
     * run's text, and no state carries over between runs. Returns the exit code.
     */
    private int run(String... args) {
        out = new StringWriter();
        err = new StringWriter();
        CommandLine commandLine = DomTool.newCommandLine();
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(err));
        return commandLine.execute(args);
    }

    /**
     * Appends an output file, fails with the captured error text unless the exit code is 0, then
     * reloads the result with its specifications sorted.
     */
    private Domain runToDomain(String... args) throws IOException {
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("-o", tmp.resolve("result.yaml").toString()));
        assertEquals(0, run(all.toArray(String[]::new)), err::toString);
        return sortedSpecifications(YamlUtil.loadDomain(tmp.resolve("result.yaml")));
    }

    /**
     * Replaces the specification list with its sorted distinct texts, so equality ignores the
     * order in which specifications come back. The TreeSet also collapses duplicate texts.
     */
    private static Domain sortedSpecifications(Domain domain) {
        if (domain.getPolicy() != null && domain.getPolicy().getXacmlSpecifications() != null) {
            domain.getPolicy().setXacmlSpecifications(new ArrayList<>(new TreeSet<>(domain.getPolicy().getXacmlSpecifications())));
        }
        return domain;
    }

    /**
     * Only regular files are collected, as paths relative to dir, so directories themselves never
     * appear in the set.
     */
    private static Set<String> filesBelow(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).collect(Collectors.toSet());
        }
    }

    /**
     * The output path has no extension, and this call writes the shared domain as a directory of
     * section files.
     */
    private String writeDir() {
        String dir = tmp.resolve("dir").toString();
        assertEquals(0, run("domain", "-i", domainFile.toString(), "-o", dir), err::toString);
        return dir;
    }

    @Test
    void versionPrintsTheRelease() {
        assertEquals(0, run("--version"));
        assertEquals("0.10.0", out.toString().strip());
    }

    @Test
    void yamlFileToDirectory() throws IOException {
        // The policy file names match the last path segment of each identifier. The ldap
        // connector's XML string is expected in a .xml file and the a=b string in a .txt file.
        assertEquals(Set.of("identity.yaml", "metadata.yaml", "policy/xacmlSpecifications/main.xml",
                "policy/xacmlSpecifications/leaf.xml", "attributes.yaml", "attributeConnectors/ldap.yaml",
                "attributeConnectors/ldap.configurationString.xml", "attributeConnectors/other.yaml",
                "attributeConnectors/other.configurationString.txt", "attributeCache.yaml", "decisionParameters.yaml"),
                filesBelow(Path.of(writeDir())));
    }

    @Test
    void directoryToYamlLosesNothing() throws IOException {
        // A full domain-to-directory-to-domain round trip must equal the original, so every
        // section, including both connector strings, has to survive.
        assertEquals(sortedSpecifications(YamlUtil.loadDomain(domainFile)), runToDomain("domain", "-i", writeDir()));
    }

    @Test
    void sectionOptionsBuildOrReplaceParts() throws IOException {
        Path dir = Path.of(writeDir());
        // Builds the domain from section options alone, each pointing at a file or directory from
        // the export. The result must equal the original.
        Domain alone = runToDomain("domain", "--identity", "d1", "--metadata", dir.resolve("metadata.yaml").toString(),
                "--xacml-specifications", dir.resolve("policy/xacmlSpecifications").toString(),
                "--attributes", dir.resolve("attributes.yaml").toString(),
                "--attribute-connectors", dir.resolve("attributeConnectors").toString(),
                "--attribute-cache", dir.resolve("attributeCache.yaml").toString(),
                "--decision-parameters", dir.resolve("decisionParameters.yaml").toString());
        assertEquals(sortedSpecifications(YamlUtil.loadDomain(domainFile)), alone);

        // Together with -i, the given options replace only their own sections. Sections not given,
        // such as the connectors, still come from the input file.
        Files.writeString(tmp.resolve("metadata.yaml"), "owner: bob\n");
        Domain replaced = runToDomain("domain", "-i", domainFile.toString(), "--identity", "d2",
                "--metadata", tmp.resolve("metadata.yaml").toString());
        assertEquals("d2", replaced.getIdentity());
        assertEquals("bob", replaced.getMetadata().get("owner"));
        assertEquals(alone.getAttributeConnectors(), replaced.getAttributeConnectors());
    }

    @Test
    void inferMainPicksTheUnreferencedPolicySetUnlessMainIsGiven() throws IOException {
        // Without -m, inference picks MAIN_ID because the policy set is the only unreferenced
        // specification. With -m, the explicit identifier wins.
        assertEquals(MAIN_ID, runToDomain("domain", "-i", domainFile.toString(), "--infer-main").getPolicy().getMainPolicyId());
        assertEquals("urn:x", runToDomain("domain", "-i", domainFile.toString(), "--infer-main", "-m", "urn:x").getPolicy().getMainPolicyId());
    }

    @Test
    void outputGoesWhereThePathOrTypeSays() throws IOException {
        // Without -o, the YAML goes to standard output with the identity in double quotes.
        assertEquals(0, run("domain", "--identity", "d1"));
        assertTrue(out.toString().contains("identity: \"d1\""));

        assertEquals(0, run("domain", "--identity", "d1", "-o", tmp.resolve("a.yaml").toString()));
        assertEquals("d1", YamlUtil.loadDomain(tmp.resolve("a.yaml")).getIdentity());

        // A last path part of '-' still names a directory here, so nothing is printed to standard
        // output.
        assertEquals(0, run("domain", "--identity", "d1", "-o", tmp.resolve("out/-").toString()));
        assertEquals("", out.toString());
        assertTrue(Files.isRegularFile(tmp.resolve("out/-/identity.yaml")));

        // --output-type overrides the path's extension: b.yaml becomes a directory, c.txt a YAML
        // file, and stdout ignores the path and creates nothing.
        assertEquals(0, run("domain", "--identity", "d1", "--output-type", "dir", "-o", tmp.resolve("b.yaml").toString()));
        assertTrue(Files.isRegularFile(tmp.resolve("b.yaml/identity.yaml")));

        assertEquals(0, run("domain", "--identity", "d1", "--output-type", "file", "-o", tmp.resolve("c.txt").toString()));
        assertEquals("d1", YamlUtil.loadDomain(tmp.resolve("c.txt")).getIdentity());

        assertEquals(0, run("domain", "--identity", "d1", "--output-type", "stdout", "-o", tmp.resolve("d.yaml").toString()));
        assertTrue(out.toString().contains("identity: \"d1\""));
        assertFalse(Files.exists(tmp.resolve("d.yaml")));
    }

    @Test
    void missingInputExitsNonZeroAndWritesNothing() {
        // The input is read before any output is written, so a missing input leaves no output path
        // behind. The error message names the missing file.
        assertNotEquals(0, run("domain", "-i", tmp.resolve("missing").toString(), "-o", tmp.resolve("out").toString()));
        assertTrue(err.toString().contains("missing"));
        assertFalse(Files.exists(tmp.resolve("out")));
    }

    @Test
    void refusesPolicyIdsLeavingTheDirectoryAndFilesForConnectors() throws IOException {
        Path specs = Files.createDirectory(tmp.resolve("specs"));
        // Resolving '../x' against out/policy/xacmlSpecifications would give out/policy/x.xml,
        // outside the specifications directory. The run must fail, name '../x.xml' and leave that
        // file absent.
        Files.writeString(specs.resolve("p.xml"), "<Policy " + NS + " PolicyId=\"../x\"/>");
        assertNotEquals(0, run("domain", "--xacml-specifications", specs.toString(), "-o", tmp.resolve("out").toString()));
        assertTrue(err.toString().contains("../x.xml"));
        assertFalse(Files.exists(tmp.resolve("out/policy/x.xml")));

        // --attribute-connectors takes a directory, so pointing it at the domain YAML file fails.
        assertNotEquals(0, run("domain", "--attribute-connectors", domainFile.toString()));
        assertTrue(err.toString().contains("is not a directory"));
    }

    @Test
    void emptyMetadataFileKeepsTheInputMetadata() throws IOException {
        // An empty file loads as null, which counts as not given, so the input's metadata with
        // owner alice is kept.
        Files.writeString(tmp.resolve("empty.yaml"), "");
        Domain domain = runToDomain("domain", "-i", domainFile.toString(), "--metadata", tmp.resolve("empty.yaml").toString());
        assertEquals("alice", domain.getMetadata().get("owner"));
    }

    @Test
    void mainPolicyIdWithoutSpecificationsSurvivesTheDirectory() throws IOException {
        String dir = tmp.resolve("dir").toString();
        // The main identifier must be kept in the directory even though no specification file
        // exists to carry it.
        assertEquals(0, run("domain", "--identity", "d1", "-m", "urn:example:main", "-o", dir));
        assertEquals("urn:example:main", runToDomain("domain", "-i", dir).getPolicy().getMainPolicyId());
    }
}
