/*
 * Builds an ApplicationContext for one test package at a time, sharing a single Vert.x instance,
 * and checks how beans are wired. The ok package covers constructor and field injection, lookup by
 * name, lookup of both Greeter beans by type, @Value and @Bean factory products, and the fact that
 * injected beans are the same instances that getBean returns. Three other packages each hold one
 * broken graph, and refresh must fail with a BeanCreationException whose message names the reason.
 */
package mnv.io.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.di.ok.FrenchGreeter;
import apps.di.ok.Greeter;
import apps.di.ok.GuestRepository;
import apps.di.ok.Reception;
import apps.di.ok.Stamp;
import apps.di.ok.WelcomeService;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;

import java.time.Instant;

import mnv.io.exception.BeanCreationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Dependency injection: beans wired through constructors, fields, @Value and @Bean; bad graphs fail start-up. */
class DependencyInjectionTest {

    /**
     * One Vert.x instance serves every context in this class and is closed once in AfterAll.
     */
    private static final Vertx VERTX = Vertx.vertx();

    /** As MnVXApplication.run builds the container. */
    private static ApplicationContext refresh(String basePackage) {
        // vertx and eventBus are registered before refresh so that beans which need them can be
        // injected during refresh.
        ApplicationContext context = new ApplicationContext(basePackage);
        context.registerSingleton("vertx", VERTX, Vertx.class);
        context.registerSingleton("eventBus", VERTX.eventBus(), EventBus.class);
        context.refresh();
        return context;
    }

    @AfterAll
    static void close() {
        VERTX.close();
    }

    @Test
    void wiresConstructorsFieldsValuesAndFactoryBeans() {
        ApplicationContext context = refresh("apps.di.ok");

        Reception reception = context.getBean(Reception.class);
        assertEquals("Hello Ann", reception.welcome());
        // assertSame shows that one GuestRepository instance exists: Reception's field holds the
        // object that getBean returns, and the WelcomeService check below shares it too.
        assertSame(context.getBean(GuestRepository.class), reception.repository);
        assertInstanceOf(FrenchGreeter.class, context.getBean("french"));
        // Exactly two Greeter beans exist, and the FrenchGreeter one can also be reached by the
        // name "french".
        assertEquals(2, context.getBeansByType(Greeter.class).size());

        WelcomeService service = context.getBean(WelcomeService.class);
        assertEquals("for Ann", service.stamp.label());
        assertSame(context.getBean(Stamp.class), service.stamp);
        // The epoch instant and the visit count of 3 must match the clock bean and the value
        // defined in the ok package.
        assertEquals(Instant.EPOCH, service.clock.instant());
        assertSame(reception.repository, service.repository);
        assertEquals(3, service.visits);
    }

    @Test
    void circularMissingAndAmbiguousDependenciesFailWithTheirReason() {
        // Each broken package gets its own context, and only a fragment of each failure message is
        // checked.
        assertTrue(assertThrows(BeanCreationException.class, () -> refresh("apps.di.cycle"))
                .getMessage().contains("Circular dependency"));
        assertTrue(assertThrows(BeanCreationException.class, () -> refresh("apps.di.missing"))
                .getMessage().contains("Unsatisfied dependency: java.time.Clock"));
        assertTrue(assertThrows(BeanCreationException.class, () -> refresh("apps.di.ambiguous"))
                .getMessage().contains("Ambiguous dependency for type apps.di.ambiguous.Payment"));
    }
}
