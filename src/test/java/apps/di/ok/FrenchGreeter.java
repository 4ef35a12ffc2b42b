/*
 * A second Greeter, registered under the explicit name "french" rather than "frenchGreeter".
 */
package apps.di.ok;

import mnv.io.annotation.Component;

@Component("french")
public class FrenchGreeter implements Greeter {
    public String greet(String name) {
        return "Bonjour " + name;
    }
}
