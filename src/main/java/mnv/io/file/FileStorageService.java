/*
 * Stores an uploaded multipart file in the storage root and describes it as a StoredFile. Saving
 * is refused when storage is disabled or the upload is empty. The stored name prefixes the
 * sanitized original name with a random UUID, so uploads that share a name get distinct stored
 * names. Write failures surface as BadRequestException.
 */
package mnv.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import mnv.io.annotation.Service;
import mnv.io.exception.BadRequestException;
import mnv.io.web.multipart.MultipartFile;

@Service
public class FileStorageService {

    public boolean enabled() {
        return FileStorageSettings.enabled();
    }

    public StoredFile save(final MultipartFile file) {
        if (!enabled()) {
            throw new BadRequestException("File storage is disabled (set file.enabled=true)");
        }
        if (file.isEmpty()) {
            throw new BadRequestException("file is empty");
        }
        final String originalName = FileNameSanitizer.sanitizeOriginalName(
                file.getOriginalFilename());
        // For example, photo.png is stored as a UUID followed by _photo.png, and the same stored
        // name forms the public URL.
        final String storedName = UUID.randomUUID() + "_" + originalName;
        final Path target = FileStorageSettings.storageRoot().resolve(storedName).normalize();
        try {
            Files.write(target, file.getBytes());
        } catch (final IOException e) {
            throw new BadRequestException("Failed to store file: " + e.getMessage());
        }
        return new StoredFile(
                originalName,
                storedName,
                FileStorageSettings.publicUrl(storedName),
                file.getContentType(),
                file.getSize()
        );
    }
}
