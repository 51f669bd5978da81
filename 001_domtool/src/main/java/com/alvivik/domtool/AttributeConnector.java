/*
 * Lombok @Data bean for an attribute connector: its implementing class name, the names it
 * provides, a configuration string and string metadata. The static factory sets all four fields at
 * once, and shallowCopy reuses it. The copy therefore holds the very same provides list and
 * metadata map objects as its source, while its scalar fields can be changed independently.
 */
package com.alvivik.domtool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AttributeConnector {
    private String className;
    private List<String> provides = new ArrayList<>();
    private String configurationString;
    private Map<String,String> metadata;

    public static AttributeConnector newAttributeConnector(String className, List<String> provides, String configurationString,
            Map<String, String> metadata) {
        AttributeConnector connector = new AttributeConnector();
        connector.setClassName(className);
        connector.setProvides(provides);
        connector.setConfigurationString(configurationString);
        connector.setMetadata(metadata);
        return connector;
    }

    public static AttributeConnector shallowCopy(AttributeConnector source) {
        return newAttributeConnector(source.getClassName(), source.getProvides(), source.getConfigurationString(), source.getMetadata());
    }
}
