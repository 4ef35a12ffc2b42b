/*
 * A small dependency-injection container. It scans the base package and extra framework packages
 * for bean definitions, creates constructor-injected beans in dependency order, fills autowired
 * and @Value fields, and then runs the factory methods of configuration beans. refresh may run
 * once, and registerSingleton only before it. Instances live in a name-keyed map, while
 * BeanTypeIndex maps types to names and records @Primary choices; a lookup by type gathers
 * candidate names and picks the single instance or the @Primary one. Field injection runs twice:
 * the first pass tolerates missing beans because factory-made beans do not exist yet, and the
 * second, after the factories run, requires every dependency.
 */
package mnv.io.context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import mnv.io.annotation.Configuration;
import mnv.io.annotation.Primary;
import mnv.io.annotation.Value;
import mnv.io.config.ValuePlaceholderResolver;
import mnv.io.exception.BeanCreationException;
import mnv.io.exception.NoSuchBeanException;

@Slf4j
public final class ApplicationContext {

    private final String basePackage;

    private final BeanScanner scanner = new BeanScanner();
    private final BeanIntrospector introspector = new BeanIntrospector();
    private final BeanTypeIndex typeIndex = new BeanTypeIndex();

    /**
     * Kept in insertion order: scanned definitions first, then factory definitions added whenever
     * a configuration bean is registered.
     */
    private final Map<String, BeanDefinition> definitions = new LinkedHashMap<>();
    /**
     * A factory definition gets an entry here only after its method has run.
     */
    private final Map<String, Object> beans = new HashMap<>();

    private boolean refreshed;
    /**
     * Switches field injection from lenient, where a missing dependency is left null, to strict,
     * where it throws.
     */
    private boolean factoriesRegistered;

    public ApplicationContext(final String basePackage) {
        this.basePackage = basePackage;
    }

    /** Registers a ready-made singleton before {@link #refresh()}. */
    public void registerSingleton(final String name, final Object instance, final Class<?>... apiTypes) {
        if (refreshed) {
            throw new IllegalStateException("Cannot register singleton after refresh");
        }
        if (definitions.containsKey(name) || beans.containsKey(name)) {
            throw new BeanCreationException("Duplicate singleton name: " + name);
        }
        // Registers the instance under its concrete class; apiTypes add extra types it can be
        // looked up by.
        registerBean(name, instance);
        for (final Class<?> apiType : apiTypes) {
            typeIndex.indexApiType(apiType, name);
        }
    }

    public void refresh() {
        if (refreshed) {
            throw new IllegalStateException("ApplicationContext already refreshed");
        }
        // Application definitions come first, so a framework definition with a name already taken
        // is dropped quietly; registerDefinitions then fails only on names repeated within the
        // base package scan.
        final List<BeanDefinition> definitions = new ArrayList<>(scanner.scan(basePackage));
        for (final String frameworkPackage : FrameworkBeanPackages.resolve(basePackage)) {
            mergeDefinitions(definitions, scanner.scan(frameworkPackage));
        }
        registerDefinitions(definitions);
        instantiateBeans();
        // First pass: fields whose type is made only by a factory method are set to null for now.
        injectAll();
        registerConfigurationFactories();
        factoriesRegistered = true;
        // The second pass injects every bean again, now including factory products, and throws on
        // any autowired field that is still unsatisfied.
        injectAll();
        refreshed = true;
        log.info("ApplicationContext refreshed: {} bean(s)", beans.size());
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(final Class<T> type) {
        // Ambiguous candidates throw BeanCreationException from resolveDependency rather than
        // NoSuchBeanException.
        final Object bean = resolveDependency(type);
        if (bean == null) {
            throw new NoSuchBeanException("No bean of type " + type.getName());
        }
        return (T) bean;
    }

    public Object getBean(final String name) {
        final Object bean = beans.get(name);
        if (bean == null) {
            throw new NoSuchBeanException("No bean named '" + name + "'");
        }
        return bean;
    }

    public Map<String, Object> getBeans() {
        return Collections.unmodifiableMap(beans);
    }

    public List<Object> getBeansByType(final Class<?> type) {
        return typeIndex.namesForType(type).stream().map(beans::get).toList();
    }

    private void mergeDefinitions(final List<BeanDefinition> target, final List<BeanDefinition> additional) {
        final Set<String> names = new LinkedHashSet<>();
        for (final BeanDefinition def : target) {
            names.add(def.getName());
        }
        for (final BeanDefinition def : additional) {
            // add returns false for a name already present, so the first definition seen for a
            // name wins.
            if (names.add(def.getName())) {
                target.add(def);
            }
        }
    }

    private void registerDefinitions(final List<BeanDefinition> found) {
        for (final BeanDefinition def : found) {
            if (definitions.containsKey(def.getName())) {
                throw new BeanCreationException("Duplicate bean name: " + def.getName());
            }
            definitions.put(def.getName(), def);
            typeIndex.indexType(def.getType(), def.getName());
        }
    }

    private void instantiateBeans() {
        // Constructor parameters and autowired field types come before their dependents. Names
        // already in beans are registered singletons and keep their instance.
        for (final String name : BeanDependencyGraph.topologicalOrder(definitions, introspector, typeIndex)) {
            if (beans.containsKey(name)) {
                continue;
            }
            final BeanDefinition def = definitions.get(name);
            if (def.isFactoryMethod()) {
                // Factory definitions are built later, once the beans they need may exist.
                continue;
            }
            final BeanMetadata meta = introspector.metadata(def.getType());
            registerBean(name, createInstance(meta));
        }
    }

    private void registerConfigurationFactories() {
        List<BeanDefinition> pending = new ArrayList<>();
        for (final BeanDefinition def : definitions.values()) {
            if (def.isFactoryMethod() && !beans.containsKey(def.getName())) {
                pending.add(def);
            }
        }
        // Each pass either builds at least one pending definition or throws, so n pending need at
        // most n passes; for example, a chain of 3 finishes in 3 passes, under the bound of 10.
        final int maxPasses = pending.size() * pending.size() + 1;
        for (int pass = 0; pass < maxPasses && !pending.isEmpty(); pass++) {
            final List<BeanDefinition> remaining = new ArrayList<>();
            for (final BeanDefinition def : pending) {
                if (canResolveFactoryArgs(def)) {
                    Object owner = def.getFactoryOwner();
                    if (owner == null) {
                        // Definitions without an owner use the first registered instance of the
                        // declaring class, where a subclass instance also matches.
                        owner = findConfigurationInstance(def.getFactory().getDeclaringClass());
                    }
                    invokeFactory(def, owner);
                } else {
                    remaining.add(def);
                }
            }
            // No progress in a whole pass means the remaining factories need beans that will never
            // appear or need each other; the first of them is reported.
            if (remaining.size() == pending.size()) {
                final BeanDefinition stuck = remaining.getFirst();
                throw new BeanCreationException("Unsatisfied @Bean dependency for " + stuck.getName());
            }
            pending = remaining;
        }
    }

    private boolean canResolveFactoryArgs(final BeanDefinition def) {
        for (final Class<?> paramType : def.getFactory().getParameterTypes()) {
            // resolveDependency can throw on an ambiguous type instead of returning null.
            if (resolveDependency(paramType) == null) {
                return false;
            }
        }
        return true;
    }

    private Object findConfigurationInstance(final Class<?> configType) {
        for (final Object bean : beans.values()) {
            if (configType.isInstance(bean)) {
                return bean;
            }
        }
        throw new BeanCreationException("Configuration instance not found for " + configType.getName());
    }

    private void invokeFactory(final BeanDefinition def, final Object owner) {
        try {
            final Method method = def.getFactory();
            method.setAccessible(true);
            final Object[] args = resolveArgs(method.getParameterTypes());
            registerBean(def.getName(), method.invoke(owner, args));
        } catch (final ReflectiveOperationException e) {
            throw new BeanCreationException("Failed @Bean method " + def.getFactory().getName(), e);
        }
    }

    private void injectAll() {
        for (final Object bean : List.copyOf(beans.values())) {
            injectFields(bean);
        }
    }

    private Object createInstance(final BeanMetadata meta) {
        try {
            // Arguments come from beans already built, which the topological order guarantees for
            // constructor dependencies.
            return meta.getConstructor().newInstance(resolveArgs(meta.getParameterTypes()));
        } catch (final ReflectiveOperationException e) {
            throw new BeanCreationException("Failed to create " + meta.getConstructor().getDeclaringClass().getName(), e);
        }
    }

    private Object[] resolveArgs(final Class<?>[] paramTypes) {
        final Object[] args = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            final Object dep = resolveDependency(paramTypes[i]);
            if (dep == null) {
                // A missing constructor argument fails at once, unlike a field, which may wait for
                // the second pass.
                throw new BeanCreationException("Unsatisfied dependency: " + paramTypes[i].getName());
            }
            args[i] = dep;
        }
        return args;
    }

    private Object resolveDependency(final Class<?> type) {
        final List<String> candidateNames = collectCandidateNames(type);
        final List<Object> available = candidateNames.stream()
            .map(beans::get)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        if (available.isEmpty()) {
            return null;
        }
        if (available.size() == 1) {
            return available.getFirst();
        }
        // @Primary is checked on each instance's runtime class: one primary among several
        // candidates wins, and two or more throw.
        final List<Object> primaries = available.stream()
            .filter(bean -> bean.getClass().isAnnotationPresent(Primary.class))
            .toList();
        if (primaries.size() == 1) {
            return primaries.getFirst();
        }
        if (primaries.size() > 1) {
            throw new BeanCreationException("Multiple @Primary beans for type " + type.getName());
        }
        throw new BeanCreationException("Ambiguous dependency for type " + type.getName() + ". Candidates: " + candidateNames);
    }

    private List<String> collectCandidateNames(final Class<?> type) {
        final Set<String> names = new LinkedHashSet<>();
        final String primaryName = typeIndex.primaryName(type);
        if (primaryName != null) {
            names.add(primaryName);
        }
        names.addAll(typeIndex.namesForType(type));
        // Definitions are also matched by assignability, so a bean of a subtype satisfies a
        // request for its interface or superclass even when the index has no such link.
        for (final Map.Entry<String, BeanDefinition> entry : definitions.entrySet()) {
            if (type.isAssignableFrom(entry.getValue().getType())) {
                names.add(entry.getKey());
            }
        }
        return List.copyOf(names);
    }

    private void injectFields(final Object instance) {
        final BeanMetadata meta = introspector.metadata(instance.getClass());
        for (final Field field : meta.getAutowiredFields()) {
            injectAutowiredField(instance, field);
        }
        for (final Field field : meta.getValueFields()) {
            injectValueField(instance, field);
        }
    }

    private void injectAutowiredField(final Object instance, final Field field) {
        try {
            final Object dep = resolveDependency(field.getType());
            // Beans made by @Bean methods do not exist on the first pass; the pass after the
            // factories injects them.
            if (dep == null && factoriesRegistered) {
                throw new BeanCreationException("Unsatisfied dependency for field " + field.getName());
            }
            // On the first pass dep may be null, which leaves the field null until the second
            // pass.
            field.set(instance, dep);
        } catch (final IllegalAccessException e) {
            throw new BeanCreationException("Failed to inject field " + field.getName(), e);
        }
    }

    private void injectValueField(final Object instance, final Field field) {
        try {
            final Value ann = field.getAnnotation(Value.class);
            // Strict resolution: a placeholder with no value and no default throws instead of
            // becoming empty text.
            final Object value = ValuePlaceholderResolver.resolveForInjection(ann.value(), field.getType());
            field.set(instance, value);
        } catch (final IllegalAccessException e) {
            throw new BeanCreationException("Failed to inject @Value field " + field.getName(), e);
        }
    }

    private void registerBean(final String name, final Object instance) {
        beans.put(name, instance);
        // Indexes the runtime class, which can be narrower than the type declared in the
        // definition.
        typeIndex.indexType(instance.getClass(), name);
        if (instance.getClass().isAnnotationPresent(Primary.class)) {
            typeIndex.applyPrimary(instance.getClass(), name);
        }
        if (instance.getClass().isAnnotationPresent(Configuration.class)) {
            // A configuration instance contributes its factory definitions here; a name already in
            // definitions keeps its existing definition.
            for (final BeanDefinition factoryDef : scanner.scanFactoryBeans(instance)) {
                if (!definitions.containsKey(factoryDef.getName())) {
                    definitions.put(factoryDef.getName(), factoryDef);
                    typeIndex.indexType(factoryDef.getType(), factoryDef.getName());
                }
            }
        }
    }
}
