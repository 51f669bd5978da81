/*
 * Pairs a domain's main policy identifier with its XACML specification texts. The static factory
 * sets both fields in one call.
 */
package com.alvivik.domtool;

import java.util.List;

import lombok.Data;

@Data
public class PolicySection {
    private String mainPolicyId;
    private List<String> xacmlSpecifications;

    /**
     * Does no checks, so either argument may be null, for example a main identifier with no
     * specifications.
     */
    public static PolicySection newPolicySection(String mainPolicyId, List<String> xacmlSpecifications) {
        PolicySection policySection = new PolicySection();
        policySection.setMainPolicyId(mainPolicyId);
        policySection.setXacmlSpecifications(xacmlSpecifications);
        return policySection;
    }
}
