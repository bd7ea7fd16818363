/*
 * Part of the race server stand-in (stubs/server): the race content under /JSON/<race>/ and
 * /BIN/<race>/, read from stubs/server/data/<race>/ and encoded as the app's parsers expect.
 */
package raceserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class RaceContent {

    /** The body for a content path, or null when the race has no such content. */
    byte[] answer(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return null;
        }
        Path race = RaceServer.DATA.resolve(parts[2]);
        if (path.startsWith("/JSON/")) {
            Path file = race.resolve(parts[3] + ".json");
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        }
        return null;
    }
}
