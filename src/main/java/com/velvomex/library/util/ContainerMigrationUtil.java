/*
 * Offers a static migrate entry point taking a cache directory, a container file and a version
 * number.
 */
package com.velvomex.library.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvomex.library.data.StashContainer;
import com.velvomex.library.util.compress.TarUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveException;

public class ContainerMigrationUtil {

    /**
     * Rewrites the closed container in place with the given version in its .config and a
     * .md5Sums that matches the rewritten .config, and returns the container file.
     */
    public static File migrate(File cacheDir, File containerFile, int version)
            throws IOException, ArchiveException {

        // A random UUID names the scratch folder so separate migrations under the migration folder
        // of cacheDir do not collide.
        File cacheFolder = new File(cacheDir.getAbsolutePath() + "/migration/", UUID.randomUUID().toString());
        if (!cacheFolder.mkdirs()) {
            throw new IOException("Can`t create cache folder.");
        }
        TarUtils.extractFile(containerFile, cacheFolder, null);

        File configFile = new File(cacheFolder, StashContainer.FILE_CONFIG);
        ObjectMapper mapper = new ObjectMapper();
        StashContainer container = mapper.readValue(configFile, StashContainer.class);
        container.setVersion(version);
        mapper.writeValue(configFile, container);

        // The same length recipe that Stash.storeProperty writes and Stash.unpack checks.
        File iconFile = new File(cacheFolder, StashContainer.FILE_ICON);
        File contentFile = new File(cacheFolder, StashContainer.FILE_CONTENT);
        String prepareMd5 = String.valueOf(configFile.length()) + String.valueOf(iconFile.length()) + String.valueOf(contentFile.length());
        FileUtil.writeToFile(HashUtils.md5(prepareMd5), new File(cacheFolder, StashContainer.FILE_MD5_SUMS));

        TarUtils.tarFolderContent(cacheFolder, containerFile, null);
        FileUtil.removeDir(cacheFolder);
        return containerFile;
    }
}
