/*
 * Reads a named field from an object's runtime class by reflection, private fields included. Any
 * failure, such as a missing field or a null object, is logged and turned into a null result.
 */
package com.bralavan.consumersdk.utils;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;

public class FieldReader {

    private static final String tag = FieldReader.class.getSimpleName();

    public static Object getPrivateField(Object object, @NonNull String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ex) {
            SdkLogger.logError(tag, ex.getMessage(), ex);
        }
        return null;
    }
}
