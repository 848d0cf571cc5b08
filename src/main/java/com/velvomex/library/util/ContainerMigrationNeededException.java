package com.velvomex.library.util;

import java.io.File;

/**
 * An exception which used for notifying a container requested to be opened/created
 * or even need to be unpacked, but need to be migrated first.
 */
public class ContainerMigrationNeededException extends RuntimeException {
    private final File containerPath;
    private final int containerVersion;

    public ContainerMigrationNeededException(File containerPath, int containerVersion,
                                             String message) {
        super(message);

        this.containerPath = containerPath;
        this.containerVersion = containerVersion;
    }

    public ContainerMigrationNeededException(File containerPath, int containerVersion,
                                             String message, Throwable cause) {
        super(message, cause);

        this.containerPath = containerPath;
        this.containerVersion = containerVersion;
    }

    public File getPath() {
        return containerPath;
    }

    public int getContainerVersion() {
        return containerVersion;
    }
}
