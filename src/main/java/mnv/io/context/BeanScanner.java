/*
 * Finds bean classes on the classpath and turns them into BeanDefinition entries. scan walks a
 * package and its subpackages with ClassGraph. It keeps classes that carry one of the stereotype
 * annotations, skipping annotation types and interfaces. Each kept class is named from the value
 * of the first listed stereotype it carries. scanFactoryBeans does the same for the @Bean methods
 * of a configuration instance, naming each bean from the annotation value and its return type.
 * isStereotype and findStereotypeTypes expose the same annotation set to other callers.
 */
package mnv.io.context;

import io.github.classgraph.ClassGraph;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mnv.io.annotation.Bean;
import mnv.io.annotation.Component;
import mnv.io.annotation.Configuration;
import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.MnVXVerticle;
import mnv.io.annotation.Repository;
import mnv.io.annotation.Service;
import mnv.io.util.BeanNames;
import mnv.io.web.annotation.RestController;
import mnv.io.web.annotation.RestControllerAdvice;
import mnv.io.web.interceptor.Interceptor;
import mnv.io.websocket.annotation.WebSocketController;
import mnv.io.websocket.interceptor.WsInterceptor;

public final class BeanScanner {

    /**
     * The order matters: resolveBeanName takes the name from the first annotation in this list
     * that the class carries. scanTypes lists the same eleven annotations by name.
     */
    private static final List<Class<? extends Annotation>> STEREOTYPES =
        List.of(
            Component.class,
            Service.class,
            Repository.class,
            Configuration.class,
            RestController.class,
            RestControllerAdvice.class,
            WebSocketController.class,
            WsInterceptor.class,
            Interceptor.class,
            EventConsumer.class,
            MnVXVerticle.class
        );

    public List<BeanDefinition> scan(String basePackage) {
        var definitions = new ArrayList<BeanDefinition>();
        for (var type : scanTypes(basePackage)) {
            definitions.add(new BeanDefinition(resolveBeanName(type), type, Set.of()));
        }
        return definitions;
    }

    private static Set<Class<?>> scanTypes(String basePackage) {
        // LinkedHashSet keeps ClassGraph's result order and drops repeats.
        var types = new LinkedHashSet<Class<?>>();
        // try-with-resources closes the ScanResult once classes are loaded.
        try (var scan = new ClassGraph()
                .enableClassInfo()
                .enableAnnotationInfo()
                .acceptPackages(basePackage)
                .scan()) {
            for (var info : scan.getClassesWithAnyAnnotation(
                    Component.class.getName(),
                    Service.class.getName(),
                    Repository.class.getName(),
                    Configuration.class.getName(),
                    RestController.class.getName(),
                    RestControllerAdvice.class.getName(),
                    WebSocketController.class.getName(),
                    WsInterceptor.class.getName(),
                    Interceptor.class.getName(),
                    EventConsumer.class.getName(),
                    MnVXVerticle.class.getName())) {
                var type = info.loadClass();
                // Annotation types that are themselves annotated with a stereotype, and
                // interfaces, cannot be instantiated and are dropped; abstract classes are kept.
                if (type.isAnnotation() || type.isInterface()) {
                    continue;
                }
                types.add(type);
            }
        }
        return types;
    }

    public List<BeanDefinition> scanFactoryBeans(Object configInstance) {
        var definitions = new ArrayList<BeanDefinition>();
        var configType = configInstance.getClass();
        // Only methods declared on the instance's runtime class are examined, so inherited @Bean
        // methods are not found.
        for (var method : configType.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Bean.class)) {
                continue;
            }
            var bean = method.getAnnotation(Bean.class);
            var returnType = method.getReturnType();
            var name = BeanNames.resolve(bean.value(), returnType);
            // The definition records the factory method and the instance to call it on; the bean
            // type is the declared return type, not the runtime class of the produced object.
            definitions.add(new BeanDefinition(name, returnType, method, configInstance, Set.of()));
        }
        return definitions;
    }

    private static String resolveBeanName(Class<?> type) {
        for (var stereotype : STEREOTYPES) {
            if (!type.isAnnotationPresent(stereotype)) {
                continue;
            }
            var ann = type.getAnnotation(stereotype);
            try {
                // value() is read reflectively because the stereotype annotations share no common
                // supertype; both it and the class go to BeanNames.resolve.
                var value = (String) stereotype.getMethod("value").invoke(ann);
                return BeanNames.resolve(value, type);
            } catch (ReflectiveOperationException e) {
                // ReflectiveOperationException includes NoSuchMethodException, so a stereotype
                // without value() falls back to the default name.
                return BeanNames.defaultName(type);
            }
        }
        return BeanNames.defaultName(type);
    }

    public static boolean isStereotype(Class<?> type) {
        return STEREOTYPES.stream().anyMatch(type::isAnnotationPresent);
    }

    /**
     * Returns the raw class set without building definitions.
     */
    public static Set<Class<?>> findStereotypeTypes(String basePackage) {
        return scanTypes(basePackage);
    }
}
