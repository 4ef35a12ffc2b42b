/*
 * Two components implement Payment and neither is @Primary or named, so Checkout's one Payment
 * parameter has two candidates.
 */
package apps.di.ambiguous;

import mnv.io.annotation.Component;

public interface Payment {

    @Component
    class Card implements Payment {
    }

    @Component
    class Cash implements Payment {
    }

    @Component
    class Checkout {
        public Checkout(Payment payment) {
        }
    }
}
