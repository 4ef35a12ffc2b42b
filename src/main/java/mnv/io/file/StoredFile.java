/*
 * Result of a save, holding the sanitized original name, the stored name, the public URL, the
 * content type and the size in bytes.
 */
package mnv.io.file;

public record StoredFile(
        String originalName,
        String storedName,
        String url,
        String contentType,
        long size
) {
}
