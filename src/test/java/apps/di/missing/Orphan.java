/*
 * Its only constructor takes a java.time.Clock, so building it needs a Clock bean.
 */
package apps.di.missing;

import java.time.Clock;

import mnv.io.annotation.Component;

@Component
public class Orphan {
    public Orphan(Clock clock) {
    }
}
