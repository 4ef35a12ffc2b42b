/*
 * Runs a two-node cluster check: node B starts as a separate JVM on this test's class path and
 * node A starts inside the test JVM, and both read their Hazelcast ports from the MNVX_HZ_A and
 * MNVX_HZ_B properties. Node B's merged output goes to a temporary log, and awaitLine polls that
 * log for the start-up line before node A is started. Node A then sends an event-bus request and
 * expects node B's reply text. The finally block stops node A only when a runner exists, then
 * destroys node B and waits for it.
 */
package mnv.io.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import apps.cluster.a.NodeA;
import apps.cluster.b.NodeB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.eventbus.EventBusPublisher;
import mnv.io.support.TestApp;

import org.junit.jupiter.api.Test;

/** Clustering: two clustered nodes on this machine; a request from node A is answered by node B. */
class ClusterTest {

    @Test
    void eventBusRequestsCrossNodes() throws Exception {
        // Both ports are chosen before either node starts, so the same pair is passed to node B on
        // its command line and to node A through system properties, and both nodes see one member
        // list.
        String hazelcastA = String.valueOf(TestApp.freePort());
        String hazelcastB = String.valueOf(TestApp.freePort());
        System.setProperty("MNVX_HZ_A", hazelcastA);
        System.setProperty("MNVX_HZ_B", hazelcastB);

        Path log = Files.createTempFile("node-b", ".log");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child runs the same java binary and class path as this JVM, so NodeB loads the same
        // framework classes. It gets its own free HTTP port, so it does not take node A's. Its
        // stdout and stderr are merged into the log that awaitLine reads.
        Process nodeB = new ProcessBuilder(List.of(java, "-cp", System.getProperty("java.class.path"),
                "-DMNVX_TEST_PORT=" + TestApp.freePort(), "-DMNVX_HZ_A=" + hazelcastA, "-DMNVX_HZ_B=" + hazelcastB,
                NodeB.class.getName()))
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            awaitLine(log.toFile(), "MnVXApplication started");
            TestApp.start(NodeA.class);
            EventBusPublisher publisher = MnVXApplication.getRunner().getContext().getBean(EventBusPublisher.class);
            // The 30 second bound makes a failed join end as a TimeoutException instead of hanging
            // the build.
            String answer = publisher.request("who", "node-a", String.class)
                    .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
            assertEquals("node-b answers node-a", answer);
        } finally {
            // The runner check skips shutdown when node A never got a runner, which keeps the
            // earlier exception as the test's failure.
            if (MnVXApplication.getRunner() != null) {
                TestApp.stop();
            }
            nodeB.destroy();
            nodeB.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static void awaitLine(File log, String line) throws Exception {
        // Polls at most 600 times, 100 ms apart, which is about 60 seconds, and rereads the whole
        // log each time. On timeout the log's content goes into the exception message.
        for (int i = 0; i < 600; i++) {
            if (Files.readString(log.toPath()).contains(line)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("node B did not start:\n" + Files.readString(log.toPath()));
    }
}
