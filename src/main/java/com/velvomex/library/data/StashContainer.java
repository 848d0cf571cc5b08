/*
 * Holds the metadata of one stash container and moves it between three forms: JSON through the
 * Jackson annotations, Android Parcels through writeToParcel and the Parcel constructor, and
 * in-code construction through the nested Builder. The Builder presets identity, dates, version
 * and encryption, and build copies its values in through the container's setters. The password and
 * open state are kept out of JSON but do travel in the Parcel. File locations are derived from the
 * name alone, so the name must be set before getFileName, getContainerFile or getContentFolder are
 * called.
 */
package com.velvomex.library.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.velvomex.library.Stash;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Class that defines all properties of a StashContainer
 */
@JsonIgnoreProperties({"stability"})
public class StashContainer implements Parcelable {

    /**Encryption class to be choose for the container*/
    public static enum Encryption {
        /**
         * Each constant carries the lowercase text used for it in JSON; fromString and getKey
         * translate between the two.
         */
        YES("yes"), NO("no");

        private String key;
        Encryption(String key) {
            this.key = key;
        }

        /**
         * Jackson calls this when reading the encryption value: "yes" is upper-cased to "YES" and
         * resolved by valueOf to YES. A null key yields null, while text that matches no constant,
         * such as "maybe", makes valueOf throw IllegalArgumentException.
         */
        @JsonCreator
        public static Encryption fromString(String key) {
            return key == null
                    ? null
                    : Encryption.valueOf(key.toUpperCase());
        }

        /**
         * Jackson writes the constant as its key, so YES is stored as "yes", which fromString
         * reads back.
         */
        @JsonValue
        public String getKey() {
            return this.key;
        }
    }

    /**CURRENT_VERSION constant holding the current container version*/
    public static final int CURRENT_VERSION = 4;


    /**STASH extension constant*/
    public static final String EXTENSION = "stash";
    /**CONTENT_FOLDER constant to store path of the CONTENT_FOLDER*/
    public static final String FOLDER_CONTENT = "/content/";
    /**CONTENT_FILE constant with the name of the container content file*/
    public static final String FILE_CONTENT = "content.data";
    /**STASH_FILE constant to store configuration of the container*/
    public static final String FILE_CONFIG = ".config";
    /**ICON_FILE constant to store icon of the container*/
    public static final String FILE_ICON = ".icon";
    /**MD5_SUMS_FILE constant to store md5 files for integrity checking*/
    public static final String FILE_MD5_SUMS = ".md5Sums";

    /**Uuid variable that identifies the container*/
    private String uuid;
    /**Name variable to store name of the container*/
    private String name;
    /**Module variable to store module name of the container*/
    private String module;
    /**Version constant to store container version*/
    private int version;
    /**Encryption variable to store if the container is encrypted or not*/
    private Encryption encryption;
    /**CreateDate variable to store the date of creation*/
    private Date createDate;
    /**EditDate variable to store the date of the last edition*/
    private Date editDate;
    /**Description variable to store the description of the container*/
    private String description;
    /**Icon variable to store icon of the container*/
    private File icon;

    /**Password variable to store key of encryption (ignored by JSON serialization)*/
    @JsonIgnore
    private String password;

    /**isOpen variable to store if the stash is open or not*/
    @JsonIgnore
    private boolean isOpen;

    /**
     * Leaves every field at its default (null, 0 for version, false for the open flag), for
     * callers that fill values in afterwards through the setters, as Jackson does when reading
     * JSON.
     */
    public StashContainer() {
    }

    /**
     * Copies the Builder's values through the setters; the Builder's container path, source path
     * and open flag are not read, so a built container always starts closed.
     */
    public StashContainer(@NonNull Builder builder) {
        setUuid(builder.getUuid());
        setName(builder.getName());
        setModule(builder.getModule());
        setCreateDate(builder.getCreateDate());
        setEditDate(builder.getEditDate());
        setDescription(builder.getDescription());
        setEncryption(builder.getEncryption());
        setIcon(builder.getIcon());
        setPassword(builder.getPassword());
        setVersion(builder.getVersion());
    }

    /**
     * uuid container getter
     * @return string representing the uuid of the container
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * uuid container setter
     * @param uuid string representing the uuid of the container
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * name container getter
     * @return string representing the name of the container
     */
    public String getName() {
        return name;
    }

    /**
     * name container setter
     * @param name string representing the name of the container
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * module container getter
     * @return string representing the module name of the container
     */
    public String getModule() {
        return module;
    }

    /**
     * module container setter
     * @param module string representing the module name of the container
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * version container getter
     * @return int representing the version of the container
     */
    public int getVersion() {
        return version;
    }

    /**
     * version container setter
     * @param version int representing the version of the container
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * encryption container getter
     * @return Encryption value representing if the container is secured
     */
    public Encryption getEncryption() {
        return encryption;
    }

    /**
     * encryption container setter
     * @param encryption Encryption value representing if the container is secured
     */
    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }

    /**
     * create date container getter
     * @return Date representing day of container was created
     */
    @JsonProperty("create_date")
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * create date container setter
     * @param createDate Date representing day of container was created
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * last edit date container getter
     * @return Date representing day of container last edition
     */
    @JsonProperty("edit_date")
    public Date getEditDate() {
        return editDate;
    }

    /**
     * edit date container setter
     * @param editDate Date representing day of container last edition
     */
    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    /**
     * description container getter
     * @return string representing description of the container
     */
    public String getDescription() {
        return description;
    }

    /**
     * description container setter
     * @param description string representing description of the container
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * icon container getter
     * @return file of the container icon
     */
    public File getIcon() {
        return icon;
    }

    /**
     * icon container setter
     * @param icon file of the container icon
     */
    public void setIcon(File icon) {
        this.icon = icon;
    }

    /**
     * password container getter
     * @return string which is the password set for the container
     */
    public String getPassword() {
        return password;
    }

    /**
     * password container setter
     * @param password string which is the password set for the container
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Keeps the open state out of serialized JSON; it is runtime state changed only through
     * setOpen or the Parcel constructor.
     */
    @JsonIgnore
    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    /*Parcelable implementation*/

    @Override
    public int describeContents() {
        // Only strings, an int and Serializable objects are written, so no special content flags
        // are reported.
        return 0;
    }

    /**
     * Lets Android rebuild containers from a Parcel; createFromParcel delegates to the protected
     * Parcel constructor, which must read fields in the order writeToParcel wrote them.
     */
    public static final Creator<StashContainer> CREATOR = new Creator<StashContainer>() {
        @Override
        public StashContainer createFromParcel(Parcel in) {
            return new StashContainer(in);
        }

        @Override
        public StashContainer[] newArray(int size) {
            return new StashContainer[size];
        }
    };

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one; adding,
     * removing or reordering a write without the matching read shifts every later value and breaks
     * the casts there. Dates, the Encryption constant, the icon File and the open flag go in as
     * Serializable objects, and the password is included, unlike in JSON.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getName());
        out.writeString(getUuid());
        out.writeInt(getVersion());
        out.writeString(getModule());
        out.writeSerializable(getCreateDate());
        out.writeSerializable(getEditDate());
        out.writeSerializable(getEncryption());
        out.writeString(getDescription());
        out.writeSerializable(getIcon());
        out.writeString(getPassword());
        // The primitive flag is boxed to a Boolean here, which is why the reading side casts the
        // Serializable back to Boolean.
        out.writeSerializable(isOpen);
    }

    /**
     * Mirrors writeToParcel step by step: name, uuid, version, module, create date, edit date,
     * encryption, description, icon, password, open flag.
     */
    protected StashContainer(Parcel in) {
        setName(in.readString());
        setUuid(in.readString());
        setVersion(in.readInt());
        setModule(in.readString());
        // readSerializable returns Object, so each value is cast back to the type written at the
        // same position; a mismatch in order surfaces here as a ClassCastException.
        setCreateDate((Date) in.readSerializable());
        setEditDate((Date) in.readSerializable());
        setEncryption((Encryption) in.readSerializable());
        setDescription(in.readString());
        setIcon((File) in.readSerializable());
        setPassword(in.readString());
        setOpen((Boolean) in.readSerializable());
    }

    /*Containers util methods*/

    /**
     * Method to generate container filename
     * @return String of container file
     */
    @JsonIgnore
    public String getFileName() {
        // Joins the name and EXTENSION with a dot: a container named "notes" gives "notes.stash",
        // and a null name gives "null.stash" because String.format prints null as text.
        return String.format("%s.%s", getName(), EXTENSION);
    }

    /**
     * Method to generate container file
      * @return File of container
     */
    @JsonIgnore
    public File getContainerFile() {
        // Uses the same name format as getFileName and resolves it inside Stash.STORAGE_FOLDER, so
        // a container named "notes" maps to notes.stash in that folder.
        String containerName = String.format("%s.%s", getName(), EXTENSION);
        return new File(Stash.STORAGE_FOLDER, containerName);
    }

    /**
     * Method to generate container folder for content
     * @return File of container folder
     */
    @JsonIgnore
    public File getContentFolder() {
        // The content folder sits in Stash.STORAGE_FOLDER under the bare name with no extension,
        // e.g. "notes" alongside "notes.stash".
        return new File(Stash.STORAGE_FOLDER + "/" + getName());
    }

    /**
     * Fluent builder: each setter stores one value and returns this so calls chain, and build
     * hands the builder to the container constructor. The container path, source path and open
     * flag are held and readable here but not carried into the built container.
     */
    public static class Builder {
        private String uuid;
        private String name;
        private String module;
        private File containerPath;
        private File sourcePath;
        private int version;
        private Encryption encryption;
        private Date createDate;
        private Date editDate;
        private String description;
        private String password;
        private File icon;
        private boolean isOpen;

        /**
         * Presets what a new container needs so a caller only has to supply a name: a fresh random
         * UUID, the current time as both create and edit date, CURRENT_VERSION and no encryption.
         * Any setter called later overrides these defaults.
         */
        public Builder() {
            setUuid(UUID.randomUUID().toString());
            // The two Calendar reads are separate calls and may differ by a few milliseconds, so
            // the create and edit dates are not guaranteed equal.
            setCreateDate(Calendar.getInstance().getTime());
            setEditDate(Calendar.getInstance().getTime());
            setVersion(CURRENT_VERSION);
            setEncryption(Encryption.NO);
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setModule(String module) {
            this.module = module;
            return this;
        }

        public Builder setContainerPath(File containerPath) {
            this.containerPath = containerPath;
            return this;
        }

        public Builder setSourcePath(File sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setEncryption(Encryption encryption) {
            this.encryption = encryption;
            return this;
        }

        public Builder setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder setEditDate(Date editDate) {
            this.editDate = editDate;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setIcon(File icon) {
            this.icon = icon;
            return this;
        }

        public Builder setOpen(boolean open) {
            isOpen = open;
            return this;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getModule() {
            return module;
        }

        public File getContainerPath() {
            return containerPath;
        }

        public File getSourcePath() {
            return sourcePath;
        }

        public int getVersion() {
            return version;
        }

        public Encryption getEncryption() {
            return encryption;
        }

        public Date getCreateDate() {
            return createDate;
        }

        public Date getEditDate() {
            return editDate;
        }

        public String getDescription() {
            return description;
        }

        public String getPassword() {
            return password;
        }

        public File getIcon() {
            return icon;
        }

        public boolean isOpen() {
            return isOpen;
        }

        /**
         * Each call creates a new container from the current builder state, so one builder can
         * produce several containers; they share the same UUID unless setUuid is called between
         * builds.
         */
        public StashContainer build() {
            return new StashContainer(this);
        }
    }
}
