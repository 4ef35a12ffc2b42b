/*
 * Starts FilesApp once and posts hand-built multipart bodies to its upload and binding endpoints.
 * The upload test checks the JSON that describes the stored file, the copy under
 * target/test-uploads, serving it back by GET and HEAD with a cache header, and 404 for a missing
 * name, an encoded parent-directory name and an empty name. The binding tests check single, list,
 * map and optional file parts plus a plain field, and 400 for empty or missing parts.
 */
package mnv.io.file;

import static mnv.io.support.TestApp.get;
import static mnv.io.support.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.files.FilesApp;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import mnv.io.support.TestApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File uploads: multipart binding, FileStorageService.save and serving stored files back. */
class FileUploadTest {

    /**
     * The same boundary is written between the parts and declared in the Content-Type header. It
     * must not appear inside any part's content.
     */
    private static final String BOUNDARY = "mnvx-boundary";

    @BeforeAll
    static void start() {
        TestApp.start(FilesApp.class);
    }

    @AfterAll
    static void stop() {
        TestApp.stop();
    }

    /** parts come as field name, file name (null for a plain field), content triples. */
    private static HttpResponse<String> post(String path, String... parts) {
        // Each triple becomes one part: a boundary line, a Content-Disposition header with the
        // field name, and, for file parts only, a filename and a text/plain type, followed by a
        // blank line, the content and CRLF. The closing boundary with a trailing "--" ends the
        // body. For example, ("file", "notes.txt", "hello file") yields one file part.
        StringBuilder body = new StringBuilder();
        // parts.length must be a multiple of three; otherwise parts[i + 1] or parts[i + 2] runs
        // past the end of the array.
        for (int i = 0; i < parts.length; i += 3) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
            if (parts[i + 1] != null) {
                body.append("; filename=\"").append(parts[i + 1]).append("\"\r\nContent-Type: text/plain");
            }
            body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
        }
        body.append("--").append(BOUNDARY).append("--\r\n");
        return send("POST", path, body.toString(), "Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Test
    void uploadedFileIsStoredAndServedBack() throws Exception {
        JsonObject stored = new JsonObject(post("/app/upload", "file", "notes.txt", "hello file").body());
        assertEquals("notes.txt", stored.getString("originalName"));
        // "hello file" is 10 ASCII bytes, so the reported size is 10.
        assertEquals(10, stored.getLong("size"));
        String url = stored.getString("url");
        assertEquals("/app/files/" + stored.getString("storedName"), url);
        // The stored copy is read straight from disk, and the url must be /app/files/ followed by
        // the stored name.
        assertEquals("hello file", Files.readString(Path.of("target/test-uploads", stored.getString("storedName"))));

        HttpResponse<String> served = get(url);
        assertEquals("hello file", served.body());
        assertEquals("public, max-age=60", served.headers().firstValue("Cache-Control").orElseThrow());
        // A HEAD request for the same url answers 200 with an empty body.
        HttpResponse<String> head = send("HEAD", url, null);
        assertEquals(200, head.statusCode());
        assertEquals("", head.body());

        assertEquals(404, get("/app/files/missing.txt").statusCode());
        // A name with %2F-encoded parent-directory steps gets the same 404 as a missing file, so
        // it cannot reach pom.xml.
        assertEquals(404, get("/app/files/..%2F..%2Fpom.xml").statusCode());
        assertEquals(404, get("/app/files/").statusCode());
    }

    @Test
    void partsBindSingleListMapAndOptional() {
        // The two "pages" parts bind as a list of size 2, "all" lists the file field names cover
        // and pages once each, and "title" arrives as a plain form field without a filename.
        JsonObject bound = new JsonObject(post("/app/parts", "cover", "c.txt", "C", "pages", "p1.txt", "1",
                "pages", "p2.txt", "2", "title", null, "Book").body());
        assertEquals("c.txt", bound.getString("cover"));
        assertEquals(2, bound.getInteger("pages"));
        assertEquals(new JsonArray().add("cover").add("pages"), bound.getJsonArray("all"));
        // No notes part is sent, and the endpoint's notes flag is expected to be true in that
        // case.
        assertTrue(bound.getBoolean("notes"));
        assertEquals("Book", bound.getString("title"));
    }

    @Test
    void emptyOrMissingUploadsGive400() {
        // A file part with empty content counts as missing, giving the standard JSON error with
        // status 400.
        HttpResponse<String> empty = post("/app/upload", "file", "empty.txt", "");
        assertEquals(new JsonObject().put("error", "Missing multipart file: file").put("status", 400), new JsonObject(empty.body()));
        // Leaving out cover or leaving out pages each gives 400.
        assertEquals(400, post("/app/parts", "pages", "p.txt", "1", "title", null, "x").statusCode());
        assertEquals(400, post("/app/parts", "cover", "c.txt", "C", "title", null, "x").statusCode());
    }
}
