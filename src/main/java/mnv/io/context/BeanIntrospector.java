/*
 * Builds and caches, per class, the construction plan the container uses: the constructor to call
 * and the non-static fields marked @Autowired or @Value, each made accessible. metadata is the
 * only entry point; the first call for a type runs introspect through the concurrent map, and
 * later calls reuse the stored BeanMetadata. Fields are collected before the constructor is chosen
 * because any @Autowired field forces a no-arg constructor. Every misconfiguration found here
 * surfaces as a BeanCreationException.
 */
package mnv.io.context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mnv.io.annotation.Autowired;
import mnv.io.annotation.Value;
import mnv.io.exception.BeanCreationException;

/**
 * Reflects on a bean type once and caches constructor + injection field plans.
 */
public final class BeanIntrospector {
    /**
     * ConcurrentHashMap.computeIfAbsent runs introspect at most once per class; if introspect
     * throws, nothing is stored and the next call for that type tries again.
     */
    private final Map<Class<?>, BeanMetadata> cache = new ConcurrentHashMap<>();

    public BeanMetadata metadata(Class<?> type) {
        return cache.computeIfAbsent(type, this::introspect);
    }

    private BeanMetadata introspect(Class<?> type) {
        var autowiredFields = collectAutowiredFields(type);
        var valueFields = collectValueFields(type);
        // A single @Autowired field switches the type into field-injection mode, where only a
        // no-arg constructor is accepted.
        var ctor = selectConstructor(type, !autowiredFields.isEmpty());
        // Beans made by @Bean methods may be JDK types whose constructors stay closed; the
        // container never calls those constructors.
        ctor.trySetAccessible();
        return new BeanMetadata(ctor, autowiredFields, valueFields);
    }

    private static List<Field> collectAutowiredFields(Class<?> type) {
        var fields = new ArrayList<Field>();
        // getDeclaredFields returns only fields declared on this class, so annotated fields
        // inherited from a superclass are not collected.
        for (var field : type.getDeclaredFields()) {
            if (!field.isAnnotationPresent(Autowired.class)) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) {
                throw new BeanCreationException(
                    "@Autowired is not supported on static field "
                        + type.getName() + "." + field.getName());
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static List<Field> collectValueFields(Class<?> type) {
        var fields = new ArrayList<Field>();
        for (var field : type.getDeclaredFields()) {
            if (!field.isAnnotationPresent(Value.class)) {
                continue;
            }
            // collectAutowiredFields has already accepted such a field by this point; this check
            // makes introspect fail for the whole type.
            if (field.isAnnotationPresent(Autowired.class)) {
                throw new BeanCreationException(
                    "Field " + type.getName() + "." + field.getName()
                        + " cannot have both @Autowired and @Value");
            }
            if (Modifier.isStatic(field.getModifiers())) {
                throw new BeanCreationException(
                    "@Value is not supported on static field "
                        + type.getName() + "." + field.getName());
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static Constructor<?> selectConstructor(Class<?> type, boolean fieldInjectionMode) {
        var ctors = type.getDeclaredConstructors();
        if (ctors.length == 0) {
            throw new BeanCreationException("No constructor found for " + type.getName());
        }
        // In field-injection mode the first zero-parameter constructor is returned, whatever other
        // constructors exist.
        if (fieldInjectionMode) {
            for (var ctor : ctors) {
                if (ctor.getParameterCount() == 0) {
                    return ctor;
                }
            }
            throw new BeanCreationException(
                type.getName() + " has @Autowired fields but no no-arg constructor; "
                    + "remove @Autowired from fields and use constructor injection instead");
        }
        // A lone constructor is used whatever its parameter count.
        if (ctors.length == 1) {
            return ctors[0];
        }

        // With several constructors the one with the most parameters wins, and the no-arg one is
        // used only when no other exists. The strict > keeps the first of equal-length
        // constructors in getDeclaredConstructors order. Example: (), (A) and (A, B) yield (A, B).
        Constructor<?> noArg = null;
        Constructor<?> bestParameterized = null;
        int maxParams = -1;
        for (var ctor : ctors) {
            int paramCount = ctor.getParameterCount();
            if (paramCount == 0) {
                noArg = ctor;
            } else if (paramCount > maxParams) {
                maxParams = paramCount;
                bestParameterized = ctor;
            }
        }
        if (bestParameterized != null) {
            return bestParameterized;
        }
        if (noArg != null) {
            return noArg;
        }
        throw new BeanCreationException(
            "Ambiguous constructors for " + type.getName()
                + "; leave only one injectable constructor");
    }
}
