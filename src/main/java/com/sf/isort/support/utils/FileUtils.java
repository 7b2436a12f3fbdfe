/*
 * File helpers for deleting a directory tree and extracting a zip archive into a folder.
 */
package com.sf.isort.support.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Deletes the whole tree, including the root.
     */
    public static void deleteDir(String path) throws IOException {
        Path dir = Path.of(path);
        // A missing path counts as already deleted, so nothing is thrown.
        if (!Files.exists(dir))
            return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before parents, so "d/f" is deleted before "d" and each
            // directory is already empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    public static void unZip(File zipFile, String destPath) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // The entry name is resolved under destPath, so "lib/a.txt" lands at
                // destPath/lib/a.txt.
                Path target = Path.of(destPath, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives may hold file entries with no entry for their folder, so parents
                    // are created here.
                    Files.createDirectories(target.getParent());
                    // Reading from a ZipInputStream stops at the end of the current entry, so only
                    // this entry's bytes are copied.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
