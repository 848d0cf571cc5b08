/*
 * Manages containers on external storage in two states. A closed container is a single tar archive
 * in STORAGE_FOLDER holding .config, an optional .icon, .md5Sums and content.data. An open
 * container is a uuid-named folder under STORAGE_INFO_FOLDER holding the same metadata, plus a
 * separate content folder with the extracted files. pack moves a container from open to closed and
 * unpack does the reverse, both staging work in TEMP_FOLDER. storeProperty writes the metadata and
 * checksum that both directions rely on, and getContainerInfoFolder keeps every uuid-derived path
 * directly inside STORAGE_INFO_FOLDER.
 */
package com.velvomex.library;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvomex.library.data.StashContainer;
import com.velvomex.library.exception.ContainerMigrationNeededException;
import com.velvomex.library.exception.CryptoIncorrectPasswordException;
import com.velvomex.library.util.ContainerCheckSumException;
import com.velvomex.library.util.FileUtil;
import com.velvomex.library.util.HashUtils;
import com.velvomex.library.util.compress.CompressUtils;
import com.velvomex.library.util.compress.TarUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;

import tgio.rncryptor.RNCryptorNative;

public class Stash {

    /**
     * Closed archives live here; loadContainers treats every regular file in it as a container.
     */
    public static final File STORAGE_FOLDER = new File(Environment.getExternalStorageDirectory() + "/Stash/");
    /**
     * Parent of one uuid-named folder per open container.
     */
    public static final File STORAGE_INFO_FOLDER = new File(Environment.getExternalStorageDirectory() + "/.Stash/");
    /**
     * Scratch space for loadContainer, unpack and the encrypted pack step; loadContainers skips it
     * because File.isHidden is true for dot-prefixed names on Unix-like systems.
     */
    public static final File TEMP_FOLDER = new File(STORAGE_INFO_FOLDER, ".temp");

    /**
     * Returns closed containers first, then open ones. Any file or folder that fails to parse is
     * printed and left out, so an empty list means either no containers or only unreadable ones.
     */
    @NonNull
    public static List<StashContainer> loadContainers() {
        List<StashContainer> containers = new ArrayList<>();
        File[] containerFiles = STORAGE_FOLDER.listFiles();
        if (containerFiles != null) {
            for (File file : containerFiles) {
                try {
                    if (file.isFile()) {
                        StashContainer container = loadContainer(file);
                        containers.add(container);
                    }
                } catch (ContainerMigrationNeededException | ArchiveException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
        File[] configFiles = STORAGE_INFO_FOLDER.listFiles();
        if (configFiles != null) {
            for (File file : configFiles) {
                try {
                    if (file.isDirectory() && !file.isHidden()) {
                        File configFile = new File(file, ".config");
                        ObjectMapper mapper = new ObjectMapper();
                        // A subfolder without a readable .config throws IOException here and is
                        // skipped.
                        StashContainer container = mapper.readValue(configFile, StashContainer.class);
                        container.setOpen(true);
                        containers.add(container);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return containers;
    }

    /**
     * storeProperty runs first so the info folder exists; it writes no .md5Sums yet because
     * content.data does not exist. A content folder that already exists is accepted.
     */
    public static void createContainer(@NonNull StashContainer container) throws IOException {
        storeProperty(container);
        File contentFolder = container.getContentFolder();
        if (!contentFolder.exists() && !contentFolder.mkdirs()) {
            throw new IOException("Can`t create content folder.");
        }
    }

    /**
     * The isOpen flag alone picks the branch. An open container is removed as its info folder plus
     * content folder, and a closed one only as its archive file, so the flag must match the
     * container's real state.
     */
    public static void deleteContainer(@NonNull StashContainer container) throws IOException {
        if (container.isOpen()) {
            File containerInfoFolder = getContainerInfoFolder(container.getUuid());
            FileUtil.removeDir(containerInfoFolder);
            FileUtil.removeDir(container.getContentFolder());
        } else if (!container.getContainerFile().delete()) {
            throw new IOException("Can`t delete container file.");
        }
    }

    /**
     * The rebuilt container keeps uuid, module, create date and open state from oldContainer,
     * takes the other fields and the password from newContainer, and gets the current time as edit
     * date.
     */
    public static StashContainer editContainer(@NonNull StashContainer oldContainer,
                                               @NonNull StashContainer newContainer) throws IOException {
        StashContainer container = new StashContainer.Builder()
                .setUuid(oldContainer.getUuid())
                .setName(newContainer.getName())
                .setDescription(newContainer.getDescription())
                .setVersion(newContainer.getVersion())
                .setModule(oldContainer.getModule())
                .setIcon(newContainer.getIcon())
                .setEncryption(newContainer.getEncryption())
                .setCreateDate(oldContainer.getCreateDate())
                .setEditDate(Calendar.getInstance().getTime())
                .setPassword(newContainer.getPassword())
                .build();
        container.setOpen(oldContainer.isOpen());
        // Metadata is rewritten in the same uuid folder; .md5Sums is refreshed only if
        // content.data exists there.
        storeProperty(container);
        File contentFolder = oldContainer.getContentFolder();
        File contentNewFolder = container.getContentFolder();
        // The old content folder is moved to the path the rebuilt container reports. If the old
        // folder is absent, nothing is moved and no error is raised.
        if (contentFolder.exists() && !contentFolder.renameTo(contentNewFolder)) {
            throw new IOException("Can`t rename container content folder.");
        }
        return container;
    }

    /**
     * Reads only metadata from a closed archive: .icon and .config are extracted into a
     * per-archive temp folder, while content.data stays packed.
     */
    public static StashContainer loadContainer(File containerFile) throws ContainerMigrationNeededException, IOException, ArchiveException {
        // Spaces become underscores in the temp folder name; for example, a name My Box gives
        // TEMP_FOLDER/My_Box.
        String containerName = FileUtil.getFileName(containerFile).replace(" ", "_");
        File containerTempFolder = new File(TEMP_FOLDER, containerName);
        // The stale folder is cleared first because mkdirs returns false when the folder already
        // exists.
        if (containerTempFolder.exists()) {
            FileUtil.removeDir(containerTempFolder);
        }
        if (!containerTempFolder.mkdirs()) {
            throw new IOException("Can`t create temp folder.");
        }

        File fileIcon = CompressUtils.upackTarFile(containerFile, containerTempFolder, ".icon");
        File fileConfig = CompressUtils.upackTarFile(containerFile, containerTempFolder, ".config");

        ObjectMapper mapper = new ObjectMapper();
        StashContainer container = mapper.readValue(fileConfig, StashContainer.class);
        // Only format version 4 is loaded. Any other value, older or newer, raises
        // ContainerMigrationNeededException with the file and its version.
        if (container.getVersion() != StashContainer.CURRENT_VERSION) {
            throw new ContainerMigrationNeededException(containerFile, container.getVersion(), "Needed Migration container to actual version");
        }
        // The icon is optional; without one, the container keeps whatever icon value was
        // deserialized from the config.
        if (fileIcon != null) {
            container.setIcon(fileIcon);
        }

        return container;
    }

    /**
     * Packs with a null password, which suits containers whose encryption is NO.
     */
    public static File pack(@NonNull StashContainer container) throws IOException, ArchiveException, CryptoIncorrectPasswordException {
        return pack(container, null);
    }

    /**
     * Order matters: content.data is produced first and the content folder removed. storeProperty
     * runs afterwards so the checksum covers the final content.data length. Only then is the whole
     * info folder tarred into the archive and deleted.
     */
    public static File pack(@NonNull StashContainer container,
                            @Nullable String password) throws IOException, ArchiveException, CryptoIncorrectPasswordException {
        File contentFolder = container.getContentFolder();
        File containerInfoFolder = getContainerInfoFolder(container.getUuid());
        File contentFile = new File(containerInfoFolder, "content.data");
        // A missing content folder is created so an empty container still packs into an empty
        // content tar.
        if (!contentFolder.exists() && !contentFolder.mkdirs()) {
            throw new IOException("Can`t create content folder.");
        }
        if (!containerInfoFolder.exists() && !containerInfoFolder.mkdirs()) {
            throw new IOException("Can`t create container info folder.");
        }
        if (!contentFile.exists() && !contentFile.createNewFile()) {
            throw new IOException("Can`t create content file.");
        }
        switch (container.getEncryption()) {
            case NO:
                TarUtils.tarFolderContent(contentFolder, contentFile, null);
                break;
            case YES:
                // With encryption, the folder is first tarred to a temp file in TEMP_FOLDER, then
                // encrypted into content.data with the password. The plain tar therefore never
                // enters the info folder that becomes the archive.
                if (!TEMP_FOLDER.exists() && !TEMP_FOLDER.mkdirs()) {
                    throw new IOException("Can`t create temp folder.");
                }
                File contentTarFile = File.createTempFile("content", "tar", TEMP_FOLDER);
                TarUtils.tarFolderContent(contentFolder, contentTarFile, null);
                RNCryptorNative.encryptFile(contentTarFile, contentFile, password);
                if (!contentTarFile.delete()) {
                    throw new IOException("Can`t delete content tar file.");
                }
                break;
        }
        // From here the content files exist only inside content.data.
        FileUtil.removeDir(contentFolder);

        storeProperty(container);
        File containerFile = container.getContainerFile();
        // An existing archive file is reused as the target instead of being recreated.
        if (!containerFile.exists() && !containerFile.createNewFile()) {
            throw new IOException("Can`t create container file.");
        }
        TarUtils.tarFolderContent(containerInfoFolder, containerFile, null);
        FileUtil.removeDir(containerInfoFolder);
        return containerFile;
    }

    /**
     * Unpacks with a null password, which suits containers whose encryption is NO.
     */
    public static StashContainer unpack(@NonNull File containerPath) throws IOException, ArchiveException, CryptoIncorrectPasswordException, ContainerCheckSumException {
        return unpack(containerPath, null);
    }

    /**
     * Reverses pack: extracts the archive into TEMP_FOLDER, renames that folder to the uuid read
     * from its .config, verifies the checksum and expands content.data into the content folder.
     * The archive is deleted only after all of that succeeds.
     */
    public static StashContainer unpack(@NonNull File containerFile,
                                        @Nullable String password) throws IOException, ArchiveException, CryptoIncorrectPasswordException, ContainerCheckSumException {
        // The staging folder is named after the archive file because the uuid is unknown until
        // .config has been read.
        File destinationPath = new File(TEMP_FOLDER, containerFile.getName());
        if (destinationPath.exists()) {
            FileUtil.removeDir(destinationPath);
        }
        if (!destinationPath.mkdirs()) {
            throw new IOException("Can`t create destination folder.");
        }

        TarUtils.extractFile(containerFile, destinationPath, null);

        File tempConfigFile = new File(destinationPath, ".config");
        ObjectMapper mapper = new ObjectMapper();
        StashContainer container = mapper.readValue(tempConfigFile, StashContainer.class);
        File containerInfoFolder = getContainerInfoFolder(container.getUuid());
        // Moving the staged folder gives the open-state layout that storeProperty, pack and
        // deleteContainer expect.
        if (!destinationPath.renameTo(containerInfoFolder)) {
            throw new IOException("Can`t rename destination folder.");
        }
        File contentFolder = container.getContentFolder();
        File contentFile = new File(containerInfoFolder, "content.data");
        File configFile = new File(containerInfoFolder, ".config");
        File iconFile = new File(containerInfoFolder, ".icon");
        File md5sumsFile = new File(containerInfoFolder, ".md5Sums");

        // The checksum is an MD5 of the three file lengths written in decimal and joined. For
        // example, config 120 bytes, no icon (File.length gives 0) and content 4096 bytes hash the
        // string 12004096.
        String prepareMd5 = String.valueOf(configFile.length()) + String.valueOf(iconFile.length()) + String.valueOf(contentFile.length());
        String md5 = HashUtils.md5(prepareMd5);
        // trim drops surrounding whitespace, such as a trailing newline, before the comparison.
        String containerMd5 = FileUtil.readFileToString(md5sumsFile).trim();
        if (!md5.equals(containerMd5)) {
            FileUtil.removeDir(containerInfoFolder);
            throw new ContainerCheckSumException("Check md5 sum failed.");
        }

        if (iconFile.exists()) {
            container.setIcon(iconFile);
        }

        // mkdir returns false when the content folder already exists, so unpacking stops here with
        // IOException in that case. On any failure from here on the archive stays and the info
        // folder goes, so the container is closed again and unpack can be retried.
        if (!contentFolder.mkdir()) {
            FileUtil.removeDir(containerInfoFolder);
            throw new IOException("Can`t create content folder.");
        }
        try {
            switch (container.getEncryption()) {
                case NO:
                    TarUtils.extractFile(contentFile, contentFolder, null);
                    break;
                case YES:
                    // Decryption always uses the fixed name content.tar in TEMP_FOLDER, and that
                    // file is deleted once its entries are extracted.
                    File contentTarFile = new File(TEMP_FOLDER, "content.tar");
                    if (!contentTarFile.exists() && !contentTarFile.createNewFile()) {
                        throw new IOException("Can`t create content file.");
                    }
                    RNCryptorNative.decryptFile(contentFile, contentTarFile, password);
                    TarUtils.extractFile(contentTarFile, contentFolder, null);
                    if (!contentTarFile.delete()) {
                        throw new IOException("Can`t delete content tar file.");
                    }
                    break;
            }
        } catch (IOException e) {
            FileUtil.removeDir(containerInfoFolder);
            FileUtil.removeDir(contentFolder);
            throw e;
        }
        // Removing content.data and the archive completes the switch to the open state, which
        // setOpen(true) then reports to the caller.
        FileUtil.removeDir(contentFile);
        if (!containerFile.delete()) {
            throw new IOException("Can`t delete container file.");
        }
        container.setOpen(true);
        return container;
    }

    /**
     * Rejects any uuid whose canonical path is not directly inside STORAGE_INFO_FOLDER: for
     * example, ../x or a/b yields a different parent and throws IOException.
     */
    private static File getContainerInfoFolder(String uuid) throws IOException {
        File folder = new File(STORAGE_INFO_FOLDER, uuid);
        File base = STORAGE_INFO_FOLDER.getCanonicalFile();
        if (!base.equals(folder.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid container uuid.");
        }
        return folder;
    }

    /**
     * Writes .config always, .icon when the container's icon is some other existing file, and
     * .md5Sums only when content.data exists.
     */
    public static void storeProperty(StashContainer container) throws IOException {
        File containerInfoFolder = getContainerInfoFolder(container.getUuid());
        File contentFile = new File(containerInfoFolder, "content.data");
        File configFile = new File(containerInfoFolder, ".config");
        File iconFile = new File(containerInfoFolder, ".icon");
        File md5sumsFile = new File(containerInfoFolder, ".md5Sums");

        if (!containerInfoFolder.exists() && !containerInfoFolder.mkdirs()) {
            throw new IOException("Can`t create info folder.");
        }
        if (!configFile.exists() && !configFile.createNewFile()) {
            throw new IOException("Can`t create config file.");
        }
        ObjectMapper mapper = new ObjectMapper();
        // The config is serialized from the container object itself, so whatever Jackson writes
        // for StashContainer is exactly what loadContainer and unpack read back.
        mapper.writeValue(configFile, container);

        if (container.getIcon() != null) {
            File containerIcon = container.getIcon();
            // Skipping when the icon already is this folder's .icon avoids deleting the source
            // before copying it.
            if (containerIcon.exists() && !containerIcon.equals(iconFile)) {
                if (iconFile.exists()) {
                    if (!iconFile.delete()) {
                        throw new IOException("Can`t delete icon file.");
                    }
                }
                FileUtil.copyFile(container.getIcon(), iconFile);
            }
        }

        // The checksum is computed last so the config and icon lengths are final; an old file is
        // deleted first because createNewFile returns false if it exists.
        if (contentFile.exists()) {
            if (md5sumsFile.exists()) {
                if (!md5sumsFile.delete()) {
                    throw new IOException("Can`t delete md5 sum file.");
                }
            }
            if (!md5sumsFile.createNewFile()) {
                throw new IOException("Can`t create md5 sum file.");
            }
            // Uses the same length recipe that unpack verifies, so the two must change together.
            String prepareMd5 = String.valueOf(configFile.length()) + String.valueOf(iconFile.length()) + String.valueOf(contentFile.length());
            String md5 = HashUtils.md5(prepareMd5);
            FileUtil.writeToFile(md5, md5sumsFile);
        }
    }

}
