/*
 * Keeps only the last path component of an uploaded name and rejects blank, . or .. results with
 * BadRequestException. Null or blank input becomes file, and each of \ / : * ? " < > | becomes an
 * underscore.
 */
package mnv.io.file;

import java.nio.file.Paths;

import mnv.io.exception.BadRequestException;

final class FileNameSanitizer {

    private FileNameSanitizer() {
    }

    static String sanitizeOriginalName(final String originalName) {
        if (originalName == null || originalName.isBlank()) {
            return "file";
        }
        final String base = Paths.get(originalName).getFileName().toString().trim();
        if (base.isBlank() || ".".equals(base) || "..".equals(base)) {
            throw new BadRequestException("Invalid file name");
        }
        return base.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
