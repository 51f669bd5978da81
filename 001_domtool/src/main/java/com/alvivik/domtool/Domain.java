/*
 * Holds one whole domain, the unit that YamlUtil reads and writes. Lombok generates accessors,
 * equals and hashCode, and the LinkedHashMap sections keep their entries in insertion order.
 */
package com.alvivik.domtool;

import java.util.LinkedHashMap;

import lombok.Data;

@Data
public class Domain {
    private String identity;
    private LinkedHashMap<String, String> metadata;
    private PolicySection policy;
    private LinkedHashMap<String, Attribute> attributes;
    private LinkedHashMap<String, AttributeConnector> attributeConnectors;
    private LinkedHashMap<String, AttributeCache> attributeCache;
    private DecisionParameters decisionParameters;
}
