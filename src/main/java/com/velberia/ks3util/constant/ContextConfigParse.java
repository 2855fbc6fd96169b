/*
 * Builds a settings object from a properties file by reflection: parse reads the file into a map
 * through PropertiesTools, creates the object with its no-argument constructor, then walks its
 * declared fields. For each field marked with ContextConfig it derives the setter name, skips the
 * field when no declared method has that name, enforces the required flag, and converts the
 * trimmed text to the field's type before calling the setter.
 */
package com.velberia.ks3util.constant;

import com.velberia.ks3util.util.PropertiesTools;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextConfigParse<T> {
    private Logger log = LoggerFactory.getLogger(ContextConfigParse.class);

    public T parse(Class<? extends T> c, File resource) throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {

        PropertiesTools propertiesTools = new PropertiesTools(resource);
        Map<String, String> params = propertiesTools.getAllAsMap();

        T t = c.newInstance();

        Field[] fields = t.getClass().getDeclaredFields();
        Method[] methods = t.getClass().getDeclaredMethods();
        for (Field field : fields) {
            ContextConfig config = field.getAnnotation(ContextConfig.class);
            if (config != null) {
                // For field ks3Ak this gives setKs3Ak.
                String fieldSetName = parSetName(field.getName());
                // Names alone are compared here, so a same-named setter with another parameter
                // type passes and getMethod below then throws NoSuchMethodException.
                if (!checkSetMet(methods, fieldSetName)) {
                    continue;
                }
                String paramName = config.name();
                boolean paramRequired = config.required();
                // trim keeps null for an absent key and turns a whitespace-only value into empty,
                // so both count as missing.
                String paramVal = StringUtils.trim(params.get(paramName));
                if (paramRequired && StringUtils.isEmpty(paramVal)) {
                    throw new IllegalArgumentException("config field:" + paramName + " is required");
                }
                // A blank optional value leaves the field at its initializer default.
                if (StringUtils.isNotEmpty(paramVal)) {
                    // getMethod finds only public methods, inherited ones included, whose single
                    // parameter is exactly the field type.
                    Method fieldSetMet = t.getClass().getMethod(fieldSetName, field.getType());
                    String fieldType = field.getType().getSimpleName();
                    if ("String".equals(fieldType)) {
                        fieldSetMet.invoke(t, paramVal);
                    } else if ("Integer".equals(fieldType) || "int".equals(fieldType)) {
                        // Non-numeric text makes parseInt throw NumberFormatException, which
                        // propagates out of parse.
                        fieldSetMet.invoke(t, Integer.parseInt(paramVal));
                    } else if ("Long".equalsIgnoreCase(fieldType)) {
                        fieldSetMet.invoke(t, Long.parseLong(paramVal));
                    } else if ("Double".equalsIgnoreCase(fieldType)) {
                        fieldSetMet.invoke(t, Double.parseDouble(paramVal));
                    } else if ("Boolean".equalsIgnoreCase(fieldType)) {
                        fieldSetMet.invoke(t, Boolean.parseBoolean(paramVal));
                    } else {
                        // Any other field type is logged and left unset instead of failing.
                        log.error("not suport fieldType:{}", fieldType);
                    }
                }
            }
        }
        return t;
    }

    public boolean checkSetMet(Method[] methods, String fieldSetMet) {
        for (Method met : methods) {
            if (fieldSetMet.equals(met.getName())) {
                return true;
            }
        }
        return false;
    }

    public String parSetName(String fieldName) {
        if (null == fieldName || "".equals(fieldName)) {
            return null;
        }
        return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

}
