/*
 * Runs a handler task on VirtualThreadExecutor when settings enable virtual threads, and otherwise
 * inline on the calling thread.
 */
package mnv.io.websocket.runtime;

import mnv.io.concurrent.VirtualThreadExecutor;
import mnv.io.websocket.config.WebSocketSettings;

public final class WsHandlerExecutor {

    private WsHandlerExecutor() {
    }

    public static void execute(Runnable task) {
        if (WebSocketSettings.virtualThreadEnabled()) {
            VirtualThreadExecutor.run("mnvx-ws", task);
        } else {
            task.run();
        }
    }
}
