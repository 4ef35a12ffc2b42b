/*
 * Checks FileNameSanitizer and FileStorageService without an application. Names keep only their
 * last path segment, reserved characters become underscores, a blank name becomes "file", and a
 * name ending in a parent-directory segment is refused. A new FileStorageService is expected to
 * refuse to save an empty file with status 400.
 */
package mnv.io.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import mnv.io.exception.BadRequestException;
import mnv.io.web.multipart.MultipartFile;

import org.junit.jupiter.api.Test;

class FileStorageRulesTest {

    @Test
    void fileNamesKeepTheLastSegmentAndLoseReservedCharacters() {
        assertEquals("c.txt", FileNameSanitizer.sanitizeOriginalName("a/b/c.txt"));
        // ':' and '*' are each replaced by one underscore, so "a:b*.txt" becomes "a_b_.txt".
        assertEquals("a_b_.txt", FileNameSanitizer.sanitizeOriginalName("a:b*.txt"));
        assertEquals("file", FileNameSanitizer.sanitizeOriginalName(" "));
        assertThrows(BadRequestException.class, () -> FileNameSanitizer.sanitizeOriginalName("x/.."));
    }

    @Test
    void storageSwitchedOffRefusesToSave() {
        BadRequestException refused = assertThrows(BadRequestException.class, () -> new FileStorageService().save(MultipartFile.empty()));
        assertEquals(400, refused.getStatus());
    }
}
