/*
 * Starts EventsApp once through TestApp, keeps its EventBusPublisher, and sends requests and
 * publications through it. The tests cover replies to a null body, a string, a JsonObject and a
 * record; a plain Vert.x request with a header; a published notice collected from a queue; and a
 * throwing handler that yields a 500 failure. OrderAnnotation makes the methods without @Order run
 * before the one ordered at Integer.MAX_VALUE, which stops the application to check the undeploy
 * order.
 */
package mnv.io.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import apps.events.EventsApp;
import apps.events.OrderConsumer;
import apps.events.OrderConsumer.Purchase;
import apps.events.Verticles;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.support.TestApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Event handlers reached through EventBusPublisher; verticles deployed and undeployed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventBusJobsTest {

    /**
     * Set once in BeforeAll from the running context and shared by every test.
     */
    private static EventBusPublisher publisher;

    @BeforeAll
    static void start() {
        TestApp.start(EventsApp.class);
        publisher = MnVXApplication.getRunner().getContext().getBean(EventBusPublisher.class);
    }

    @AfterAll
    static void stop() {
        // The check is there because verticlesDeployInOrderAndUndeployAtStop has already called
        // TestApp.stop by the time AfterAll runs.
        if (MnVXApplication.getRunner() != null) {
            TestApp.stop();
        }
    }

    /**
     * Waits at most 10 seconds. A failed future surfaces as an ExecutionException that wraps the
     * cause, which the 500 test unwraps.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void handlersReplyToEveryKindOfBody() throws Exception {
        assertEquals("pong", await(publisher.request("ping", null, String.class)));
        assertEquals("HI", await(publisher.request("shout", "hi", String.class)));
        // The reply's total is price 2 times quantity 3, which is 6.
        assertEquals(6, await(publisher.request("total", new JsonObject().put("price", 2).put("quantity", 3), JsonObject.class))
                .getInteger("total"));
        // The record goes out and comes back as an equal record, with quantity 2 doubled to 4.
        assertEquals(new Purchase("o-1", 4), await(publisher.request("double", new Purchase("o-1", 2), Purchase.class)));

        Vertx vertx = MnVXApplication.getRunner().getVertx();
        // Calls the Vert.x event bus directly with the full address "shop.headers", bypassing the
        // publisher, and passes the id only as a header. The reply echoes that id together with
        // quantity 1.
        Object reply = await(vertx.eventBus().request("shop.headers", null, new DeliveryOptions().addHeader("id", "o-9"))).body();
        assertEquals(new JsonObject().put("id", "o-9").put("quantity", 1), reply);

        publisher.publish("notice", "restocked");
        // A publication gets no reply, so the consumer pushes the notice into NOTICES, and poll
        // waits up to 10 seconds for it.
        assertEquals("restocked", OrderConsumer.NOTICES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void aThrowingHandlerFailsTheRequestWith500() {
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> await(publisher.request("fail", "ship", String.class)));
        // The handler's exception reaches the caller as a ReplyException that carries failure code
        // 500 and the exception's message.
        ReplyException reply = assertInstanceOf(ReplyException.class, failure.getCause());
        assertEquals(500, reply.failureCode());
        assertEquals("cannot ship", reply.getMessage());
    }

    /** Stops the application, so it runs last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void verticlesDeployInOrderAndUndeployAtStop() {
        // Verticles.EVENTS records each start and stop. After stop, the verticles come down in the
        // reverse of their start order.
        assertEquals(List.of("start cache worker=false", "start indexer worker=true"), Verticles.EVENTS);
        TestApp.stop();
        assertEquals(List.of("start cache worker=false", "start indexer worker=true", "stop indexer", "stop cache"), Verticles.EVENTS);
    }
}
