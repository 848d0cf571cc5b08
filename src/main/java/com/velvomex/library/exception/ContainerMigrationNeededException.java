/*
 * Checked exception that carries the container file and its version along with the message, so a
 * caller that catches it can tell which container needs migrating and from which version.
 */
package com.velvomex.library.exception;

import java.io.File;

/**
 * A container can not be loaded because it needs to be migrated first
 */

public class ContainerMigrationNeededException extends Exception {

    private final File containerPath;
    private final int containerVersion;

    public ContainerMigrationNeededException(File containerPath, int containerVersion, String detailMessage) {
        super(detailMessage);
        this.containerPath = containerPath;
        this.containerVersion = containerVersion;
    }

    /**
     * Same as the three-argument form, but also keeps the underlying failure as the cause.
     */
    @SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
    public ContainerMigrationNeededException(File containerPath, int containerVersion, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.containerPath = containerPath;
        this.containerVersion = containerVersion;
    }

    /**
     * Returns the container file given at construction.
     */
    public File getPath() {
        return containerPath;
    }

    @SuppressWarnings("unused")
    public int getContainerVersion() {
        return containerVersion;
    }
}
