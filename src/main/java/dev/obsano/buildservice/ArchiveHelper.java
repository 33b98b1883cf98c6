package dev.obsano.buildservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class ArchiveHelper {
    /**
     * copies a .tar.gz archive who is accessible via a InputStream to a Folder
     * @param inputStream Stream where the Archive can be read
     * @param outputPath Path to where the Archive should be unpacked. Directory will be created if not exist.
     */
    static void unTarGz(InputStream inputStream, Path outputPath) {
        try {
            Files.createDirectories(outputPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        Path targetDir = outputPath.toAbsolutePath().normalize();
        try (TarArchiveInputStream is = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream))) {
            TarArchiveEntry entry;
            while ((entry = is.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                Path curFile = targetDir.resolve(entry.getName()).normalize();
                // skip entries that would be written outside of the output directory
                if (!curFile.startsWith(targetDir)) {
                    continue;
                }
                Files.createDirectories(curFile.getParent());

                Files.copy(is, curFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
