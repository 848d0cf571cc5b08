/*
 * Robolectric tests of Stash against real storage folders: the builder's defaults, creating,
 * packing and unpacking with and without a password, the checksum check, reading metadata from an
 * archive, migration of an older version, listing, editing, deleting and storeProperty. The static
 * helpers are shared with RxStashTest. Both storage folders are deleted before each test so no
 * test sees another's containers.
 */
package com.velvomex.library;

import com.velvomex.library.data.StashContainer;
import com.velvomex.library.exception.ContainerMigrationNeededException;
import com.velvomex.library.util.ContainerCheckSumException;
import com.velvomex.library.util.compress.TarUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StashTest {

    @Before
    public void emptyStorage() throws IOException {
        // deleteDirectory does nothing when the folder is absent, so the first run needs no setup.
        FileUtils.deleteDirectory(Stash.STORAGE_FOLDER);
        FileUtils.deleteDirectory(Stash.STORAGE_INFO_FOLDER);
    }

    /**
     * Writes one top-level file and one in a subfolder, so round trips also check nested paths.
     */
    static StashContainer create(String name, StashContainer.Encryption encryption) throws IOException {
        StashContainer container = new StashContainer.Builder().setName(name).setEncryption(encryption).build();
        Stash.createContainer(container);
        write(new File(container.getContentFolder(), "a.txt"), "alpha");
        write(new File(container.getContentFolder(), "sub/b.txt"), "beta");
        return container;
    }

    static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Stash keeps a container's metadata in a folder named by its uuid; tests check whether that
     * folder exists to see if anything was left behind.
     */
    static File infoFolder(StashContainer container) {
        return new File(Stash.STORAGE_INFO_FOLDER, container.getUuid());
    }

    @Test
    public void builderMakesANewContainer() {
        StashContainer first = new StashContainer.Builder().setName("n").build();
        StashContainer second = new StashContainer.Builder().setName("n").build();
        assertNotNull(first.getUuid());
        // Two builds with the same name must still get different uuids.
        assertFalse(first.getUuid().equals(second.getUuid()));
        assertNotNull(first.getCreateDate());
        assertNotNull(first.getEditDate());
        assertEquals(StashContainer.CURRENT_VERSION, first.getVersion());
        assertEquals(StashContainer.Encryption.NO, first.getEncryption());
        assertFalse(first.isOpen());
    }

    @Test
    public void createContainerOnAFreshStorage() throws Exception {
        StashContainer container = new StashContainer.Builder().setName("n").build();
        Stash.createContainer(container);
        // A fresh container gets a .config file but no .md5Sums, since there is no content.data
        // yet; list() would return null and fail if the content folder were missing.
        assertTrue(new File(infoFolder(container), ".config").isFile());
        assertFalse(new File(infoFolder(container), ".md5Sums").exists());
        assertEquals(0, container.getContentFolder().list().length);
    }

    @Test
    public void packAndUnpackGiveTheFilesBack() throws Exception {
        StashContainer container = create("My Box", StashContainer.Encryption.NO);
        File archive = Stash.pack(container);
        // The archive is named after the container with ".stash" added, spaces kept, inside
        // STORAGE_FOLDER.
        assertEquals(new File(Stash.STORAGE_FOLDER, "My Box.stash"), archive);
        assertTrue(archive.isFile());
        // Packing removes both open folders, leaving only the archive.
        assertFalse(infoFolder(container).exists());
        assertFalse(container.getContentFolder().exists());

        StashContainer opened = Stash.unpack(archive);
        assertTrue(opened.isOpen());
        assertEquals(container.getUuid(), opened.getUuid());
        // Unpacking consumes the archive and leaves no content.data behind in the info folder.
        assertFalse(archive.exists());
        assertFalse(new File(infoFolder(opened), "content.data").exists());
        assertEquals("alpha", read(new File(opened.getContentFolder(), "a.txt")));
        assertEquals("beta", read(new File(opened.getContentFolder(), "sub/b.txt")));
    }

    @Test
    public void encryptedPackAndUnpackOnAFreshStorage() throws Exception {
        StashContainer container = create("secret", StashContainer.Encryption.YES);
        File archive = Stash.pack(container, "pw");
        StashContainer opened = Stash.unpack(archive, "pw");
        assertEquals(StashContainer.Encryption.YES, opened.getEncryption());
        assertEquals("beta", read(new File(opened.getContentFolder(), "sub/b.txt")));
    }

    @Test
    public void unpackWithAWrongPasswordFailsAndCanBeRetried() throws Exception {
        StashContainer container = create("secret", StashContainer.Encryption.YES);
        File archive = Stash.pack(container, "pw");
        try {
            Stash.unpack(archive, "other");
            fail();
        } catch (IOException expected) {
        }
        // A failed unpack must leave the archive in place and no half-extracted folders, so the
        // retry with the right password can still succeed.
        assertTrue(archive.exists());
        assertFalse(infoFolder(container).exists());
        assertFalse(container.getContentFolder().exists());
        assertEquals("beta", read(new File(Stash.unpack(archive, "pw").getContentFolder(), "sub/b.txt")));
    }

    @Test
    public void unpackRefusesAChangedContent() throws Exception {
        StashContainer container = create("box", StashContainer.Encryption.NO);
        File archive = Stash.pack(container);
        // Rebuild the archive with a longer content.data and the old checksum.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tampered");
        TarUtils.extractFile(archive, folder, null);
        // The trailing true appends, so content.data grows by one byte while .md5Sums keeps its
        // old value.
        FileUtils.writeStringToFile(new File(folder, "content.data"), "x", StandardCharsets.UTF_8, true);
        TarUtils.tarFolderContent(folder, archive, null);
        try {
            Stash.unpack(archive);
            fail();
        } catch (ContainerCheckSumException expected) {
        }
        // The refused archive is still listed as a container.
        assertEquals(1, Stash.loadContainers().size());
    }

    @Test
    public void loadContainerReadsTheMetadata() throws Exception {
        // The icon file lives at the root of the info folder; the later read shows its bytes went
        // into the archive and came back out.
        File icon = new File(Stash.STORAGE_INFO_FOLDER, "icon.png");
        write(icon, "icon");
        StashContainer container = new StashContainer.Builder().setName("box").setDescription("d").setIcon(icon).build();
        Stash.createContainer(container);
        StashContainer loaded = Stash.loadContainer(Stash.pack(container));
        assertEquals("box", loaded.getName());
        assertEquals("d", loaded.getDescription());
        assertEquals(container.getUuid(), loaded.getUuid());
        assertFalse(loaded.isOpen());
        assertEquals("icon", read(loaded.getIcon()));
    }

    @Test
    public void versionOtherThanFourNeedsMigration() throws Exception {
        StashContainer container = new StashContainer.Builder().setName("old").setVersion(3).build();
        Stash.createContainer(container);
        write(new File(container.getContentFolder(), "a.txt"), "alpha");
        File archive = Stash.pack(container);
        try {
            Stash.loadContainer(archive);
            fail();
        } catch (ContainerMigrationNeededException e) {
            // The exception carries the archive path and the version found, which is what a caller
            // needs to run the migration.
            assertEquals(archive, e.getPath());
            assertEquals(3, e.getContainerVersion());
        }

        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // migrate uses the cache folder as working space and emits the same archive path;
        // afterwards the archive loads at the current version, and the migration working folder is
        // left empty.
        assertEquals(archive, RxStash.migrate(cacheDir, archive, StashContainer.CURRENT_VERSION).toBlocking().single());
        assertEquals(StashContainer.CURRENT_VERSION, Stash.loadContainer(archive).getVersion());
        assertEquals("alpha", read(new File(Stash.unpack(archive).getContentFolder(), "a.txt")));
        assertEquals(0, new File(cacheDir, "migration").list().length);
    }

    @Test
    public void loadContainersListsClosedThenOpenAndSkipsStrayFiles() throws Exception {
        Stash.pack(create("closed", StashContainer.Encryption.NO));
        create("open", StashContainer.Encryption.NO);
        // A file that is not an archive sits among the archives and must be skipped, not cause an
        // error.
        write(new File(Stash.STORAGE_FOLDER, "notes.txt"), "no archive");
        List<StashContainer> containers = Stash.loadContainers();
        assertEquals(2, containers.size());
        // Closed containers are listed before open ones.
        assertEquals("closed", containers.get(0).getName());
        assertFalse(containers.get(0).isOpen());
        assertEquals("open", containers.get(1).getName());
        assertTrue(containers.get(1).isOpen());
    }

    @Test
    public void editKeepsIdentityAndMovesTheContent() throws Exception {
        StashContainer old = new StashContainer.Builder().setName("old").setModule("m").build();
        Stash.createContainer(old);
        write(new File(old.getContentFolder(), "a.txt"), "alpha");
        // The open flag is set by hand so the edit must carry it over.
        old.setOpen(true);
        File icon = new File(Stash.STORAGE_INFO_FOLDER, "icon.png");
        write(icon, "icon");
        StashContainer changes = new StashContainer.Builder().setName("new").setIcon(icon).build();

        // The changes set only a name and an icon; uuid, module, create date and open flag must
        // come from the old container, and the content must move because the name changed.
        StashContainer edited = Stash.editContainer(old, changes);
        assertEquals(old.getUuid(), edited.getUuid());
        assertEquals("m", edited.getModule());
        assertEquals(old.getCreateDate(), edited.getCreateDate());
        assertTrue(edited.isOpen());
        assertFalse(old.getContentFolder().exists());
        assertEquals("alpha", read(new File(edited.getContentFolder(), "a.txt")));
        // The edited container's icon is copied into its info folder as ".icon".
        assertEquals("icon", read(new File(infoFolder(edited), ".icon")));
    }

    @Test
    public void deleteRemovesAnOpenOrAClosedContainer() throws Exception {
        StashContainer open = create("open", StashContainer.Encryption.NO);
        // Marking it open makes the delete remove the open folders.
        open.setOpen(true);
        Stash.deleteContainer(open);
        assertFalse(infoFolder(open).exists());
        assertFalse(open.getContentFolder().exists());

        StashContainer closed = create("closed", StashContainer.Encryption.NO);
        File archive = Stash.pack(closed);
        // For a packed container, the delete must remove the archive.
        Stash.deleteContainer(closed);
        assertFalse(archive.exists());
    }

    @Test
    public void storePropertyWritesTheChecksumOnlyWithContent() throws Exception {
        File icon = new File(Stash.STORAGE_INFO_FOLDER, "icon.png");
        write(icon, "icon");
        StashContainer container = new StashContainer.Builder().setName("box").setIcon(icon).build();
        // storeProperty works for a container that was never created: it writes .config with the
        // uuid and copies the icon.
        Stash.storeProperty(container);
        File info = infoFolder(container);
        assertTrue(read(new File(info, ".config")).contains(container.getUuid()));
        assertEquals("icon", read(new File(info, ".icon")));
        assertFalse(new File(info, ".md5Sums").exists());

        write(new File(info, "content.data"), "data");
        Stash.storeProperty(container);
        // Once content.data exists, .md5Sums is written; 32 characters is the length of a hex MD5
        // digest, since 128 bits make 32 hex digits.
        assertEquals(32, read(new File(info, ".md5Sums")).length());
    }

    @Test
    public void storePropertyRefusesAUuidOutsideTheInfoFolder() {
        // A uuid of "../x" would resolve the info folder to a sibling of STORAGE_INFO_FOLDER; the
        // call must throw and nothing may be written there.
        StashContainer container = new StashContainer.Builder().setName("box").setUuid("../x").build();
        try {
            Stash.storeProperty(container);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(Stash.STORAGE_INFO_FOLDER.getParentFile(), "x").exists());
    }
}
