/*
 * Starts WebApp once through TestApp and sends real HTTP requests to it, with one test for each
 * concern: controller mapping and status codes; mapping conditions on query parameters, headers,
 * content type and Accept; argument binding and conversion; 400 answers for bad input; exception
 * advice and the default error JSON; interceptor order and refusal; CORS; static files; and
 * metrics. All tests share the one application, so the interceptor test clears Interceptors.CALLS
 * before each scenario. Error bodies use the shape {"error": message, "status": code}.
 */
package mnv.io.web;

import static mnv.io.support.TestApp.get;
import static mnv.io.support.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.web.Interceptors;
import apps.web.User;
import apps.web.WebApp;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.List;

import mnv.io.support.TestApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** REST controllers, binding, error handling, interceptors, CORS, static files and metrics against one application started with MnVXApplication.run. */
class WebJobsTest {

    @BeforeAll
    static void start() {
        TestApp.start(WebApp.class);
    }

    @AfterAll
    static void stop() {
        TestApp.stop();
    }

    /**
     * Parses the body as a JsonObject and throws on a body that is not JSON, so it is used only
     * where JSON is expected.
     */
    private static JsonObject json(HttpResponse<String> response) {
        return new JsonObject(response.body());
    }

    @Test
    void controllersMapMethodsPathsAndReturnValues() {
        // "/users/me" and "/users/42" give different replies, so the literal path wins over the
        // one that takes an id, and the id comes back as the number 42.
        assertEquals(new JsonObject().put("user", "me"), json(get("/users/me")));
        assertEquals(new JsonObject().put("id", 42), json(get("/users/42")));

        // With a body and no Content-Type, send adds application/json. A create answers 201 with
        // the new user as JSON.
        HttpResponse<String> created = send("POST", "/users", "{\"name\":\"Ann\"}");
        assertEquals(201, created.statusCode());
        assertEquals(new JsonObject().put("id", 7).put("name", "Ann"), json(created));
        assertEquals("application/json", created.headers().firstValue("Content-Type").orElseThrow());

        assertEquals(new JsonObject().put("a", 1).put("id", 5), json(send("PUT", "/users/5", "{\"a\":1}")));
        // DELETE and an empty result both answer 204, and PATCH answers plain text.
        assertEquals(204, send("DELETE", "/users/5", null).statusCode());
        assertEquals("patched 5", send("PATCH", "/users/5", null).body());
        assertEquals(204, get("/users/empty").statusCode());
        // "/users/gone" is expected to answer status 410 in the standard error shape.
        assertEquals(new JsonObject().put("error", "gone for good").put("status", 410), json(get("/users/gone")));
        // No DELETE mapping covers the extra path segment, so the request answers 404.
        assertEquals(404, send("DELETE", "/users/me/x", null).statusCode());
    }

    @Test
    void mappingConditionsSelectHandlersOrRejectTheRequest() {
        // mode=fast selects one handler and a request without mode selects the fallback. mode=slow
        // matches neither and answers 404.
        assertEquals("fast", get("/conditions/mode?mode=fast").body());
        assertEquals("standard", get("/conditions/mode").body());
        assertEquals(404, get("/conditions/mode?mode=slow").statusCode());

        // An X-Tier of GOLD is accepted and reaches the gold handler; silver is not accepted and
        // gives 404.
        assertEquals("gold", get("/conditions/header", "X-Tier", "GOLD").body());
        assertEquals(404, get("/conditions/header", "X-Tier", "silver").statusCode());

        // text/plain with a charset parameter still matches the text handler. text/plain sent to
        // the JSON-only endpoint answers 415.
        assertEquals("text", send("POST", "/conditions/upload", "hi", "Content-Type", "text/plain; charset=UTF-8").body());
        assertEquals(415, send("POST", "/conditions/json", "hi", "Content-Type", "text/plain").statusCode());

        // With xml listed first and csv at q=0.5, the reply is csv with Content-Type text/csv, so
        // the endpoint offers csv but not xml. An Accept of application/json alone answers 406.
        HttpResponse<String> csv = get("/conditions/report", "Accept", "application/xml, text/csv;q=0.5");
        assertEquals("a,b", csv.body());
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElseThrow());
        assertEquals(406, get("/conditions/report", "Accept", "application/json").statusCode());
    }

    @Test
    void argumentsAreBoundAndConverted() {
        // The UUID comes from the path, the repeated tag values bind as a list, size converts to
        // 3, and the absent page falls back to 1. The query map keeps one value per name, so tag
        // is "a".
        JsonObject item = json(get("/bind/items/123e4567-e89b-12d3-a456-426614174000?tag=a&tag=b&size=3"));
        assertEquals("123e4567-e89b-12d3-a456-426614174000", item.getString("id"));
        assertEquals(1, item.getInteger("page"));
        assertEquals(3, item.getInteger("size"));
        assertEquals(new JsonArray().add("a").add("b"), item.getJsonArray("tags"));
        assertEquals(new JsonObject().put("tag", "a").put("size", "3"), item.getJsonObject("query"));

        // The trace comes from a header, the session from a cookie and the user from X-User, and
        // the method and path of the request are echoed back.
        JsonObject request = json(get("/bind/request", "X-Trace", "t-1", "Cookie", "session=s-9", "X-User", "ann"));
        assertEquals(new JsonObject().put("trace", "t-1").put("session", "s-9").put("user", "ann")
                .put("method", "GET").put("path", "/bind/request"), request);
        // Without the cookie, session falls back to "none".
        assertEquals("none", json(get("/bind/request", "X-Trace", "t-2")).getString("session"));

        // A valid body is echoed back and maps into a User with mapTo.
        User valid = json(send("POST", "/bind/users", "{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"age\":30}")).mapTo(User.class);
        assertEquals("Ann", valid.name);
    }

    @Test
    void missingMalformedAndInvalidInputGives400() {
        // A missing required query parameter is named in the error message. A bad UUID and
        // page=two both answer 400.
        assertEquals(new JsonObject().put("error", "Missing query param: q").put("status", 400), json(get("/bind/required")));
        assertEquals(400, get("/bind/items/not-a-uuid").statusCode());
        assertEquals(400, get("/bind/items/123e4567-e89b-12d3-a456-426614174000?page=two").statusCode());
        // "/bind/request" with no headers answers 400, while the calls above with only X-Trace
        // succeed, so X-Trace is required.
        assertEquals(400, get("/bind/request").statusCode());
        assertEquals(new JsonObject().put("error", "Invalid JSON body").put("status", 400), json(send("POST", "/bind/users", "{oops")));

        // All three fields break a rule. The order of the details is not fixed, so the field names
        // are sorted before they are compared.
        JsonObject invalid = json(send("POST", "/bind/users", "{\"name\":\"\",\"email\":\"nope\",\"age\":-1}"));
        assertEquals("Validation Failed", invalid.getString("error"));
        List<String> fields = invalid.getJsonArray("details").stream().map(d -> ((JsonObject) d).getString("field")).sorted().toList();
        assertEquals(List.of("age", "email", "name"), fields);
    }

    @Test
    void failuresAnswerAdviceOrDefaultJson() {
        // Each error endpoint answers its own status: 404 and 400 come with their messages, 401
        // and 400 are checked by code only, and any other failure answers 500 with its message. An
        // unmapped path answers 404.
        assertEquals(new JsonObject().put("error", "no such thing").put("status", 404), json(get("/errors/not-found")));
        assertEquals(401, get("/errors/unauthorized").statusCode());
        assertEquals(400, get("/errors/bad").statusCode());
        assertEquals(new JsonObject().put("error", "illegal input").put("status", 400), json(get("/errors/illegal")));
        assertEquals(new JsonObject().put("error", "broken").put("status", 500), json(get("/errors/other")));
        assertEquals(404, get("/nowhere").statusCode());

        // Advice handlers shape these replies: a specific handler answers 422 with its name and
        // the path, a catch-all answers with "any", and a request for "/other/missing" is answered
        // by the "early" handler.
        HttpResponse<String> specific = get("/advised/illegal");
        assertEquals(422, specific.statusCode());
        assertEquals(new JsonObject().put("handler", "illegal").put("path", "/advised/illegal"), json(specific));
        assertEquals(new JsonObject().put("handler", "any").put("error", "state"), json(get("/advised/state")));
        assertEquals(new JsonObject().put("handler", "early"), json(get("/other/missing")));
    }

    @Test
    void interceptorsRunInOrderAndCanRefuse() {
        // CALLS is shared across requests and tests, so it is cleared before each scenario.
        Interceptors.CALLS.clear();
        assertEquals(201, send("POST", "/users", "{\"name\":\"Ann\"}", "X-Trace", "1").statusCode());
        // Some callbacks may be recorded after the response reaches the client, so the test waits
        // for six calls before comparing. pre runs global first, while post and after run users
        // first.
        awaitCalls(6);
        assertEquals(List.of("global.pre", "users.pre audited=true", "users.post", "global.post", "users.after", "global.after"),
                Interceptors.CALLS);

        Interceptors.CALLS.clear();
        // X-Block makes the global pre callback refuse with 403, so the users interceptor never
        // runs and only global.after is recorded after it.
        HttpResponse<String> refused = get("/users/me", "X-Block", "yes", "X-Trace", "1");
        assertEquals(new JsonObject().put("error", "Forbidden").put("status", 403), json(refused));
        awaitCalls(2);
        assertEquals(List.of("global.pre", "global.after"), Interceptors.CALLS);
    }

    /**
     * Polls at most 50 times, 20 ms apart, which is about one second, and returns without failing,
     * leaving the following assertion to report a short list.
     */
    private static void awaitCalls(int count) {
        for (int i = 0; i < 50 && Interceptors.CALLS.size() < count; i++) {
            TestApp.sleep(20);
        }
    }

    @Test
    void corsAnswersAllowedOriginsAndPreflights() {
        // An allowed origin is echoed back in Access-Control-Allow-Origin.
        HttpResponse<String> simple = get("/users/me", "Origin", "http://app.example");
        assertEquals("http://app.example", simple.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());

        // A preflight OPTIONS request naming POST answers 204 with the allowed headers, a max age
        // of 600 seconds and a method list that includes POST.
        HttpResponse<String> preflight = send("OPTIONS", "/users", null, "Origin", "http://app.example",
                "Access-Control-Request-Method", "POST");
        assertEquals(204, preflight.statusCode());
        assertEquals("Content-Type, X-Trace", preflight.headers().firstValue("Access-Control-Allow-Headers").orElseThrow());
        assertEquals("600", preflight.headers().firstValue("Access-Control-Max-Age").orElseThrow());
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").orElseThrow().contains("POST"));

        // An origin that is not allowed gets no Access-Control-Allow-Origin header at all.
        assertFalse(get("/users/me", "Origin", "http://evil.example").headers().firstValue("Access-Control-Allow-Origin").isPresent());
    }

    @Test
    void staticFilesAndWelcomePageAreServed() {
        // "/" serves the welcome page. Bodies are trimmed so a trailing newline in the files does
        // not matter, and the CSS type is checked with startsWith because it may carry a charset.
        assertEquals("<h1>Welcome</h1>", get("/").body().trim());
        HttpResponse<String> css = get("/site.css");
        assertEquals("body {}", css.body().trim());
        assertTrue(css.headers().firstValue("Content-Type").orElseThrow().startsWith("text/css"));
    }

    @Test
    void metricsAnswerPrometheusText() {
        get("/users/me");
        // A request is made first so the request counter has a sample. The body is passed as the
        // failure message so a miss shows what the endpoint returned.
        HttpResponse<String> metrics = get("/metrics");
        assertEquals(200, metrics.statusCode());
        assertTrue(metrics.body().contains("vertx_http_server_requests_total"), metrics.body());
    }
}
