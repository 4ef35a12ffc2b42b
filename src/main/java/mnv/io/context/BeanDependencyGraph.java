/*
 * Orders bean names so each constructor-built bean comes after the beans its constructor
 * parameters and autowired fields need, counting in-degrees and repeatedly taking names whose
 * count has reached zero. Edges run from a dependency to its dependent. Factory-method definitions
 * add no edges of their own, but other beans may still depend on them and they still appear in the
 * order. If some names never reach zero, they form a cycle and BeanCreationException is thrown.
 */
package mnv.io.context;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mnv.io.exception.BeanCreationException;

final class BeanDependencyGraph {

    private BeanDependencyGraph() {
    }

    static List<String> topologicalOrder(
        final Map<String, BeanDefinition> definitions,
        final BeanIntrospector introspector,
        final BeanTypeIndex typeIndex
    ) {
        final Map<String, Set<String>> graph = new HashMap<>();
        final Map<String, Integer> inDegree = new HashMap<>();
        for (final String name : definitions.keySet()) {
            graph.put(name, new HashSet<>());
            inDegree.put(name, 0);
        }
        for (final BeanDefinition def : definitions.values()) {
            if (def.isFactoryMethod()) {
                continue;
            }
            final BeanMetadata meta = introspector.metadata(def.getType());
            for (final String dep : dependencyNames(meta, definitions, typeIndex)) {
                // Resolved names outside definitions add no edge.
                if (!graph.containsKey(dep)) {
                    continue;
                }
                graph.get(dep).add(def.getName());
                // deps is a set, so each dependency adds one edge and one count; a bean that
                // depends on itself never reaches zero.
                inDegree.merge(def.getName(), 1, Integer::sum);
            }
        }
        final Deque<String> queue = new ArrayDeque<>();
        // Among independent beans, the start order follows HashMap iteration, not declaration
        // order.
        for (final Map.Entry<String, Integer> e : inDegree.entrySet()) {
            if (e.getValue() == 0) {
                queue.add(e.getKey());
            }
        }
        final List<String> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            final String node = queue.removeFirst();
            order.add(node);
            for (final String next : graph.getOrDefault(node, Set.of())) {
                final int deg = inDegree.merge(next, -1, Integer::sum);
                if (deg == 0) {
                    queue.add(next);
                }
            }
        }
        // If A needs B and B needs A, both keep an in-degree of 1, neither enters the order, and
        // this size check throws.
        if (order.size() != definitions.size()) {
            throw new BeanCreationException("Circular dependency detected among beans");
        }
        return order;
    }

    private static Set<String> dependencyNames(
        final BeanMetadata meta,
        final Map<String, BeanDefinition> definitions,
        final BeanTypeIndex typeIndex
    ) {
        final Set<String> deps = new HashSet<>();
        for (final Class<?> param : meta.getParameterTypes()) {
            deps.addAll(typeIndex.resolveNamesForDependency(param, definitions));
        }
        for (final Field field : meta.getAutowiredFields()) {
            deps.addAll(typeIndex.resolveNamesForDependency(field.getType(), definitions));
        }
        return deps;
    }
}
