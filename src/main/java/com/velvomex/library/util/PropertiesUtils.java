/*
 * Converts a StashContainer to a flat string map and back, and saves or loads such maps as Java
 * properties files. getProperties and newContainerInstance mirror each other: dates are stored as
 * epoch milliseconds and the encryption type by its enum name. The path and password keys appear
 * only when set. storeProperty and loadProperty move these maps to and from disk through
 * java.util.Properties.
 */
package com.velvomex.library.util;

import android.support.annotation.NonNull;

import com.velvomex.library.data.StashContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtils {

    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_UUID = "uuid";
    public static final String PROPERTY_MODULE_UUID = "module";
    public static final String PROPERTY_CONTAINER_PATH = "container_path";
    public static final String PROPERTY_ENCRYPTION_TYPE = "encryption_type";
    public static final String PROPERTY_CREATE_DATE = "create_date";
    public static final String PROPERTY_EDIT_DATE = "edit_date";
    public static final String PROPERTY_PASSWORD = "password";


    /**
     * Read the properties based on StashContainer.
     *
     * @param container
     * @return
     */
    public static Map<String, String> getProperties(@NonNull StashContainer container) {
        Map<String, String> values = new HashMap<>();

        values.put(PROPERTY_UUID, container.getUuid());
        values.put(PROPERTY_NAME, container.getName());
        values.put(PROPERTY_MODULE_UUID, container.getModule());
        values.put(PROPERTY_VERSION, container.getVersion());
        // The enum constant's name is stored so that valueOf in newContainerInstance can rebuild
        // it; renaming a constant makes existing files unreadable.
        values.put(PROPERTY_ENCRYPTION_TYPE, container.getEncryptionType().name());
        // A date is written as milliseconds since the epoch, so a Date at 1500 ms becomes the
        // string "1500".
        values.put(PROPERTY_CREATE_DATE, String.valueOf(container.getCreateDate().getTime()));
        values.put(PROPERTY_EDIT_DATE, String.valueOf(container.getEditDate().getTime()));

        // When the path is null the key is left out, and newContainerInstance then leaves the
        // builder's path unset.
        if (container.getContainerPath() != null) {
            values.put(PROPERTY_CONTAINER_PATH, container.getContainerPath().getAbsolutePath());
        }

        if (container.getPassword() != null) {
            values.put(PROPERTY_PASSWORD, container.getPassword());
        }

        return values;
    }

    /**
     * Create a StashContainer based on property values being read.
     *
     * @param properties
     * @return
     */
    public static StashContainer newContainerInstance(Map<String, String> properties) {
        // These keys are required. A missing date key makes Long.valueOf throw
        // NumberFormatException, and a missing encryption type makes valueOf throw
        // NullPointerException.
        StashContainer.Builder builder = new StashContainer.Builder()
                .setUuid(properties.get(PROPERTY_UUID))
                .setName(properties.get(PROPERTY_NAME))
                .setModule(properties.get(PROPERTY_MODULE_UUID))
                .setVersion(properties.get(PROPERTY_VERSION))
                .setEncryptionType(StashContainer.EncryptionType.valueOf(properties.get(PROPERTY_ENCRYPTION_TYPE)))
                .setCreateDate(new Date(Long.valueOf(properties.get(PROPERTY_CREATE_DATE))))
                .setEditDate(new Date(Long.valueOf(properties.get(PROPERTY_EDIT_DATE))));

        // containsKey is checked so that absent optional entries never reach new File, which would
        // fail on null.
        if (properties.containsKey(PROPERTY_CONTAINER_PATH)) {
            builder.setContainerPath(new File(properties.get(PROPERTY_CONTAINER_PATH)));
        }

        if (properties.containsKey(PROPERTY_PASSWORD)) {
            builder.setPassword(properties.get(PROPERTY_PASSWORD));
        }

        return builder.build();
    }

    /**
     * Overwrites the file with the given map and returns false if writing fails. The stack trace
     * is printed rather than rethrown, and a failure on close does not change the result.
     */
    public static boolean storeProperty(File file, Map<String, String> values) {
        boolean result = true;
        OutputStream output = null;
        Properties prop = new Properties();
        try {
            output = new FileOutputStream(file);

            // Store the data
            for (String key : values.keySet()) {
                prop.setProperty(key, values.get(key));
            }

            // Save
            prop.store(output, null);
        } catch (IOException io) {
            io.printStackTrace();
            result = false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Unlike storeProperty, this lets an IOException from opening or reading reach the caller.
     * Only a failure on close is swallowed.
     */
    public static Map<String, String> loadProperty(File file) throws IOException {
        Map<String, String> values = new HashMap<>();
        Properties prop = new Properties();

        InputStream input = null;
        try {
            // Read the properties
            input = new FileInputStream(file);
            prop.load(input);

            // Store the data
            for (Object key : prop.keySet()) {
                // The casts hold because keys loaded from a properties file are always strings.
                values.put((String) key, prop.getProperty((String) key));
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return values;
    }

}
