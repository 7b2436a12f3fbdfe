/*
 * Backup folder, relative to the working directory, so it sits beside the install folder.
 */
package com.sf.isort.upgrade.common;

public class Constant {

    public static final String BACKUP_DIR_PATH = "../backup";
}
