/*
 * Serializes objects to JSON through one shared ObjectMapper and turns Jackson's checked failure
 * into an unchecked one.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Callers need no throws clause, and the Jackson exception is kept as the cause.
            throw new IllegalArgumentException(e);
        }
    }
}
