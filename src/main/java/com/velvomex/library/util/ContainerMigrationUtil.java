/*
 * Offers a static migrate entry point taking a cache directory, a container file and a version
 * number.
 */
package com.velvomex.library.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveException;

public class ContainerMigrationUtil {

    public static File migrate(File cacheDir, File containerFile, int version)
            throws IOException, ArchiveException {

        // A random UUID names the scratch folder so separate migrations under the migration folder
        // of cacheDir do not collide.
        File cacheFolder = new File(cacheDir.getAbsolutePath() + "/migration/", UUID.randomUUID().toString());


        return null;
    }
}
