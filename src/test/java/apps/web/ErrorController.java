/*
 * Single endpoint that throws according to its path segment, so a test can check the default error
 * JSON for framework exceptions and for plain JDK ones.
 */
package apps.web;

import mnv.io.exception.BadRequestException;
import mnv.io.exception.NotFoundException;
import mnv.io.exception.UnauthorizedException;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.RestController;

/** Errors without advice: the default JSON for each kind of failure. */
@RestController
public class ErrorController {

    @GetMapping("/errors/{kind}")
    public String fail(@PathVariable("kind") String kind) {
        // not-found, unauthorized and bad map to framework exceptions, and illegal maps to
        // IllegalArgumentException. Any other kind, e.g. /errors/xyz, falls to
        // IllegalStateException. The method never returns normally.
        throw switch (kind) {
            case "not-found" -> new NotFoundException("no such thing");
            case "unauthorized" -> new UnauthorizedException("log in first");
            case "bad" -> new BadRequestException("bad input");
            case "illegal" -> new IllegalArgumentException("illegal input");
            default -> new IllegalStateException("broken");
        };
    }
}
