/*
 * Endpoints under /conditions that share paths or differ only in the request conditions they
 * match.
 */
package apps.web;

import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PostMapping;
import mnv.io.web.annotation.RestController;

/** Mapping conditions: params and headers (404), consumes (415), produces (406). */
@RestController("/conditions")
public class ConditionController {

    @GetMapping(value = "/mode", params = "mode=fast")
    public String fast() {
        // Shares /mode with standard. mode=fast picks this method, no mode picks standard, and any
        // other mode value matches neither.
        return "fast";
    }

    @GetMapping(value = "/mode", params = "!mode")
    public String standard() {
        return "standard";
    }

    @GetMapping(value = "/header", headers = "X-Tier=gold")
    public String gold() {
        // Matches only when the X-Tier header equals gold.
        return "gold";
    }

    @PostMapping(value = "/upload", consumes = "text/*")
    public String text() {
        // Any text subtype, such as text/plain, matches.
        return "text";
    }

    @PostMapping(value = "/json", consumes = "application/json")
    public String json() {
        return "json";
    }

    @GetMapping(value = "/report", produces = "text/csv")
    public String report() {
        // Returns plain "a,b" but declares text/csv, so a request accepting only another type is
        // turned away.
        return "a,b";
    }
}
