package example;

import mnv.io.bootstrap.MnVXApplication;

/**
 * Example application: serves {@link GreetingController} on the port set in application.yml.
 */
public class ExampleApplication {

    public static void main(String[] args) {
        MnVXApplication.run(ExampleApplication.class, args);
    }
}
