/*
 * Deploys DI beans marked with MnVXVerticle into Vert.x and later undeploys them. deploy collects
 * annotated beans from the context, sorts them by order, and deploys each one synchronously by
 * blocking on its future, recording deployment ids in the shared list. undeploy walks that list
 * backwards, so the last-deployed verticle goes first. A wrong bean type, instances above one or
 * any deploy failure becomes a BeanCreationException, which stops the remaining deployments.
 */
package mnv.io.verticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import mnv.io.annotation.MnVXVerticle;
import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;

/**
 * Deploys DI {@link Verticle} beans annotated with {@link MnVXVerticle}.
 */
@Slf4j
public final class VerticleDeployer {

    /**
     * Holds ids in deployment order; undeploy empties it before undeploying, so a second undeploy
     * call does nothing.
     */
    private final List<String> deploymentIds = new ArrayList<>();

    public void deploy(ApplicationContext context, Vertx vertx) {
        if (!VerticleSettings.enabled()) {
            log.info("Verticle deployment disabled (vertx.verticles.enabled=false)");
            return;
        }
        // Clearing first means the list only holds ids from this call.
        deploymentIds.clear();
        List<VerticleEntry> entries = collect(context);
        // List.sort is stable, so beans with equal order keep the context's iteration order.
        entries.sort(Comparator.comparingInt(VerticleEntry::order));
        for (VerticleEntry entry : entries) {
            deployOne(vertx, entry);
        }
        log.info("Deployed {} verticle(s)", deploymentIds.size());
    }

    public void undeploy(Vertx vertx) {
        // Because the list is cleared before the loop, a failure thrown midway leaves no ids
        // recorded.
        List<String> ids = List.copyOf(deploymentIds);
        deploymentIds.clear();
        for (int i = ids.size() - 1; i >= 0; i--) {
            awaitVoid(vertx.undeploy(ids.get(i)), "undeploy");
        }
    }

    private void deployOne(Vertx vertx, VerticleEntry entry) {
        // A single bean instance cannot back several deployments, so instances above one are
        // rejected; zero or negative values are passed on to DeploymentOptions.
        if (entry.instances() > 1) {
            throw new BeanCreationException(entry.name()
                    + ": @MnVXVerticle(instances > 1) is not supported for DI beans. "
                    + "Keep instances=1 or deploy via Vertx API with a factory.");
        }
        DeploymentOptions options = new DeploymentOptions().setInstances(entry.instances());
        if (entry.worker()) {
            options.setThreadingModel(ThreadingModel.WORKER);
        }
        String id = awaitDeploy(vertx.deployVerticle(entry.verticle(), options), "deploy");
        deploymentIds.add(id);
        log.info("Deployed verticle {} (id={}, instances={}, worker={})",
                entry.name(), id, entry.instances(), entry.worker());
    }

    private static List<VerticleEntry> collect(ApplicationContext context) {
        List<VerticleEntry> entries = new ArrayList<>();
        for (Object bean : context.getBeans().values()) {
            Class<?> type = bean.getClass();
            MnVXVerticle ann = type.getAnnotation(MnVXVerticle.class);
            if (ann == null) {
                continue;
            }
            if (!(bean instanceof Verticle verticle)) {
                throw new BeanCreationException(type.getName()
                        + " is annotated with @MnVXVerticle but does not implement Verticle");
            }
            entries.add(new VerticleEntry(type.getSimpleName(), verticle,
                    ann.instances(), ann.worker(), ann.order()));
        }
        return entries;
    }

    private static String awaitDeploy(Future<String> future, String action) {
        try {
            // join blocks the calling thread until Vert.x finishes; a failure arrives as a
            // CompletionException, whose message wraps the cause's.
            return future.toCompletionStage().toCompletableFuture().join();
        } catch (Exception e) {
            throw new BeanCreationException("Failed to " + action + " verticle: " + e.getMessage(), e);
        }
    }

    private static void awaitVoid(Future<Void> future, String action) {
        try {
            future.toCompletionStage().toCompletableFuture().join();
        } catch (Exception e) {
            throw new BeanCreationException("Failed to " + action + " verticle: " + e.getMessage(), e);
        }
    }

    private record VerticleEntry(
            String name,
            Verticle verticle,
            int instances,
            boolean worker,
            int order) {
    }
}
