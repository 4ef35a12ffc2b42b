/*
 * Holds one label and is produced by the stamp factory method in StampConfiguration.
 */
package apps.di.ok;

public record Stamp(String label) {
}
