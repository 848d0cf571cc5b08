/*
 * File helpers for Stash: removing a folder or a single file, reading and writing UTF-8 text,
 * copying a file and naming a container after its archive. The work is handed on to commons-io,
 * which commons-compress brings.
 */
package com.velvomex.library.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * Removes a folder with all it holds, or a single file; a missing one is left as it is.
     */
    public static void removeDir(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * The name without its extension: My Box.stash gives My Box.
     */
    public static String getFileName(File file) {
        return FilenameUtils.getBaseName(file.getName());
    }

    public static String readFileToString(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void writeToFile(String text, File file) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    public static void copyFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
    }
}
