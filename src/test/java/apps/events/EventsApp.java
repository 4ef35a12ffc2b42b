/*
 * Boots the event-bus test application by handing its class and arguments to MnVXApplication.run.
 */
package apps.events;

import mnv.io.bootstrap.MnVXApplication;

public class EventsApp {

    public static void main(String[] args) {
        MnVXApplication.run(EventsApp.class, args);
    }
}
