/*
 * Immutable plan for one bean type, built by BeanIntrospector. It holds the chosen constructor,
 * its parameter types read once here, and unmodifiable copies of the field lists; List.copyOf
 * rejects null elements. The parameter type array is handed out as is, so every caller shares the
 * same array.
 */
package mnv.io.context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

public final class BeanMetadata {
    private final Constructor<?> constructor;
    private final Class<?>[] parameterTypes;
    private final List<Field> autowiredFields;
    private final List<Field> valueFields;

    public BeanMetadata(Constructor<?> constructor, List<Field> autowiredFields, List<Field> valueFields) {
        this.constructor = constructor;
        this.parameterTypes = constructor.getParameterTypes();
        this.autowiredFields = List.copyOf(autowiredFields);
        this.valueFields = List.copyOf(valueFields);
    }

    public Constructor<?> getConstructor() {
        return constructor;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public List<Field> getAutowiredFields() {
        return autowiredFields;
    }

    public List<Field> getValueFields() {
        return valueFields;
    }
}
