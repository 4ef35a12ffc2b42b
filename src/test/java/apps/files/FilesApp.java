/*
 * Multipart test application. One endpoint stores a single file through the injected
 * FileStorageService and returns the StoredFile it gives back. Another binds several parts at once
 * and reports what each binding received.
 */
package apps.files;

import java.util.List;
import java.util.Map;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.file.FileStorageService;
import mnv.io.file.StoredFile;
import mnv.io.web.annotation.PostMapping;
import mnv.io.web.annotation.RequestParam;
import mnv.io.web.annotation.RequestPart;
import mnv.io.web.annotation.RestController;
import mnv.io.web.multipart.MultipartFile;

@RestController
public class FilesApp {

    private final FileStorageService storage;

    /**
     * Storage arrives by constructor injection from the container.
     */
    public FilesApp(FileStorageService storage) {
        this.storage = storage;
    }

    public static void main(String[] args) {
        MnVXApplication.run(FilesApp.class, args);
    }

    @PostMapping("/upload")
    public StoredFile upload(@RequestParam("file") MultipartFile file) {
        return storage.save(file);
    }

    @PostMapping("/parts")
    public Map<String, Object> parts(
            @RequestPart("cover") MultipartFile cover,
            @RequestParam("pages") List<MultipartFile> pages,
            Map<String, MultipartFile> all,
            @RequestPart(value = "notes", required = false) MultipartFile notes,
            @RequestParam("title") String title) {
        // Reports the cover file name, the page count, the names in the map of all files, whether
        // notes is empty, and the title. notes is dereferenced without a null check, so a request
        // without that part only answers if the binder supplies a non-null file. Map.of throws on
        // any null value.
        return Map.of("cover", cover.getOriginalFilename(), "pages", pages.size(),
                "all", List.copyOf(all.keySet()), "notes", notes.isEmpty(), "title", title);
    }
}
