/*
 * Request-binding test controller under /bind. Each endpoint echoes back what was bound from the
 * path, query, headers, cookie, the custom @CurrentUser resolver, the raw routing objects and a
 * validated JSON body, so a test can compare what it sent with what it gets back.
 */
package apps.web;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import mnv.io.web.annotation.CookieValue;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.PostMapping;
import mnv.io.web.annotation.RequestBody;
import mnv.io.web.annotation.RequestHeader;
import mnv.io.web.annotation.RequestMapping;
import mnv.io.web.annotation.RequestParam;
import mnv.io.web.annotation.RestController;
import mnv.io.web.context.RequestContext;

/** Request binding. */
@RestController
@RequestMapping("/bind")
public class BindingController {

    @GetMapping("/items/{id}")
    public JsonObject item(
            @PathVariable("id") UUID id,
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "size", required = false) Integer size,
            @RequestParam(value = "tag", required = false) List<String> tags,
            @RequestParam Map<String, String> query) {
        // page is a primitive with default 1, so an absent page gives 1. size and tags are
        // optional and may arrive as null, which is then put as JSON null. A UUID path value that
        // does not parse cannot bind.
        return new JsonObject().put("id", id.toString()).put("page", page).put("size", size)
                .put("tags", tags).put("query", query);
    }

    @GetMapping("/required")
    public String required(@RequestParam("q") String q) {
        // Required with no default, so a request without q cannot bind this parameter.
        return q;
    }

    @GetMapping("/request")
    public JsonObject request(
            @RequestHeader("X-Trace") String trace,
            @CookieValue(value = "session", defaultValue = "none") String session,
            @CurrentUser String user,
            RoutingContext routing,
            RequestContext request) {
        // session falls back to "none" when the cookie is absent. user comes from
        // CurrentUser.Resolver, giving the X-User header or "anonymous". The method and path are
        // read from the two raw request objects, RoutingContext and RequestContext.
        return new JsonObject().put("trace", trace).put("session", session).put("user", user)
                .put("method", routing.request().method().name()).put("path", request.path());
    }

    @PostMapping("/users")
    public User create(@Valid @RequestBody User user) {
        // @Valid applies the User constraints to the bound body, so a blank name, a malformed
        // email or a negative age is meant to fail before this returns. A valid body is returned
        // unchanged.
        return user;
    }
}
