/*
 * Throws NotFoundException inside apps.web.other, where two scoped advices both match it.
 */
package apps.web.other;

import mnv.io.exception.NotFoundException;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.RestController;

@RestController
public class OtherController {

    @GetMapping("/other/missing")
    public String missing() {
        throw new NotFoundException("missing");
    }
}
