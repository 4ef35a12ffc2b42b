/*
 * The Greeter marked @Primary, so it is chosen where a Greeter is injected by type.
 */
package apps.di.ok;

import mnv.io.annotation.Component;
import mnv.io.annotation.Primary;

@Primary
@Component
public class EnglishGreeter implements Greeter {
    public String greet(String name) {
        return "Hello " + name;
    }
}
