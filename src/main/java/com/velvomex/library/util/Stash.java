/*
 * Packs a container's source folder into one tar file and unpacks it again, and lists or loads
 * container metadata from disk. The source folder holds .config, .description, .icon, an md5 sums
 * file and a content file or folder. pack writes the metadata files, turns the content folder into
 * the content file by tar, zip or AES over tar, records a checksum, then tars the whole source
 * folder into the container file and deletes the folder. unpack runs the same steps in reverse and
 * must pass the checksum before anything is rewritten. The checksum in both is built from the part
 * sizes plus SALT, so the two formulas must stay identical.
 */
package com.velvomex.library.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvomex.library.data.StashContainer;
import com.velvomex.library.util.compress.CompressUtils;
import com.velvomex.library.util.compress.CryptoException;
import com.velvomex.library.util.compress.CryptoIncorrectPasswordException;
import com.velvomex.library.util.compress.CryptoUtils;
import com.velvomex.library.util.compress.TarUtils;
import com.velvomex.library.util.compress.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveException;

public class Stash {
    /**
     * Appended to the joined part sizes before hashing, in both pack and unpack, so a checksum
     * written by one only matches the other while this value is unchanged.
     */
    public static final String SALT = "ES4==y9VudyFTW1^xAP4X8zBme_Iiqejd|pkpeFu_Q2Fm0nylcJPH 4%IKeM";

    @Nullable
    public static StashContainer findContainerByUri(@NonNull Uri uri) throws IOException {
        // The URI path is compared with both the packed file and the unpacked source folder, so
        // either location finds the container.
        File file = new File(uri.getPath());
        StashContainer container = null;
        // Rescans the containers folder on every call rather than keeping a cache, and returns the
        // first match or null when none matches.
        List<StashContainer> containers = getOpenedContainers();
        for (StashContainer match : containers) {
            if (match.getContainerPath().equals(file)
                    || match.getSourcePath().equals(file)) {
                container = match;
                break;
            }
        }
        return container;
    }

    @Nullable
    public static StashContainer findContainerByUUID(@NonNull String uuid) throws IOException {
        StashContainer container = null;
        // Same full rescan as findContainerByUri, matching on the UUID read from each .config
        // instead of on a path.
        List<StashContainer> containers = getOpenedContainers();
        for (StashContainer match : containers) {
            if (match.getUuid().equals(uuid)) {
                container = match;
                break;
            }
        }
        return container;
    }

    /**
     * Builds one container for each subfolder of the containers folder that has a .config file;
     * returns an empty list when the containers folder does not exist.
     */
    public static ArrayList<StashContainer> getOpenedContainers() throws IOException {
        ArrayList<StashContainer> containers = new ArrayList<>();
        File containersPath = new File(FileUtil.STASH_CONTAINERS_FOLDER);
        if (containersPath.exists()) {
            for (File containerPath : containersPath.listFiles()) {
                File propertyFile = new File(containerPath, ".config");
                if (propertyFile.exists()) {
                    Map<String, String> properties = PropertiesUtils.loadProperty(propertyFile);
                    StashContainer container = PropertiesUtils.newContainerInstance(properties);
                    container.setSourcePath(containerPath);
                    try {
                        // A failed description read is only logged, so the container is still
                        // listed with no description.
                        container.setDescription(FileUtil.readFileToString(container.getDescriptionFile()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    container.setIcon(container.getIconFile());
                    containers.add(container);
                } else {
                    propertyFile = new File(containerPath, ".config.properties");
                    if (propertyFile.exists()) {
                        // A folder with only the older .config.properties is migrated here but is
                        // not added to this call's result.
                        ContainerMigrationUtil.migrateOpened(containerPath, 1);
                    } else {
                        //it is not stash file
                        FileUtil.removeDir(containerPath);
                    }
                }
            }
        }
        return containers;
    }

    public static StashContainer loadContainer(File containerPath, File cacheFolder) throws ContainerMigrationNeededException, IOException, ArchiveException {
        File fileDoc = null, fileIcon = null, fileConfig = null;
        // Spaces become underscores in the temp folder name, so a name of "My Box" gives the
        // folder "My_Box".
        String containerName = FileUtil.getFileName(containerPath);
        containerName = containerName.replace(" ", "_");
        File containerTempFolder = new File(cacheFolder, containerName);
        // Removes an earlier extraction so stale metadata files cannot mix with the new ones.
        if (containerTempFolder.exists()) {
            FileUtil.removeDir(containerTempFolder);
        }
        if (!containerTempFolder.mkdirs()) {
            throw new IOException("Can`t create temp folder.");
        }
        try {
            // Pulls only the three metadata entries from the container tar; the content is not
            // extracted here.
            fileDoc = CompressUtils.upackTarFile(containerPath, containerTempFolder, ".description");
            fileIcon = CompressUtils.upackTarFile(containerPath, containerTempFolder, ".icon");
            fileConfig = CompressUtils.upackTarFile(containerPath, containerTempFolder, ".config");
        } catch (IOException e) {
            // An IOException during extraction is read as an older container format, and is
            // reported as needing migration to version 1.
            throw new ContainerMigrationNeededException(containerPath, 1, "Needed Migration container to more high" +
                    " version");
        }
        // No .config entry in the tar also means the older format, so the same migration exception
        // is thrown.
        if (fileConfig == null) {
            throw new ContainerMigrationNeededException(containerPath, 1, "Needed Migration container to more high version");
        } else {
            Map<String, String> properties = PropertiesUtils.loadProperty(fileConfig);
            StashContainer container = PropertiesUtils.newContainerInstance(properties);
            container.setContainerPath(containerPath);
            container.setSourcePath(containerTempFolder);
            if (fileIcon != null)
                container.setIcon(fileIcon);
            if (fileDoc != null)
                container.setDescription(FileUtil.readFileToString(fileDoc));
            return container;
        }
    }

    /**
     * Returns a new container that takes the name, encryption type, icon, description and password
     * from newContainer but keeps the creation date, UUID, module and version of the original. The
     * icon, description and config are written into the original source folder; nothing is
     * repacked, so pack must run afterwards to update the container file.
     */
    public static StashContainer editContainer(StashContainer container, StashContainer newContainer) throws IOException {
        StashContainer editContainer = new StashContainer();
        editContainer.setName(newContainer.getName());
        editContainer.setEncryptionType(newContainer.getEncryptionType());
        // The edit date is set to the current time rather than copied from either argument.
        editContainer.setEditDate(Calendar.getInstance().getTime());
        editContainer.setIcon(newContainer.getIcon());
        editContainer.setDescription(newContainer.getDescription());
        editContainer.setPassword(newContainer.getPassword());
        editContainer.setCreateDate(container.getCreateDate());
        editContainer.setUuid(container.getUuid());
        editContainer.setModule(container.getModule());
        editContainer.setVersion(container.getVersion());
        // The new container file sits in the same folder as the old one, named by the edited
        // container; the old file is neither renamed nor deleted here.
        File containerPath = new File(container.getContainerPath().getParentFile(), editContainer.getFileName());
        editContainer.setContainerPath(containerPath);
        editContainer.setSourcePath(container.getSourcePath());
        File iconFile = editContainer.getIconFile();
        // The icon is copied only when one is set and exists; otherwise any icon file already in
        // the source folder is left untouched.
        if (editContainer.getIcon() != null && editContainer.getIcon().exists()) {
            if (iconFile.exists() && !iconFile.delete()) {
                throw new IOException("Can`t delete icon file.");
            } else if (!iconFile.createNewFile()) {
                throw new IOException("Can`t create icon file.");
            } else {
                FileUtil.copyFile(editContainer.getIcon(), iconFile);
            }
        }
        File docFile = editContainer.getDescriptionFile();
        // An empty or null description leaves any existing description file in place instead of
        // clearing it.
        if (!StringUtils.isNullOrEmpty(editContainer.getDescription())) {
            if (docFile.exists() && !docFile.delete()) {
                throw new IOException("Can`t delete doc file.");
            } else if (!docFile.createNewFile()) {
                throw new IOException("Can`t create doc file.");
            } else {
                FileUtil.writeToFile(editContainer.getDescription(), docFile);
            }
        }
        storeProperty(editContainer, editContainer.getPropertyFile());
        return editContainer;
    }

    public static void storeProperty(StashContainer container, File path) throws IOException {
        // The file is deleted and created again so the config is written from scratch, and any
        // failure to do so is raised as an IOException.
        File configFile = new File(path.getAbsolutePath());
        if (configFile.exists()) {
            if (!configFile.delete()) {
                throw new IOException("Can`t delete config file.");
            }
        }
        if (!configFile.createNewFile()) {
            throw new IOException("Can`t create config file.");
        }
        Map<String, String> values = PropertiesUtils.getProperties(container);
        PropertiesUtils.storeProperty(configFile, values);
    }

    /**
     * Pack folder to container.
     *
     * @see Stash#pack(String, StashContainer)
     */
    public static File pack(StashContainer container)
            throws IOException,
            CryptoException,
            ArchiveException,
            CryptoIncorrectPasswordException {

        return pack(null, container);
    }

    /**
     * A null password is passed unchanged to the AES encryption step. The container file is left
     * as the only output, because the source folder is deleted after it has been tarred.
     */
    public static File pack(@Nullable String password,
                            @NonNull StashContainer container)
            throws IOException,
            CryptoException,
            ArchiveException,
            CryptoIncorrectPasswordException {

        File containerFile = container.getContainerPath();
        File sourcePath = container.getSourcePath();
        File contentFolder = container.getContentFolder();
        File contentFile = container.getContentFile();
        File descriptionFile = container.getDescriptionFile();
        File iconFile = container.getIconFile();
        File configFile = container.getPropertyFile();
        File md5sumsFile = container.getMd5SumsFile();
        // An empty container file is created when missing, so the final tar step has a target
        // file.
        if (!containerFile.exists()) {
            if (!containerFile.createNewFile()) {
                throw new IOException("Can`t create container file.");
            }
        }
        // The content folder is created only together with a new source folder; an existing source
        // folder is expected to contain it already.
        if (!sourcePath.exists()) {
            if (!sourcePath.mkdirs()) {
                throw new IOException("Can`t create source folder.");
            }
            if (!contentFolder.mkdir()) {
                throw new IOException("Can`t create content folder.");
            }
        }
        if (!contentFile.exists()) {
            if (!contentFile.createNewFile()) {
                throw new IOException("Can`t create content file.");
            }
        }
        // The md5 file is recreated empty; its own size is not part of the checksum.
        if (md5sumsFile.exists()) {
            if (!md5sumsFile.delete()) {
                throw new IOException("Can`t delete md5 sum file.");
            }
        }
        if (!md5sumsFile.createNewFile()) {
            throw new IOException("Can`t create md5 sum file.");
        }
        if (container.getIcon() != null) {
            File containerIcon = container.getIcon();
            // Skips the copy when the icon already is the target file, since deleting the target
            // first would destroy the source of the copy.
            if (containerIcon.exists() && !containerIcon.equals(iconFile)) {
                if (iconFile.exists() && !iconFile.delete()) {
                    throw new IOException("Can`t delete icon file.");
                } else if (!iconFile.createNewFile()) {
                    throw new IOException("Can`t create icon file.");
                } else {
                    FileUtil.copyFile(container.getIcon(), iconFile);
                }
            }
        }
        if (!StringUtils.isNullOrEmpty(container.getDescription())) {
            if (descriptionFile.exists() && !descriptionFile.delete()) {
                throw new IOException("Can`t delete icon file.");
            } else if (!descriptionFile.createNewFile()) {
                throw new IOException("Can`t create icon file.");
            } else {
                FileUtil.writeToFile(container.getDescription(), descriptionFile);
            }
        }
        storeProperty(container, configFile);
        switch (container.getEncryptionType()) {
            case TAR:
                // Each case turns the content folder into the single content file; the folder
                // itself is removed once the switch is done.
                TarUtils.tarFolderContent(contentFolder, contentFile, null);
                break;
            case ZIP:
                CompressUtils.packZip(contentFolder, contentFile);
                ZipUtils.zip(contentFolder, contentFile, null, contentFolder.length());
                break;
            case AES128:
                // The empty content file is renamed to content.tar, the folder is tarred into it,
                // and the tar is then encrypted back under the original content file name before
                // the tar is deleted.
                File contentTarFile = new File(contentFile.getParent(), "content.tar");
                if (!contentFile.renameTo(contentTarFile)) {
                    throw new IOException("Can`t rename content tar file.");
                }
                TarUtils.tarFolderContent(contentFolder, contentTarFile, null);
                CryptoUtils.encrypt(password, CryptoUtils.AES_128, contentTarFile, contentFile);
                if (!contentTarFile.delete()) {
                    throw new IOException("Can`t delete content tar file.");
                }
                break;
            case AES256:
                // Same rename, tar, encrypt and delete sequence as AES128, using the 256-bit mode.
                File contentTarFile2 = new File(contentFile.getParent(), "content.tar");
                if (!contentFile.renameTo(contentTarFile2)) {
                    throw new IOException("Can`t rename content tar file.");
                }
                TarUtils.tarFolderContent(contentFolder, contentTarFile2, null);
                CryptoUtils.encrypt(password, CryptoUtils.AES_256, contentTarFile2, contentFile);
                if (!contentTarFile2.delete()) {
                    throw new IOException("Can`t delete content tar file.");
                }
                break;
        }

        // The content folder is removed before the source folder is tarred, so the container holds
        // only the packed content file.
        FileUtil.removeDir(contentFolder);
        // Checksum over the sizes of the container parts plus the salt
        String prepareMd5 = String.valueOf(configFile.length())
                + String.valueOf(descriptionFile.length())
                + String.valueOf(iconFile.length())
                + String.valueOf(contentFile.length())
                + SALT;
        // File.length gives 0 for a missing file, so missing parts still count; sizes of 120, 0, 0
        // and 4096 join to "120004096" before SALT is appended.
        String md5 = HashUtils.md5(prepareMd5);
        FileUtil.writeToFile(md5, md5sumsFile);
        // Tars the whole source folder, including the md5 file just written, into the container
        // file.
        TarUtils.tarFolderContent(sourcePath, containerFile, null);
        FileUtil.removeDir(sourcePath);
        return containerFile;
    }

    /**
     * Creates the description file when it is missing and overwrites it otherwise. Every
     * IOException, including the one thrown for a failed create, is caught and logged, so the
     * result is false instead of an exception.
     */
    public static boolean writeDescriptionToFile(@NonNull StashContainer container) throws IOException {
        boolean isSuccess = false;
        File descriptionFile = container.getDescriptionFile();
        try {
            if (!descriptionFile.exists()) {
                if (!descriptionFile.createNewFile()) {
                    throw new IOException("Can`t create new description file.");
                }
            }
            FileUtil.writeToFile(container.getDescription(), descriptionFile);
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static void removeDescriptionFromFile(@NonNull StashContainer container) throws IOException {
        // Deletes the description file inside the source folder through removeDir.
        FileUtil.removeDir(container.getDescriptionFile());
    }

    /**
     * Unpack container to destination folder.
     *
     * @see Stash#unpack(String, File, File)
     */
    public static StashContainer unpack(@NonNull File containerPath, @NonNull File destinationPath) throws
            IOException,
            CryptoException,
            ArchiveException,
            CryptoIncorrectPasswordException,
            ContainerCheckSumException {
        return unpack(null, containerPath, destinationPath);
    }

    /**
     * Extracts into destinationPath, which becomes the container's source folder. The checksum is
     * checked before config is rewritten or any content is unpacked, so a failed check leaves only
     * the extracted metadata and the packed content file.
     */
    public static StashContainer unpack(@Nullable String password,
                                        @NonNull File containerFile,
                                        @NonNull File destinationPath)
            throws IOException,
            CryptoException,
            ArchiveException,
            CryptoIncorrectPasswordException,
            ContainerCheckSumException {

        // Any existing destination is wiped first so files from an earlier unpack cannot affect
        // the sizes used in the checksum.
        if (destinationPath.exists()) {
            FileUtil.removeDir(destinationPath);
        }
        if (!destinationPath.mkdirs()) {
            throw new IOException("Can`t create destination folder.");
        }
        TarUtils.extractFile(containerFile, destinationPath, null);
        File propertyFile = new File(destinationPath, ".config");
        Map<String, String> properties = PropertiesUtils.loadProperty(propertyFile);
        StashContainer container = PropertiesUtils.newContainerInstance(properties);
        container.setSourcePath(destinationPath);
        File contentFile = container.getContentFile();
        File descriptionFile = container.getDescriptionFile();
        File iconFile = container.getIconFile();
        File configFile = container.getPropertyFile();
        File md5sumsFile = container.getMd5SumsFile();
        // Must match the formula in pack exactly; the sizes are read from the freshly extracted
        // files.
        String prepareMd5 = String.valueOf(configFile.length())
                + String.valueOf(descriptionFile.length())
                + String.valueOf(iconFile.length())
                + String.valueOf(contentFile.length())
                + SALT;
        String md5 = HashUtils.md5(prepareMd5);
        // The stored value is trimmed so surrounding whitespace in the md5 file does not fail the
        // comparison.
        String containerMd5 = FileUtil.readFileToString(md5sumsFile).trim();
        if (!md5.equals(containerMd5)) {
            throw new ContainerCheckSumException("Check md5 sum failed.");
        }
        // The extracted config is rewritten with the path of the packed file, and with a salted
        // hash of the password when one was given.
        properties.put("container_path", containerFile.getAbsolutePath());
        if (password != null) {
            properties.put("password", HashUtils.saltedHash(password));
        }
        PropertiesUtils.storeProperty(propertyFile, properties);
        // The plain password is kept only in the returned object, for use by the decryption below
        // and later packing.
        container.setPassword(password);
        container.setContainerPath(containerFile);
        File contentFolder = container.getContentFolder();
        // mkdir fails if a content folder already exists inside the extracted archive, which
        // raises an IOException.
        if (!contentFolder.mkdir()) {
            throw new IOException("Can`t create content folder.");
        }
        switch (container.getEncryptionType()) {
            case TAR:
                TarUtils.extractFile(contentFile, contentFolder, null);
                break;
            case ZIP:
                ZipUtils.unzip(contentFile, contentFolder, null);
                break;
            case AES128:
                // The content file is decrypted into a temporary content.tar, which is extracted
                // and then deleted.
                File contentTarFile = new File(contentFile.getParent(), "content.tar");
                CryptoUtils.decrypt(password, CryptoUtils.AES_128, contentFile, contentTarFile);
                TarUtils.extractFile(contentTarFile, contentFolder, null);
                if (!contentTarFile.delete()) {
                    throw new IOException("Can`t delete content tar file.");
                }
                break;
            case AES256:
                File contentTarFile2 = new File(contentFile.getParent(), "content.tar");
                CryptoUtils.decrypt(password, CryptoUtils.AES_256, contentFile, contentTarFile2);
                TarUtils.extractFile(contentTarFile2, contentFolder, null);
                if (!contentTarFile2.delete()) {
                    throw new IOException("Can`t delete content tar file.");
                }
                break;
        }
        // After extraction only the content folder is kept; pack recreates the content file from
        // it.
        FileUtil.removeDir(contentFile);

        return container;
    }
}
