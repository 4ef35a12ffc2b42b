/*
 * Checks HazelcastClusterConfig.build against NodeA's configuration. With the base file, TCP/IP
 * discovery is on, multicast is off, the member list holds both ports from the MNVX_HZ_A and
 * MNVX_HZ_B properties, and the interface is 127.0.0.1. The multicast profile reverses both
 * switches. The properties must be set before ConfigLoader.load because the expected port and
 * members come from them.
 */
package mnv.io.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.cluster.a.NodeA;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class HazelcastClusterConfigTest {

    @Test
    void tcpIpDiscoveryTakesTheConfiguredMembersPortAndInterface() {
        // Fixed port numbers are used because nothing binds to them here. 5801 becomes the node's
        // own port, and both ports appear as members in A-then-B order.
        System.setProperty("MNVX_HZ_A", "5801");
        System.setProperty("MNVX_HZ_B", "5802");
        ConfigLoader.load(null, NodeA.class);

        Config config = HazelcastClusterConfig.build();
        JoinConfig join = config.getNetworkConfig().getJoin();
        assertEquals("mnvx-test", config.getClusterName());
        assertEquals(5801, config.getNetworkConfig().getPort());
        assertTrue(join.getTcpIpConfig().isEnabled());
        assertFalse(join.getMulticastConfig().isEnabled());
        assertEquals(List.of("127.0.0.1:5801", "127.0.0.1:5802"), join.getTcpIpConfig().getMembers());
        assertEquals(List.of("127.0.0.1"), List.copyOf(config.getNetworkConfig().getInterfaces().getInterfaces()));
    }

    @Test
    void multicastDiscoveryTurnsTcpIpOff() {
        // Only the two join switches are checked here, so this test does not set the port
        // properties.
        ConfigLoader.load("multicast", NodeA.class);

        JoinConfig join = HazelcastClusterConfig.build().getNetworkConfig().getJoin();
        assertTrue(join.getMulticastConfig().isEnabled());
        assertFalse(join.getTcpIpConfig().isEnabled());
    }
}
