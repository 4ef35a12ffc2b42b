/*
 * Boots the application in a fixed order: checks the Java version, loads configuration for the
 * profile, builds a local or clustered Vert.x, creates an ApplicationContext for the main class's
 * package with Vert.x and its event bus pre-registered, refreshes it, then starts a MnVXRunner and
 * blocks the calling thread until shutdown is requested. A shutdown hook and shutdown() share the
 * static runner, and both end by releasing the lifecycle latch. Any exception during startup is
 * logged and rethrown wrapped in an IllegalStateException.
 */
package mnv.io.bootstrap;

import io.vertx.core.Vertx;
import io.vertx.core.VertxBuilder;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.EventBusOptions;
import io.vertx.micrometer.MicrometerMetricsOptions;
import io.vertx.micrometer.VertxPrometheusOptions;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ConfigLoader;
import mnv.io.config.HazelcastClusterConfig;
import mnv.io.context.ApplicationContext;
import mnv.io.util.Exceptions;

@Slf4j
public final class MnVXApplication {

    /**
     * Set by run once startup has built it and cleared by shutdown, so getRunner returns null
     * before start and after shutdown.
     */
    private static MnVXRunner runner;

    /**
     * Read once when the class loads; with APP_PROFILE unset the profile is dev.
     */
    private static final String profile =
            System.getenv().getOrDefault("APP_PROFILE", "dev");

    private MnVXApplication() {
    }

    public static MnVXRunner getRunner() {
        return runner;
    }

    public static void shutdown() {
        // The null check lets shutdown run twice, from an explicit call and then the hook, while
        // stopping the runner only once; requestShutdown ignores repeats.
        if (runner != null) {
            runner.stop();
            runner = null;
        }
        ApplicationLifecycle.requestShutdown();
    }

    public static void run(Class<?> mainClass, String... args) {
        try {
            JavaVersion.requireSupported();
            log.info("Starting MnVXApplication (profile={}, java={})", profile, Runtime.version());

            // Loaded first because the cluster settings read below come from ConfigLoader.
            ConfigLoader.load(profile, mainClass);

            String basePackage = mainClass.getPackageName();
            // A class in the default package has an empty package name, which leaves no package to
            // build the context from.
            if (basePackage.isEmpty()) {
                throw new IllegalStateException("Main class must be inside a package.");
            }

            VertxOptions options = new VertxOptions().setPreferNativeTransport(true);
            options.setMetricsOptions(
                    new MicrometerMetricsOptions()
                            .setPrometheusOptions(
                                    new VertxPrometheusOptions()
                                            .setEnabled(true)
                            )
                            .setEnabled(true)
            );

            boolean clusterEnabled = ConfigLoader.getBoolean("vertx.cluster.enabled", false);

            VertxBuilder builder = Vertx.builder().with(options);
            Vertx vertx;

            if (clusterEnabled) {
                HazelcastClusterManager mgr = HazelcastClusterConfig.createClusterManager();

                String clusterHost = ConfigLoader.getString("vertx.cluster.host", null);
                // Event bus host and public host are set only for a non-blank host; a port of 0 or
                // less leaves the port unset.
                if (clusterHost != null && !clusterHost.isBlank()) {
                    EventBusOptions ebOptions = new EventBusOptions()
                            .setHost(clusterHost)
                            .setClusterPublicHost(clusterHost);

                    int ebPort = ConfigLoader.getInt("vertx.cluster.eventbus.port", 0);
                    if (ebPort > 0) {
                        ebOptions.setPort(ebPort);
                        ebOptions.setClusterPublicPort(ebPort);
                    }

                    options.setEventBusOptions(ebOptions);
                }

                log.info("Starting Vert.x in CLUSTERED mode...");
                // join blocks until the node has joined the cluster; a failure surfaces as an
                // unchecked exception caught below.
                vertx = builder.withClusterManager(mgr).buildClustered()
                        .toCompletionStage().toCompletableFuture().join();
            } else {
                log.info("Starting Vert.x in LOCAL mode...");
                vertx = builder.build();
            }

            if (vertx.isNativeTransportEnabled()) {
                log.info("Native transport enabled (epoll/kqueue)");
            } else {
                log.info("Native transport not available, falling back to NIO");
            }

            ApplicationContext context = new ApplicationContext(basePackage);
            // Registered before refresh so both already exist in the context when refresh runs.
            context.registerSingleton("vertx", vertx, Vertx.class);
            context.registerSingleton("eventBus", vertx.eventBus(), EventBus.class);
            try {
                context.refresh();
            } catch (RuntimeException e) {
                // Vert.x, its threads and any cluster membership are released before the failure
                // goes on.
                vertx.close().toCompletionStage().toCompletableFuture().exceptionally(closeError -> null).join();
                throw e;
            }

            runner = new MnVXRunner(vertx, context);
            runner.start();

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Shutdown hook triggered");
                shutdown();
            }, "mnvx-shutdown"));

            log.info("MnVXApplication started (basePackage={})", basePackage);
            log.info("Press Ctrl+C to stop");
            // Keeps the main thread here until a shutdown request releases the latch.
            ApplicationLifecycle.awaitShutdown();

        } catch (Exception e) {
            log.error("MnVXApplication failed to start: {}", Exceptions.summary(e), Exceptions.unwrap(e));
            throw new IllegalStateException("Failed to bootstrap MnVXApplication", e);
        }
    }
}
