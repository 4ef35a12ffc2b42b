/*
 * A cluster node that answers requests on the event-bus address "who" with a reply naming its
 * configured node.
 */
package apps.cluster.b;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;
import mnv.io.annotation.Value;
import mnv.io.bootstrap.MnVXApplication;

@EventConsumer
public class NodeB {

    /**
     * Comes from app.node, with no default after a colon.
     */
    @Value("${app.node}")
    private String node;

    public static void main(String[] args) {
        MnVXApplication.run(NodeB.class, args);
    }

    @EventHandler(address = "who")
    public String who(String asker) {
        // With node "b" and asker "a", the reply is "b answers a".
        return node + " answers " + asker;
    }
}
