/*
 * Describes one bean by its name, type and dependency names, and says whether a constructor or a
 * factory method builds it. The first constructor marks a constructor-built bean with no factory.
 * The second sets the factory method and an owner instance; when the owner is null,
 * ApplicationContext uses a registered instance of the method's declaring class instead.
 */
package mnv.io.context;

import java.lang.reflect.Method;
import java.util.Set;

import lombok.Getter;

@Getter
public final class BeanDefinition {

    private final String name;

    private final Class<?> type;

    private final boolean factoryMethod;

    private final Method factory;

    private final Object factoryOwner;

    private final Set<String> dependsOn;

    public BeanDefinition(final String name, final Class<?> type, final Set<String> dependsOn) {
        this.name = name;
        this.type = type;
        this.factoryMethod = false;
        this.factory = null;
        this.factoryOwner = null;
        this.dependsOn = dependsOn;
    }

    public BeanDefinition(
        final String name,
        final Class<?> type,
        final Method factory,
        final Object factoryOwner,
        final Set<String> dependsOn
    ) {
        this.name = name;
        this.type = type;
        this.factoryMethod = true;
        this.factory = factory;
        this.factoryOwner = factoryOwner;
        this.dependsOn = dependsOn;
    }
}
