/*
 * Exercises XacmlPolicyUtil on single specifications and on lists from which one main identifier
 * is inferred.
 */
package com.alvivik.domtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class XacmlPolicyUtilTest {

    private static final String NS = "xmlns=\"urn:oasis:names:tc:xacml:3.0:core:schema:wd-17\"";

    @Test
    void policyIdentifierOfPolicyAndPolicySetOnly() {
        assertEquals("p", XacmlPolicyUtil.getPolicyIdentifier("<Policy " + NS + " PolicyId=\"p\"/>"));
        // A prefixed root still matches because the check compares namespace URI and local name,
        // not the qualified name.
        assertEquals("s", XacmlPolicyUtil.getPolicyIdentifier("<x:PolicySet xmlns:x=\"urn:oasis:names:tc:xacml:3.0:core:schema:wd-17\" PolicySetId=\"s\"/>"));
        assertNull(XacmlPolicyUtil.getPolicyIdentifier("<Rule " + NS + " RuleId=\"r\"/>"));
        // Text that is not well-formed XML yields null rather than an exception.
        assertNull(XacmlPolicyUtil.getPolicyIdentifier("not xml"));
    }

    @Test
    void noIdentifierInferredWhenSeveralAreUnreferenced() {
        // Neither policy references the other, so two identifiers stay unreferenced and inference
        // gives up.
        assertNull(XacmlPolicyUtil.inferIdentifier(List.of("<Policy " + NS + " PolicyId=\"a\"/>", "<Policy " + NS + " PolicyId=\"b\"/>")));
    }
}
