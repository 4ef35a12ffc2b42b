/*
 * Needs an Egg, and Egg's constructor needs a Chicken, forming a cycle.
 */
package apps.di.cycle;

import mnv.io.annotation.Component;

@Component
public class Chicken {
    public Chicken(Egg egg) {
    }
}
