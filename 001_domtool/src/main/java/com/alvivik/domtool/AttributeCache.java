/*
 * Lombok @Data bean holding the timeToLive and maxItems settings as strings.
 */
package com.alvivik.domtool;

import lombok.Data;

@Data
public class AttributeCache {
    private String timeToLive;
    private String maxItems;
}
