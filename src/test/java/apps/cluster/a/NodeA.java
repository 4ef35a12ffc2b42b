package apps.cluster.a;

import mnv.io.bootstrap.MnVXApplication;

/** Asks through its EventBusPublisher; holds no consumer of its own. */
public class NodeA {

    public static void main(String[] args) {
        MnVXApplication.run(NodeA.class, args);
    }
}
