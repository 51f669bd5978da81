/*
 * Lombok @Data bean holding one string setting, partialEvaluationThreshold.
 */
package com.alvivik.domtool;

import lombok.Data;

@Data
public class DecisionParameters {
    private String partialEvaluationThreshold;
}
