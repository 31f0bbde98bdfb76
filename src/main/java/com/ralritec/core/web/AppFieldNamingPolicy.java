package com.ralritec.core.web;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * JSON names are the Java property names: the field name with its first letter lower-cased, so a
 * field "CompletionDate" reads "completionDate". Names starting with two capitals ("URL") stay.
 */
public class AppFieldNamingPolicy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
        String name = f.getName();
        if (name.length() == 0 || !Character.isUpperCase(name.charAt(0))
                || (name.length() > 1 && Character.isUpperCase(name.charAt(1)))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
