/*
 * Builds the web stack and starts one HTTP server on Vert.x, then shuts it down again. start
 * collects exception handlers and interceptors from the application context and fills the routers
 * in a fixed order: body, CORS, global interceptors, exception handler, dispatchers, optional
 * WebSocket and file serving, static resources, and not-found last. It then listens either through
 * a verticle on virtual threads or directly. The fields that start sets are what stop uses: stop
 * halts WebSocket pinging, closes sessions, then undeploys or closes whichever server form start
 * created.
 */
package mnv.io.bootstrap;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;
import io.vertx.micrometer.PrometheusScrapingHandler;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ServerSettings;
import mnv.io.context.ApplicationContext;
import mnv.io.exception.GlobalExceptionHandler;
import mnv.io.file.FileServeRegistrar;
import mnv.io.file.FileStorageSettings;
import mnv.io.web.cors.CorsRegistrar;
import mnv.io.web.dispatcher.WebDispatcher;
import mnv.io.web.handler.BodyHandlerRegistrar;
import mnv.io.web.handler.ExceptionHandlerRegistry;
import mnv.io.web.handler.NotFoundHandler;
import mnv.io.web.interceptor.InterceptorChain;
import mnv.io.web.interceptor.InterceptorRegistry;
import mnv.io.web.staticcontent.StaticResourceRegistrar;
import mnv.io.websocket.config.WebSocketSettings;
import mnv.io.websocket.dispatcher.WebSocketDispatcher;
import mnv.io.websocket.interceptor.WsInterceptorRegistry;
import mnv.io.websocket.metrics.WsPingScheduler;

@Slf4j
public final class MnVXServerBootstrap {

	private final Vertx vertx;
	private final ApplicationContext context;
	/**
	 * Filled by start from the context and shared by the global exception handler and the web
	 * dispatcher.
	 */
	private final ExceptionHandlerRegistry exceptionRegistry = new ExceptionHandlerRegistry();
	/**
	 * start sets only one of server and httpDeploymentId, depending on the virtual-thread setting,
	 * and stop acts on whichever is non-null.
	 */
	private HttpServer server;
	private String httpDeploymentId;
	/**
	 * Stays null unless WebSocket support is enabled at start, which is why stop checks for null
	 * before using it or the ping scheduler.
	 */
	private WebSocketDispatcher webSocketDispatcher;
	private WsPingScheduler wsPingScheduler;

	public MnVXServerBootstrap(Vertx vertx, ApplicationContext context) {
		this.vertx = vertx;
		this.context = context;
	}

	public void start() {
		exceptionRegistry.collect(context);
		InterceptorRegistry interceptorRegistry = new InterceptorRegistry();
		interceptorRegistry.collect(context);

		AppRouterMount.MountedRouters routers = AppRouterMount.create(vertx);
		Router appRouter = routers.applicationRouter();
		Router httpRouter = routers.httpRouter();

		BodyHandlerRegistrar.register(appRouter);
		// Both routers can be the same object, and this identity check keeps the body handler from
		// being added twice to one router; the same check is repeated for CORS and interceptors.
		if (httpRouter != appRouter) {
			BodyHandlerRegistrar.register(httpRouter);
		}
		CorsRegistrar.register(appRouter);
		if (httpRouter != appRouter) {
			CorsRegistrar.register(httpRouter);
		}
		InterceptorChain.registerGlobal(appRouter, interceptorRegistry.globalInterceptors());
		if (httpRouter != appRouter) {
			InterceptorChain.registerGlobal(httpRouter, interceptorRegistry.globalInterceptors());
		}
		// Registered on the router that is handed to the server, not among the application routes.
		httpRouter.route("/metrics").handler(PrometheusScrapingHandler.create());

		GlobalExceptionHandler.register(appRouter, exceptionRegistry);

		// Core dispatchers (HTTP + WebSocket)
		WebDispatcher webDispatcher = new WebDispatcher(context, exceptionRegistry, interceptorRegistry);
		// Vert.x matches routes in registration order, so the body, CORS and interceptor handlers
		// added above run before any dispatched controller route.
		webDispatcher.register(appRouter);

		if (WebSocketSettings.enabled()) {
			WsInterceptorRegistry wsInterceptorRegistry = new WsInterceptorRegistry();
			wsInterceptorRegistry.collect(context);
			webSocketDispatcher = new WebSocketDispatcher(context);
			webSocketDispatcher.register(appRouter, wsInterceptorRegistry);
			// The scheduler is built from the dispatcher's session manager and metrics, so it only
			// exists once the dispatcher is registered.
			wsPingScheduler = new WsPingScheduler(vertx, webSocketDispatcher.getSessionManager(),
					webSocketDispatcher.getMetrics());
			wsPingScheduler.start();
		}

		if (FileStorageSettings.enabled()) {
			FileStorageSettings.ensureReady();
			FileServeRegistrar.register(appRouter);
		}

		StaticResourceRegistrar.register(appRouter);

		// Not found handler (must be last)
		NotFoundHandler.register(appRouter);

		// With a context path such as /api, a request for / on the outer router is redirected to
		// /api/, and other unmatched paths there get the not-found handler.
		if (!routers.contextPath().isEmpty()) {
			httpRouter.route("/").handler(ctx -> ctx.redirect(routers.contextPath() + "/"));
			NotFoundHandler.register(httpRouter);
		}

		// Start HTTP server
		int port = ServerSettings.port();
		HttpServerOptions options = new HttpServerOptions()
				.setPort(port)
				.setHost("0.0.0.0")
				.setReuseAddress(true);
		// The WebSocket settings change these options before either server path below uses them.
		WebSocketSettings.apply(options);

		if (ServerSettings.virtualThreadEnabled()) {
			HttpServerVerticle verticle = new HttpServerVerticle(options, httpRouter, port, routers.contextPath());
			DeploymentOptions deployOptions = new DeploymentOptions()
					.setThreadingModel(ThreadingModel.VIRTUAL_THREAD);
			// awaitDeploy blocks until the verticle is deployed and returns its id, which stop
			// later undeploys.
			httpDeploymentId = HttpServerStarter.awaitDeploy(vertx.deployVerticle(verticle, deployOptions), port);
		} else {
			log.warn("server.virtual-thread=false — handlers must return Future, not Future.await()");
			server = HttpServerStarter.awaitListen(
					() -> vertx.createHttpServer(options).requestHandler(httpRouter).listen(), port);
			if (routers.contextPath().isEmpty()) {
				log.info("Server listening on port {}", port);
			} else {
				log.info("Server listening on port {} (context-path={})", port, routers.contextPath());
			}
		}
	}

	public void stop() {
		// Pinging stops before sessions are closed, and each field is cleared so a second stop
		// does nothing.
		if (wsPingScheduler != null) {
			wsPingScheduler.stop();
			wsPingScheduler = null;
		}
		if (webSocketDispatcher != null) {
			webSocketDispatcher.closeAll("server shutdown");
			webSocketDispatcher = null;
		}
		if (httpDeploymentId != null) {
			// Waits at most CLOSE_TIMEOUT_SECONDS; a failure or timeout is only logged, and the
			// finally block clears the id either way.
			try {
				vertx.undeploy(httpDeploymentId)
						.toCompletionStage()
						.toCompletableFuture()
						.get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				log.info("HTTP server verticle undeployed");
			} catch (Exception e) {
				log.warn("HTTP server undeploy incomplete: {}", e.getMessage());
			} finally {
				httpDeploymentId = null;
			}
			// In the verticle path the server field was never set, so there is nothing left to
			// close.
			return;
		}
		if (server == null) {
			return;
		}
		try {
			server.close().toCompletionStage().toCompletableFuture().get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			log.info("HTTP server closed");
		} catch (Exception e) {
			log.warn("HTTP server close incomplete: {}", e.getMessage());
		} finally {
			server = null;
		}
	}

	/**
	 * Shared limit for both undeploy and close, for example 10 seconds before stop gives up
	 * waiting.
	 */
	private static final long CLOSE_TIMEOUT_SECONDS = 10;
}
