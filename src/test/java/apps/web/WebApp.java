/*
 * Starts the web test application of this package with MnVXApplication.run.
 */
package apps.web;

import mnv.io.bootstrap.MnVXApplication;

public class WebApp {

    public static void main(String[] args) {
        MnVXApplication.run(WebApp.class, args);
    }
}
