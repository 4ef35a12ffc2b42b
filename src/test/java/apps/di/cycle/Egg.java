/*
 * Needs a Chicken, and Chicken's constructor needs an Egg, closing the cycle.
 */
package apps.di.cycle;

import mnv.io.annotation.Component;

@Component
public class Egg {
    public Egg(Chicken chicken) {
    }
}
