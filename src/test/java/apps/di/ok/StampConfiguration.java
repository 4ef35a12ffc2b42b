/*
 * Declares two factory beans: a Stamp built from the container's GuestRepository, and a Clock.
 */
package apps.di.ok;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import mnv.io.annotation.Bean;
import mnv.io.annotation.Configuration;

@Configuration
public class StampConfiguration {

    /** A factory bean whose parameter comes from the container. */
    @Bean
    public Stamp stamp(GuestRepository repository) {
        // With the repository returning "Ann", the label becomes "for Ann".
        return new Stamp("for " + repository.find());
    }

    @Bean
    public Clock clock() {
        // The clock is frozen at Instant.EPOCH in UTC, so every read gives the same instant.
        return Clock.fixed(Instant.EPOCH, ZoneOffset.UTC);
    }
}
