package com.alvivik.domtool;

import lombok.Data;

/**
 * The XACML attribute that its key in the domain's attributes map names.
 */
@Data
public class Attribute {
    private String category;
    private String id;
    private String type;
}
