/*
 * Maps each type to the names of beans assignable to it, and keeps one preferred name per type.
 * indexType registers a bean under its class, every superclass below Object, and every interface
 * reached from them. applyPrimary overrides the preferred name for a bean's class and supertypes.
 * Lookups go through namesForType, resolveNamesForDependency (which falls back to scanning
 * definitions) and primaryName. Both maps are plain HashMaps with no synchronization.
 */
package mnv.io.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BeanTypeIndex {
    private final Map<Class<?>, List<String>> typeIndex = new HashMap<>();
    private final Map<Class<?>, String> primaryBeanByType = new HashMap<>();

    /**
     * Example: for C extends B implements I, with B implements J and J extends K, the name is
     * indexed under C, I, B, J and K.
     */
    void indexType(Class<?> type, String name) {
        addTypeIndex(type, name);
        for (var iface : type.getInterfaces()) {
            indexApiType(iface, name);
        }
        var superType = type.getSuperclass();
        while (superType != null && superType != Object.class) {
            addTypeIndex(superType, name);
            for (var iface : superType.getInterfaces()) {
                indexApiType(iface, name);
            }
            superType = superType.getSuperclass();
        }
    }

    /**
     * For an interface, only its super-interfaces are followed, recursively.
     */
    void indexApiType(Class<?> type, String name) {
        if (type == null || type == Object.class) {
            return;
        }
        addTypeIndex(type, name);
        for (var iface : type.getInterfaces()) {
            indexApiType(iface, name);
        }
    }

    /**
     * put replaces any earlier preferred name. This reaches the class, its direct interfaces and
     * its superclasses, but not interfaces inherited through superclasses or super-interfaces.
     */
    void applyPrimary(Class<?> type, String name) {
        primaryBeanByType.put(type, name);
        for (var iface : type.getInterfaces()) {
            primaryBeanByType.put(iface, name);
        }
        var superType = type.getSuperclass();
        while (superType != null && superType != Object.class) {
            primaryBeanByType.put(superType, name);
            superType = superType.getSuperclass();
        }
    }

    List<String> namesForType(Class<?> type) {
        return typeIndex.getOrDefault(type, List.of());
    }

    /**
     * An index hit is returned directly as the shared stored list. Otherwise every definition is
     * checked for assignability, so types that were never indexed still resolve.
     */
    List<String> resolveNamesForDependency(Class<?> type, Map<String, BeanDefinition> definitions) {
        var indexed = typeIndex.get(type);
        if (indexed != null && !indexed.isEmpty()) {
            return indexed;
        }
        var resolved = new ArrayList<String>();
        for (var def : definitions.values()) {
            if (type.isAssignableFrom(def.getType())) {
                resolved.add(def.getName());
            }
        }
        return resolved;
    }

    String primaryName(Class<?> type) {
        return primaryBeanByType.get(type);
    }

    private void addTypeIndex(Class<?> type, String name) {
        var names = typeIndex.computeIfAbsent(type, k -> new ArrayList<>());
        // A bean reached through several paths, such as an interface shared by a class and its
        // superclass, is listed once.
        if (!names.contains(name)) {
            names.add(name);
        }
        // The first bean indexed under a type becomes its default preferred name until
        // applyPrimary overrides it.
        primaryBeanByType.putIfAbsent(type, name);
    }
}
