/*
 * Runs the main flow once and prints each step: create an encrypted container, write two files,
 * one in a subfolder, pack with a password, list the stored containers, unpack with the same
 * password and print each file's relative path and text. There are no assertions; the run fails
 * only on an exception.
 */
package com.velvomex.library;

import com.velvomex.library.data.StashContainer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The library as an app uses it, run under Robolectric as its Android host:
 * mvn test -Dtest=StashExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StashExample {

    @Test
    public void run() throws Exception {
        StashContainer container = new StashContainer.Builder()
                .setName("Holiday")
                .setDescription("Notes from the trip")
                .setEncryption(StashContainer.Encryption.YES)
                .build();
        // The container's folders on storage are created here, before any file is written into its
        // content folder.
        Stash.createContainer(container);
        System.out.println("Created " + container.getName() + " in " + container.getContentFolder());

        File content = container.getContentFolder();
        FileUtils.writeStringToFile(new File(content, "day1.txt"), "Arrived at the coast.", StandardCharsets.UTF_8);
        // writeStringToFile creates the missing photos folder.
        FileUtils.writeStringToFile(new File(content, "photos/list.txt"), "beach.jpg, harbour.jpg", StandardCharsets.UTF_8);

        // After packing, the open content folder is removed, as StashTest checks, so the archive
        // holds the only copy.
        File archive = Stash.pack(container, "s3cret");
        System.out.println("Packed into " + archive + " (" + archive.length() + " bytes)");

        // The packed container is listed here as closed, since it is no longer unpacked.
        for (StashContainer listed : Stash.loadContainers()) {
            System.out.println("Listed " + listed.getName() + ": " + listed.getDescription()
                    + (listed.isOpen() ? " (open)" : " (closed)"));
        }

        StashContainer opened = Stash.unpack(archive, "s3cret");
        System.out.println("Unpacked " + opened.getName() + " into " + opened.getContentFolder());
        // A null extension filter with recursion returns every file at any depth; folders
        // themselves are not returned.
        for (File file : FileUtils.listFiles(opened.getContentFolder(), null, true)) {
            // relativize against the content folder gives paths such as photos/list.txt.
            System.out.println("  " + opened.getContentFolder().toURI().relativize(file.toURI()) + ": "
                    + FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
    }
}
