/*
 * Writes a folder's content into a tar file, with entry names relative to the folder and nested
 * folders kept, and extracts such a tar file into a folder.
 */
package com.velvomex.library.util.compress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * The two public methods are counterparts: tarFolderContent writes entries with names relative to
 * the folder and joined by "/", and extractFile resolves those same names under a destination
 * folder, so a folder tarred and then extracted elsewhere keeps its layout.
 */
public class TarUtils {

    /**
     * Replaces tarFile with a tar of everything in folder that the filter accepts (null: all).
     */
    public static void tarFolderContent(File folder, File tarFile, FileFilter filter) throws IOException {
        // FileOutputStream truncates an existing tarFile, so the archive is replaced, not appended
        // to; closing the tar stream writes the end-of-archive records and flushes the buffer.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new BufferedOutputStream(new FileOutputStream(tarFile)))) {
            // POSIX mode stores names longer than the 100-character tar header field in PAX
            // headers; the library default would throw on such names.
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // Sizes and other numbers too big for the classic octal header fields also go into PAX
            // headers instead of failing.
            out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // An empty prefix makes top-level entries bare names such as "a.txt"; the folder
            // itself gets no entry.
            addChildren(out, folder, "", filter);
        }
    }

    /**
     * The prefix grows by one folder name and "/" per level, and the filter is applied at every
     * level, so a rejected folder drops its whole subtree.
     */
    private static void addChildren(TarArchiveOutputStream out, File folder, String prefix, FileFilter filter) throws IOException {
        File[] files = folder.listFiles(filter);
        // listFiles returns null when the path is not a folder or cannot be read; this turns that
        // into an IOException instead of a NullPointerException.
        if (files == null) {
            throw new IOException("Can`t list folder " + folder);
        }
        for (File file : files) {
            String name = prefix + file.getName();
            // The entry takes its size, modification time and folder flag from the file, and
            // commons-compress appends "/" to a folder's name.
            out.putArchiveEntry(new TarArchiveEntry(file, name));
            // Only regular files carry data, and the bytes copied must match the size the entry
            // took from the file, or closing the entry throws.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
            }
            // Only one entry can be open at a time, so it is closed before recursing; each folder
            // entry thus comes before its children, e.g. "sub/" and then "sub/b.txt".
            out.closeArchiveEntry();
            if (file.isDirectory()) {
                addChildren(out, file, name + "/", filter);
            }
        }
    }

    /**
     * Recreates the entries of tarFile that the filter accepts (null: all) inside destination.
     */
    public static void extractFile(File tarFile, File destination, FileFilter filter) throws IOException {
        try (TarArchiveInputStream in = new TarArchiveInputStream(
                new BufferedInputStream(new FileInputStream(tarFile)))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry name such as "sub/b.txt" maps to destination/sub/b.txt.
                File file = new File(destination, entry.getName());
                // The filter sees the target file, not the entry; a skipped entry's data is passed
                // over by the next getNextEntry call.
                if (filter != null && !filter.accept(file)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // A folder that already exists is fine; a false from mkdirs counts as failure
                    // only when the folder is still absent.
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Can`t create folder " + file);
                    }
                    continue;
                }
                File parent = file.getParentFile();
                // A file entry can arrive without its folder entry, for example when the filter
                // skipped the folder, so its parent is created here.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can`t create folder " + parent);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // The tar stream reports end of data at the entry's boundary, so only this
                    // entry's bytes are copied; an existing file is overwritten.
                    IOUtils.copy(in, out);
                }
            }
        }
    }
}
