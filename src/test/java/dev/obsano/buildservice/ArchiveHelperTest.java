/*
 * Checks ArchiveHelper.unTarGz by building gzip-compressed tar archives in memory with the add
 * helper and unpacking them into a JUnit temporary folder. The first test expects nested entries
 * to be written to disk and an entry whose path climbs out of the target folder to be dropped. The
 * second expects a stream cut in half to fail with an UncheckedIOException.
 */
package dev.obsano.buildservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveHelperTest {
    @TempDir
    Path dir;

    @Test
    void unpacksNestedFilesAndSkipsEntriesOutsideTheFolder() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // The tar stream must be closed before the bytes are read below, because closing writes
        // the tar end blocks and the gzip trailer.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(archive))) {
            add(tar, "build/classes/A.class", "a");
            add(tar, "../escaped.txt", "x");
            add(tar, "build/b.txt", "b");
        }
        Path out = dir.resolve("out");

        ArchiveHelper.unTarGz(new ByteArrayInputStream(archive.toByteArray()), out);

        assertEquals("a", Files.readString(out.resolve("build/classes/A.class")));
        assertEquals("b", Files.readString(out.resolve("build/b.txt")));
        // out is dir/out, so ../escaped.txt would resolve to dir/escaped.txt; its absence shows
        // the entry was skipped.
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }

    @Test
    void truncatedArchiveFails() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(archive))) {
            add(tar, "build/A.class", "a".repeat(20000));
        }
        // Keeping only the first half of the compressed bytes ends the gzip stream in the middle
        // of the entry.
        byte[] truncated = Arrays.copyOf(archive.toByteArray(), archive.size() / 2);

        assertThrows(UncheckedIOException.class,
                () -> ArchiveHelper.unTarGz(new ByteArrayInputStream(truncated), dir.resolve("out")));
    }

    static void add(TarArchiveOutputStream tar, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name, true);
        // The tar header records the size, so it must be set before putArchiveEntry and must match
        // the number of bytes written.
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }
}
