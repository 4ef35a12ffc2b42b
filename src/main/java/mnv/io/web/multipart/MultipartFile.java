package mnv.io.web.multipart;

import io.vertx.ext.web.FileUpload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mnv.io.exception.BadRequestException;

/**
 * Uploaded file part from a {@code multipart/*} request (similar to Spring
 * {@code MultipartFile}).
 *
 * <p>
 * File bytes are read on demand from the uploaded temp file.
 *
 * <pre>
 * &#64;PostMapping("/upload")
 * public HttpResponse&lt;JsonObject&gt; upload(
 *         &#64;RequestParam("file") MultipartFile file) {
 *     return ok(new JsonObject()
 *             .put("name", file.getOriginalFilename())
 *             .put("size", file.getSize()));
 * }
 * </pre>
 * 
 */
public final class MultipartFile {

    private final String name;
    private final String originalFilename;
    private final String contentType;
    private final long size;
    private final String uploadedPath;

    /**
     * Private; instances come only from from(upload) or empty().
     */
    private MultipartFile(String name, String originalFilename, String contentType, long size, String uploadedPath) {
        this.name = name;
        this.originalFilename = originalFilename;
        this.contentType = contentType;
        this.size = size;
        this.uploadedPath = uploadedPath;
    }

    public static MultipartFile from(FileUpload upload) {
        // A null upload yields the empty placeholder rather than null, so callers can always call
        // isEmpty().
        if (upload == null) {
            return empty();
        }
        return new MultipartFile(
                upload.name(),
                upload.fileName(),
                upload.contentType(),
                upload.size(),
                upload.uploadedFileName());
    }

    public static MultipartFile empty() {
        // The null path makes isEmpty() true for this placeholder, independently of the zero size.
        return new MultipartFile("", "", "", 0L, null);
    }

    /** Form field name. */
    public String getName() {
        return name;
    }

    /** Original file name from the client. */
    public String getOriginalFilename() {
        return originalFilename;
    }

    /** MIME type from the client (may be empty). */
    public String getContentType() {
        return contentType;
    }

    /** File size in bytes. */
    public long getSize() {
        return size;
    }

    /** {@code true} when the file is missing or zero bytes. */
    public boolean isEmpty() {
        // A zero-byte upload counts as empty, so a required part sent with no content is rejected
        // the same way as a missing one.
        return size <= 0 || uploadedPath == null || uploadedPath.isBlank();
    }

    /**
     * Raw file bytes.
     *
     * @return read from the uploaded temp file
     */
    public byte[] getBytes() {
        // Returns an empty array without touching the file system when there is no usable temp
        // file.
        if (isEmpty()) {
            return new byte[0];
        }
        try {
            // Loads the whole temp file into memory on every call; nothing is cached between
            // calls.
            return Files.readAllBytes(Path.of(uploadedPath));
        } catch (IOException e) {
            throw new BadRequestException("Failed to read uploaded file: " + originalFilename, e);
        }
    }

    /**
     * Temp file path on the server, when persisting is required.
     *
     * @return path of the uploaded temp file
     */
    public Path path() {
        // Throws rather than hand out a path for a part that has no temp file.
        if (isEmpty()) {
            throw new BadRequestException("No uploaded file for part: " + name);
        }
        return Path.of(uploadedPath);
    }
}
