/*
 * Backs up the install folder and copies a new version's files over it, reporting each copied file
 * to a ProgressListener; rollback copies the backup back. update runs its steps in a fixed order:
 * clear the old backup, back up, copy, then report completion with opType 99. Both directions
 * share one copy routine that walks regular files only, so empty directories are not carried over.
 */
package com.sf.isort.upgrade.update;

import com.sf.isort.support.utils.FileUtils;
import com.sf.isort.upgrade.common.Constant;
import com.sf.isort.upgrade.listener.ProgressListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Upgrades the install folder, which is the working directory. */
public class Updater {

    private static final Path INSTALL_DIR = Path.of(".");

    private final ProgressListener listener;

    public Updater(ProgressListener listener) {
        this.listener = listener;
    }

    public void update(String path) throws IOException {
        // Clearing first keeps files from an earlier backup out of a later rollback.
        FileUtils.deleteDir(Constant.BACKUP_DIR_PATH);
        copy(INSTALL_DIR, Path.of(Constant.BACKUP_DIR_PATH), 4);
        // Files present only in the install folder are left in place; existing ones are
        // overwritten.
        copy(Path.of(path), INSTALL_DIR, 1);
        listener.onProgress(99, path, 1, 1);
    }

    /**
     * Files added by the upgrade that are not in the backup stay after rollback.
     */
    public void rollback() throws IOException {
        copy(Path.of(Constant.BACKUP_DIR_PATH), INSTALL_DIR, 1);
    }

    /**
     * Reports progress after each file as i+1 of the file count; three files give 1/3, 2/3, 3/3,
     * and an empty source gives no call.
     */
    private void copy(Path from, Path to, int opType) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            // The list is sorted, so the copy order is fixed, and collected before any copying
            // starts.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (int i = 0; i < files.size(); i++) {
            // With from "." the file "./a.txt" relativizes to "a.txt", so the target becomes
            // "../backup/a.txt".
            Path target = to.resolve(from.relativize(files.get(i)));
            Files.createDirectories(target.getParent());
            // If the target is a non-empty directory this throws, and files copied before it stay
            // overwritten.
            Files.copy(files.get(i), target, StandardCopyOption.REPLACE_EXISTING);
            listener.onProgress(opType, target.toString(), i + 1, files.size());
        }
    }
}
