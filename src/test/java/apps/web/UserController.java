/*
 * Controller under /users covering each HTTP verb and each return form. The forms are plain maps,
 * JsonObject, an HttpResponse built as created, fail or noContent, a Future, and void.
 */
package apps.web;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.Map;

import mnv.io.web.HttpResponse;
import mnv.io.web.annotation.DeleteMapping;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PatchMapping;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.PostMapping;
import mnv.io.web.annotation.PutMapping;
import mnv.io.web.annotation.RequestBody;
import mnv.io.web.annotation.RequestMapping;
import mnv.io.web.annotation.RestController;

/** Mappings, path variables and the kinds of return value. */
@RestController
@RequestMapping("/users")
public class UserController {

    public record Created(long id, String name) {
    }

    /**
     * /me sits beside the /{id} pattern. If the pattern took /users/me, "me" would fail to convert
     * to long.
     */
    @GetMapping("/me")
    public Map<String, String> me() {
        return Map.of("user", "me");
    }

    @GetMapping("/{id}")
    public Map<String, Long> byId(@PathVariable("id") long id) {
        // The path id must parse as a long; for /users/42 this answers {"id":42}.
        return Map.of("id", id);
    }

    @Audited
    @PostMapping
    public HttpResponse<Created> create(@RequestBody JsonObject body) {
        // Status comes from HttpResponse.created. The id is fixed at 7 and the name is copied from
        // the body, so {"name":"a"} gives Created(7, "a").
        return HttpResponse.created(new Created(7, body.getString("name")));
    }

    @PutMapping("/{id}")
    public JsonObject replace(@PathVariable("id") int id, @RequestBody JsonObject body) {
        // Puts the path id into the request body and returns that same object.
        return body.put("id", id);
    }

    /**
     * Returns nothing, so only the response status carries the outcome.
     */
    @DeleteMapping("/{id}")
    public void delete(@PathVariable("id") int id) {
    }

    @PatchMapping("/{id}")
    public Future<String> patch(@PathVariable("id") int id) {
        // For /users/5 the Future completes with "patched 5".
        return Future.succeededFuture("patched " + id);
    }

    @GetMapping("/gone")
    public HttpResponse<String> gone() {
        // Failure given as a return value with status 410, not as a thrown exception.
        return HttpResponse.fail(410, "gone for good");
    }

    @GetMapping("/empty")
    public HttpResponse<Void> empty() {
        return HttpResponse.noContent();
    }
}
