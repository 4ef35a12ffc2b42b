/*
 * Implemented by two components, and Reception injects it through its constructor.
 */
package apps.di.ok;

public interface Greeter {
    String greet(String name);
}
