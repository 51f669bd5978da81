/*
 * Builds an authorization domain and writes it out. The domain starts either empty or loaded from
 * a YAML file or a directory, and sections given on the command line then replace the matching
 * parts of it. The built domain is held in the result field, which call sets before any section
 * method runs, and those methods read and replace its parts. After that, emitResult serializes it
 * to standard output, a YAML file or a directory layout. Some steps overwrite option fields as
 * they go: the policy step may fill in the main policy id, and output selection may fill in the
 * output type and path. So a DomainCommand instance should run only once.
 */
package com.alvivik.domtool.cli;

import com.alvivik.domtool.Attribute;
import com.alvivik.domtool.AttributeCache;
import com.alvivik.domtool.AttributeConnector;
import com.alvivik.domtool.DecisionParameters;
import com.alvivik.domtool.DirectoryUtil;
import com.alvivik.domtool.Domain;
import com.alvivik.domtool.PolicySection;
import com.alvivik.domtool.XacmlPolicyUtil;
import com.alvivik.domtool.YamlUtil;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.ExitCode;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

@Command(name = "domain",
        mixinStandardHelpOptions = true,
        description = "Produces a domain V2 in single-file YAML format or in multi-file directory format, compiling information from different sources.")
public class DomainCommand implements Callable<Integer> {

    /**
     * Injected by picocli. emitResult writes standard output through this command line's writer
     * rather than System.out, so output follows any writer set on the CommandLine.
     */
    @Spec
    CommandSpec cmdSpec;

    // Source data parameters

    @Option(names = { "-i", "--input" },
            paramLabel = "PATH",
            description = "The path to a source file or directory. This source must represent an authorization domain in V2 format, either as a YAML file or as a directory following a conventional layout.")
    Path inputPath;

    /**
     * Applied right after loading, so it replaces the identity read from the input only when
     * given.
     */
    @Option(names = "--identity",
            paramLabel = "DOMAIN_IDENTIFIER",
            description = "Sets the domain identity.")
    String domainIdentity;

    @Option(names = "--metadata",
            paramLabel = "PATH",
            description = "The path to a file with domain metadata in YAML format.")
    Path metadataPath;

    @Option(names = "--xacml-specifications",
            paramLabel = "DIR",
            description = "The path to a directory with policy files in XACML format.")
    Path xacmlSpecificationsPath;

    /**
     * When set, processPolicySection rebuilds the whole policy section from this id. --infer-main
     * can also fill it in at run time.
     */
    @Option(names = { "-m", "--main-policy-id" },
            paramLabel = "POLICY_IDENTIFIER",
            description = "Sets the main policy identifier.")
    String mainPolicyIdentifierOverride;

    /**
     * Read only when no main policy id is given, and it has no effect without specifications to
     * infer from.
     */
    @Option(names = "--infer-main",
            description = "Sets the main policy identifier, when possible, with a value inferred from the given XACML policy specifications.",
            defaultValue = "false")
    Boolean inferMain;

    @Option(names = "--attributes",
            paramLabel = "PATH",
            description = "The path to a file with attribute data in YAML format.")
    Path attributesPath;

    @Option(names = "--attribute-connectors",
            paramLabel = "PATH",
            description = "The path to a directory with attribute connector specification files in YAML format.")
    Path attributeConnectorsPath;

    @Option(names = "--attribute-cache",
            paramLabel = "PATH",
            description = "The path to a file with attribute cache data in YAML format.")
    Path attributeCachePath;

    @Option(names = "--decision-parameters",
            paramLabel = "PATH",
            description = "The path to a file with decision parameters in YAML format.")
    Path decisionParametersPath;

    // Target data parameters

    @Option(names = { "-o", "--output" },
            paramLabel = "PATH",
            description = "The file or directory where to write the resulting domain. " +
                    "The default, when this option is not specified, is to write to standard output (STDOUT).\n" +
                    "If a path ending in '.yaml' is specified, the output will be a file containing the resulting domain in YAML format. " +
                    "If '-' is specified, the output will be written to STDOUT instead of a regular file. " +
                    "For any other value, the output will be written to a directory with files representing domain sections, following a conventional layout.\n" +
                    "To override this automatic output type selection, for example to write a file to a path that does not end in '.yaml', use the '--output-type' option.")
    Path outputPath;

    /**
     * Null means the type is inferred from --output in emitResult, which then stores the inferred
     * value back here.
     */
    @Option(names = "--output-type",
            description = "Valid values: ${COMPLETION-CANDIDATES}.\n" +
                    "Specifies whether the output will be written to a file or a directory. " +
                    "If the output type if not specified, it will be inferred from the output path value. " +
                    "If 'dir' is specified and no '--output' value is present, the current directory will be used. " +
                    "If 'stdout' is specified, the value of '--output', if present, will be ignored.")
    OutputType outputType;

    // Used internally

    private Domain result;

    /**
     * Failures are thrown as IllegalArgumentException or IOException rather than returned, and
     * picocli's execute reports them with a non-zero exit code. The section steps run in a fixed
     * order, and each touches only its own part of the domain.
     */
    @Override
    public Integer call() throws IOException {
        // With no input, every section comes only from the options, and unset sections stay as a
        // new Domain has them.
        if (inputPath == null) {
            result = new Domain();
        } else if (!Files.exists(inputPath)) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Cannot read input domain. File or directory ''{0}'' does not exist.", inputPath));

        } else if (Files.isDirectory(inputPath)) {
            result = DirectoryUtil.parse(inputPath);

        } else if (Files.isRegularFile(inputPath)) {
            result = YamlUtil.loadDomain(inputPath);

        } else {
            // Reached for paths that exist but are neither a directory nor a regular file.
            throw new IllegalArgumentException(MessageFormat.format(
                    "Cannot read input domain. Resource ''{0}'' must be a regular file or a directory.", inputPath));
        }

        if (domainIdentity != null) {
            result.setIdentity(domainIdentity);
        }
        // Each section step dereferences result, so these calls must come after the domain has
        // been loaded or created.
        processMetadataSection();
        processPolicySection();
        processAttributesSection();
        processAttributeConnectorsSection();
        processAttributeCacheSection();
        processDecisionParametersSection();

        emitResult();
        return ExitCode.OK;
    }

    private void processMetadataSection() {
        if (metadataPath != null) {
            if (!Files.exists(metadataPath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read metadata. File ''{0}'' does not exist.", metadataPath));
            }
            final LinkedHashMap<String, String> metadata = YamlUtil.loadMetadata(metadataPath);
            // A null from the loader leaves the input's metadata as it was instead of clearing it.
            if (metadata != null) {
                result.setMetadata(metadata);
            }
        }
    }

    private void processDecisionParametersSection() {
        if (decisionParametersPath != null) {
            if (!Files.exists(decisionParametersPath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read decision parameters. File ''{0}'' does not exist.", decisionParametersPath));
            }
            final DecisionParameters decisionParameters = YamlUtil.loadDecisionParameters(decisionParametersPath);
            // As with metadata, a null result keeps the input's decision parameters.
            if (decisionParameters != null) {
                result.setDecisionParameters(decisionParameters);
            }
        }
    }

    private void processAttributeCacheSection() {
        if (attributeCachePath != null) {
            if (!Files.exists(attributeCachePath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read attribute cache configuration. File ''{0}'' does not exist.", attributeCachePath));
            }
            final LinkedHashMap<String, AttributeCache> attributeCache = YamlUtil.loadAttributeCache(attributeCachePath);
            // The loaded map replaces the input's attribute cache without a null check.
            result.setAttributeCache(attributeCache);
        }
    }

    private void processAttributeConnectorsSection() throws IOException {
        if (attributeConnectorsPath != null) {
            if (!Files.exists(attributeConnectorsPath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read attribute connector specifications. Directory ''{0}'' does not exist.",
                        attributeConnectorsPath));
            }
            // Connectors are read from the files inside this path, so a plain file is rejected
            // before any reading.
            if (!Files.isDirectory(attributeConnectorsPath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read attribute connector specifications. Resource ''{0}'' is not a directory.",
                        attributeConnectorsPath));
            }
            final LinkedHashMap<String, AttributeConnector> specs = DirectoryUtil.readAttributeConnectorsFromDir(
                    attributeConnectorsPath);
            result.setAttributeConnectors(specs);
        }
    }

    private void processAttributesSection() {
        if (attributesPath != null) {
            if (!Files.exists(attributesPath)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Cannot read attributes. File ''{0}'' does not exist.", attributesPath));
            }
            final LinkedHashMap<String, Attribute> attributes = YamlUtil.loadAttributes(attributesPath);
            // The loaded map replaces the input's attributes without a null check.
            result.setAttributes(attributes);
        }
    }

    /**
     * The specifications come from --xacml-specifications when it is given, and otherwise from the
     * input's policy section, where they may be null. Without a main id or a specification
     * directory, the policy section is left exactly as loaded.
     */
    private void processPolicySection() throws IOException {
        final PolicySection policySection = result.getPolicy();
        List<String> xacmlSpecifications;
        if (xacmlSpecificationsPath != null) {
            final Map<Path, String> specs = DirectoryUtil.readPoliciesFromDir(xacmlSpecificationsPath);
            // Only the file contents are kept, and their order follows the iteration order of the
            // map that readPoliciesFromDir returns.
            xacmlSpecifications = new LinkedList<>(specs.values());
        } else {
            xacmlSpecifications = policySection == null ? null : policySection.getXacmlSpecifications();
        }

        // The inferred value is stored in the override field, so the next branch treats it exactly
        // like a -m value.
        if (mainPolicyIdentifierOverride == null && Boolean.TRUE.equals(inferMain)) {
            mainPolicyIdentifierOverride = XacmlPolicyUtil.inferIdentifier(xacmlSpecifications);
        }

        if (mainPolicyIdentifierOverride != null) {
            // The input's policy section is discarded and replaced with a new one built from the
            // id and the current specifications.
            result.setPolicy(PolicySection.newPolicySection(mainPolicyIdentifierOverride, xacmlSpecifications));

        } else if (xacmlSpecificationsPath != null) {
            if (policySection != null) {
                // An input section with a main policy id "p" and an empty specification directory
                // keeps "p" with an empty list. The same section without a main id is removed
                // completely.
                if (xacmlSpecifications.isEmpty() && policySection.getMainPolicyId() == null) {
                    result.setPolicy(null);
                } else {
                    policySection.setXacmlSpecifications(xacmlSpecifications);
                }
            } else if (!xacmlSpecifications.isEmpty()) {
                result.setPolicy(PolicySection.newPolicySection(null, xacmlSpecifications));
            }
        }
    }

    private void emitResult() throws IOException {
        // An explicit --output-type skips the inference below.
        if (outputType == null) {
            // The whole value is compared, so "out/-" is a directory.
            if (outputPath == null || "-".equals(outputPath.toString())) {
                outputType = OutputType.STDOUT;
            } else if (FileSystems.getDefault().getPathMatcher("glob:**.yaml").matches(outputPath)) {
                outputType = OutputType.FILE;
            } else {
                outputType = OutputType.DIR;
            }
        }
        switch (outputType) {
            case STDOUT:
                cmdSpec.commandLine().getOut().print(YamlUtil.serialize(result));
                // Flushing here matters because main calls System.exit right after execute
                // returns.
                cmdSpec.commandLine().getOut().flush();
                break;
            case FILE:
                // Inference only picks FILE when a path is present, so this is reached only when
                // 'file' is requested explicitly without --output.
                if (outputPath == null) {
                    throw new IllegalArgumentException(
                            "Cannot write output domain. Output type 'file' needs an '--output' path.");
                }
                YamlUtil.serialize(result, outputPath);
                break;
            case DIR:
                if (outputPath == null) {
                    // An empty path resolves against the working directory, so the layout is
                    // written into the current directory.
                    outputPath = Paths.get("");
                }
                DirectoryUtil.writeDir(outputPath, result);
                break;
        }
    }

    /**
     * Null until call has run. After a successful call it is the domain that was emitted.
     */
    public Domain getResult() {
        return result;
    }

    /**
     * The command line built by DomTool accepts these names in any case, so "dir" selects DIR.
     */
    enum OutputType {
        STDOUT,
        FILE,
        DIR
    }
}
