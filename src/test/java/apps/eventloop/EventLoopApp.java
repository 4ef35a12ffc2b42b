/*
 * A REST controller for GET /items/{id}. Each reply waits on a 10 ms Vert.x timer and then reports
 * the id together with the name of the thread that completed the Future.
 */
package apps.eventloop;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.RestController;

/** Served on the event loop under the context path /api. */
@RestController("/items")
public class EventLoopApp {

    private final Vertx vertx;

    /**
     * The Vertx instance arrives by constructor injection.
     */
    public EventLoopApp(Vertx vertx) {
        this.vertx = vertx;
    }

    public static void main(String[] args) {
        MnVXApplication.run(EventLoopApp.class, args);
    }

    public record Item(int id, String thread) {
    }

    /**
     * A request for /items/7 binds 7 to id.
     */
    @GetMapping("/{id}")
    public Future<Item> item(@PathVariable("id") int id) {
        // The map runs when the timer fires, so thread names the thread that completed the Future.
        return vertx.timer(10).map(ignored -> new Item(id, Thread.currentThread().getName()));
    }
}
