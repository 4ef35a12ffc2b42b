/*
 * Finds @EventHandler methods on @EventConsumer beans in the ApplicationContext and registers them
 * as Vert.x event bus consumers inside one verticle. register collects a definition per handler
 * and rejects duplicate resolved addresses. It then deploys ConsumerVerticle and waits up to 30
 * seconds for the deployment. The stored deployment id lets unregister undeploy the verticle,
 * whose stop unregisters every consumer. EventHandlerInvoker performs each handler call.
 */
package mnv.io.eventbus;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;
import mnv.io.concurrent.VirtualThreadExecutor;
import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;

@Slf4j
public final class EventBusRegistrar {
    /**
     * Null before a successful deploy and again after unregister.
     */
    private String deploymentId;

    public void register(ApplicationContext context, Vertx vertx) {
        if (!EventBusSettings.enabled()) {
            log.info("Event Bus consumers disabled (vertx.event-bus.enabled=false)");
            return;
        }
        var defs = collectConsumerDefs(context);
        // With no handlers nothing is deployed, so deploymentId stays null and unregister does
        // nothing.
        if (defs.isEmpty()) {
            log.info("Registered 0 Event Bus consumer(s)");
            return;
        }
        var verticle = new ConsumerVerticle(defs);
        try {
            // The calling thread blocks here. A timeout, interruption or failed start all become
            // BeanCreationException and leave deploymentId unchanged.
            deploymentId = vertx.deployVerticle(verticle)
                .toCompletionStage()
                .toCompletableFuture()
                .get(30, TimeUnit.SECONDS);
            log.info("Registered {} Event Bus consumer(s)", defs.size());
        } catch (Exception e) {
            throw new BeanCreationException(
                "Failed to deploy EventBus consumers: " + e.getMessage(), e);
        }
    }

    public void unregister(Vertx vertx) {
        if (deploymentId != null) {
            vertx.undeploy(deploymentId);
            deploymentId = null;
        }
    }

    private List<ConsumerDef> collectConsumerDefs(ApplicationContext context) {
        // Resolved address mapped to Type#method of its first handler, so the duplicate error can
        // name both handlers.
        var addresses = new HashMap<String, String>();
        var defs = new ArrayList<ConsumerDef>();
        for (var bean : context.getBeans().values()) {
            var type = bean.getClass();
            if (!type.isAnnotationPresent(EventConsumer.class)) {
                continue;
            }
            // Only methods declared on the bean's runtime class are examined.
            for (var method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class)) {
                    continue;
                }
                var ann = method.getAnnotation(EventHandler.class);
                // Duplicates are checked after prefixing, so under the default prefix orders and
                // mnvx.app.orders collide.
                var address = EventAddressResolver.resolve(ann.address());
                var handler = type.getSimpleName() + "#" + method.getName();
                EventHandlerSupport.validate(method, address);
                var existing = addresses.putIfAbsent(address, handler);
                if (existing != null) {
                    throw new BeanCreationException(
                        "Duplicate Event Bus address '" + address
                            + "': " + existing + " and " + handler);
                }
                defs.add(new ConsumerDef(address, bean, method, ann.localOnly()));
            }
        }
        return defs;
    }

    record ConsumerDef(String address, Object bean, Method method, boolean localOnly) {
    }

    /**
     * localOnly still registers a local consumer on a clustered node; the only effect of
     * clustering is the warning.
     */
    private static boolean resolveLocalOnly(ConsumerDef def, Vertx vertx) {
        if (!def.localOnly()) {
            return false;
        }
        if (vertx.isClustered()) {
            log.warn(
                "Event consumer {} is localOnly=true on a clustered node — cross-node requests will NOT reach this handler",
                def.address());
        }
        return true;
    }

    static final class ConsumerVerticle extends AbstractVerticle {
        private final List<ConsumerDef> defs;
        /**
         * Kept so stop can unregister each consumer.
         */
        private final List<MessageConsumer<?>> consumers = new ArrayList<>();

        ConsumerVerticle(List<ConsumerDef> defs) {
            this.defs = defs;
        }

        @Override
        public void start(Promise<Void> startPromise) {
            List<Future<Void>> completions = new ArrayList<>();
            for (var def : defs) {
                boolean localOnly = resolveLocalOnly(def, vertx);
                MessageConsumer<Object> consumer = localOnly
                    ? vertx.eventBus().localConsumer(def.address())
                    : vertx.eventBus().consumer(def.address());
                // Each message is passed to VirtualThreadExecutor.run under the label mnvx-bus;
                // EventHandlerInvoker then calls the method and sends the reply or failure.
                consumer.handler(msg -> VirtualThreadExecutor.run(
                    "mnvx-bus",
                    () -> EventHandlerInvoker.invoke(def.bean(), def.method(), msg)));
                consumers.add(consumer);
                log.info("Event consumer [{}] {} -> {}#{}",
                    localOnly ? "local" : "cluster",
                    def.address(),
                    def.bean().getClass().getSimpleName(),
                    def.method().getName());
                // Start completes only when every registration completes, and any failure fails
                // the deployment, which register reports as BeanCreationException.
                completions.add(consumer.completion());
            }
            Future.all(completions)
                .mapEmpty()
                .onSuccess(v -> startPromise.complete())
                .onFailure(startPromise::fail);
        }

        @Override
        public void stop(Promise<Void> stopPromise) {
            List<Future<Void>> unregistrations = new ArrayList<>();
            for (var consumer : consumers) {
                unregistrations.add(consumer.unregister());
            }
            // Stop completes when all unregistrations do; an empty list completes at once.
            Future.all(unregistrations)
                .mapEmpty()
                .onSuccess(v -> stopPromise.complete())
                .onFailure(stopPromise::fail);
        }
    }
}
