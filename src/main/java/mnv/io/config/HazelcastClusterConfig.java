/*
 * Builds the Hazelcast member configuration behind a Vert.x cluster manager, reading each setting
 * through ConfigLoader with a fallback default. build sets the cluster name and logging, then the
 * port and an optional public address, then picks multicast or tcp-ip discovery, and finally pins
 * the bound interface when a host is given; createClusterManager wraps that result. For tcp-ip,
 * the member list comes from one of two keys and is turned into strings by resolveMembers, so a
 * list, a JsonArray or a single scalar all work.
 */
package mnv.io.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;

import io.vertx.core.json.JsonArray;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class HazelcastClusterConfig {

    private HazelcastClusterConfig() {
    }

    public static HazelcastClusterManager createClusterManager() {
        return new HazelcastClusterManager(build());
    }

    public static Config build() {
        Config cfg = new Config();
        cfg.setClusterName(ConfigLoader.getString("vertx.cluster.name", "mnvx-cluster"));
        applyLogging(cfg);

        NetworkConfig network = cfg.getNetworkConfig();
        int port = ConfigLoader.getInt("vertx.cluster.hazelcast.port", 5701);
        boolean autoIncrement = ConfigLoader.getBoolean("vertx.cluster.hazelcast.auto-increment", false);
        // With auto-increment off, the member uses exactly this port and does not try the
        // following ones.
        network.setPort(port);
        network.setPortAutoIncrement(autoIncrement);

        String publicHost = ConfigLoader.getString("vertx.cluster.hazelcast.public-host", null);
        if (publicHost != null && !publicHost.isBlank()) {
            // The public address reuses the bind port, so host node1 with port 5701 gives
            // node1:5701; it is set only for a non-blank host.
            network.setPublicAddress(publicHost + ":" + port);
        }

        JoinConfig join = network.getJoin();
        // AWS and Kubernetes joining are switched off, so only multicast or tcp-ip, chosen below,
        // stays active.
        join.getAwsConfig().setEnabled(false);
        join.getKubernetesConfig().setEnabled(false);

        String discovery = ConfigLoader.getString("vertx.cluster.discovery", "tcp-ip");
        // The comparison ignores case, and any other value, including a misspelled one, falls back
        // to tcp-ip.
        if ("multicast".equalsIgnoreCase(discovery)) {
            join.getTcpIpConfig().setEnabled(false);
            join.getMulticastConfig().setEnabled(true);
            log.info("Hazelcast multicast discovery (cluster={})", cfg.getClusterName());
        } else {
            join.getMulticastConfig().setEnabled(false);
            join.getTcpIpConfig().setEnabled(true);
            // Members are added only after tcp-ip is enabled, and the log line that follows prints
            // the list just added.
            applyMembers(join);
            log.info("Hazelcast tcp-ip discovery (cluster={}, port={}, members={})",
                    cfg.getClusterName(), port, join.getTcpIpConfig().getMembers());
        }

        String bindHost = ConfigLoader.getString("vertx.cluster.host", null);
        if (bindHost != null && !bindHost.isBlank()) {
            // Turns on interface matching and adds the configured host as an interface entry.
            network.getInterfaces().setEnabled(true).addInterface(bindHost);
        }

        return cfg;
    }

    /** Hazelcast diagnostic logging: off by default. */
    static void applyLogging(Config cfg) {
        boolean enabled = resolveHazelcastLogEnabled();
        if (enabled) {
            cfg.setProperty("hazelcast.logging.type", "slf4j");
        } else {
            cfg.setProperty("hazelcast.logging.type", "none");
        }
    }

    static boolean resolveHazelcastLogEnabled() {
        String env = System.getenv("HAZELCAST_LOG_ENABLED");
        if (env != null && !env.isBlank()) {
            // A non-blank environment value overrides config and is read with
            // Boolean.parseBoolean, so only "true" in any case enables logging; text such as "yes"
            // disables it without consulting config.
            return Boolean.parseBoolean(env.trim());
        }
        return ConfigLoader.getBoolean("vertx.cluster.hazelcast.log-enabled", false);
    }

    private static void applyMembers(JoinConfig join) {
        // The Hazelcast-specific key wins; the generic vertx.cluster.members key is read only when
        // the first one is absent.
        Object members = ConfigLoader.get("vertx.cluster.hazelcast.members");
        if (members == null) {
            members = ConfigLoader.get("vertx.cluster.members");
        }
        List<String> resolved = resolveMembers(members);
        if (resolved.isEmpty()) {
            // Tcp-ip stays enabled with no members, so the node forms a cluster of its own.
            log.warn("No Hazelcast tcp-ip members in config — node will run as standalone cluster (size=1)");
            return;
        }
        for (String member : resolved) {
            join.getTcpIpConfig().addMember(member);
        }
    }

    static List<String> resolveMembers(Object members) {
        if (members == null) {
            return List.of();
        }
        if (members instanceof JsonArray array) {
            List<String> out = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                // Each element goes through String.valueOf, so a numeric entry is kept as its
                // text.
                out.add(String.valueOf(array.getValue(i)));
            }
            return out;
        }
        if (members instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        // Any other object becomes one entry as it stands; a comma-separated string is not split.
        return List.of(String.valueOf(members));
    }
}
