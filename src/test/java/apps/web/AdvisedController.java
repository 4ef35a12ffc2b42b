/*
 * Endpoints under /advised that always throw, one per AdvisedAdvice handler. /illegal throws
 * IllegalArgumentException and /state throws IllegalStateException.
 */
package apps.web;

import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.RestController;

@RestController("/advised")
public class AdvisedController {

    @GetMapping("/illegal")
    public String illegal() {
        throw new IllegalArgumentException("illegal");
    }

    @GetMapping("/state")
    public String state() {
        throw new IllegalStateException("state");
    }
}
