/*
 * Reads single entries out of a container archive without extracting the rest.
 */
package com.velvomex.library.util.compress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.IOUtils;

public class CompressUtils {

    /**
     * Extracts the top-level entry entryName of archive into destination and returns its file, or
     * null when the archive has no such entry. A file that is no archive throws ArchiveException.
     */
    public static File upackTarFile(File archive, File destination, String entryName) throws IOException, ArchiveException {
        try (InputStream fileIn = new BufferedInputStream(new FileInputStream(archive));
             ArchiveInputStream<?> in = new ArchiveStreamFactory().createArchiveInputStream(fileIn)) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    File file = new File(destination, entryName);
                    try (OutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(in, out);
                    }
                    return file;
                }
            }
        }
        return null;
    }
}
