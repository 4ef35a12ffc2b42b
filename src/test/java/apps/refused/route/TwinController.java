/*
 * Two GET mappings that differ only by a trailing slash. StartupRefusalsTest expects start to
 * refuse them as the duplicate route GET /twin.
 */
package apps.refused.route;

import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.RestController;

@RestController
public class TwinController {

    @GetMapping("/twin/")
    public String first() {
        return "first";
    }

    @GetMapping("/twin")
    public String second() {
        return "second";
    }
}
