/*
 * Robolectric unit tests for the data classes: a StashContainer and a StashModule are sent through
 * one Android Parcel and read back, the Comparators factories are checked against fixed orders,
 * and the Jackson form of the Encryption enum is checked. Robolectric supplies a working Parcel on
 * the JVM, which a plain unit test lacks.
 */
package com.velvomex.library;

import android.os.Parcel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvomex.library.data.StashContainer;
import com.velvomex.library.data.StashModule;
import com.velvomex.library.util.comparators.Comparators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void containerAndModuleTravelThroughAParcel() {
        // Every field that goes through the parcel is set, so a field dropped by either the write
        // or the read side shows up as a mismatch.
        StashContainer container = new StashContainer.Builder().setName("box").setModule("m").setDescription("d")
                .setIcon(new File("icon.png")).setPassword("pw").setEncryption(StashContainer.Encryption.YES).build();
        // The open flag is set after build so that it, too, must survive the parcel.
        container.setOpen(true);
        Parcel parcel = Parcel.obtain();
        container.writeToParcel(parcel, 0);
        // A second object follows the container in the same parcel, so reading the module
        // correctly also checks that the container's read consumed exactly the bytes its write
        // produced.
        new StashModule("pkg", "action", "title", "description", 7).writeToParcel(parcel, 0);
        // Rewinding is needed before reading; otherwise createFromParcel would start at the end of
        // the written data.
        parcel.setDataPosition(0);

        StashContainer copy = StashContainer.CREATOR.createFromParcel(parcel);
        // Comparing two lists makes one assertion whose failure message shows all fields side by
        // side; the open flag is compared with a literal true.
        assertEquals(Arrays.asList(container.getName(), container.getUuid(), container.getModule(),
                        container.getDescription(), container.getIcon(), container.getPassword(),
                        container.getEncryption(), container.getCreateDate(), container.getVersion(), true),
                Arrays.asList(copy.getName(), copy.getUuid(), copy.getModule(),
                        copy.getDescription(), copy.getIcon(), copy.getPassword(),
                        copy.getEncryption(), copy.getCreateDate(), copy.getVersion(), copy.isOpen()));
        StashModule module = StashModule.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("pkg", "action", "title", "description", 7),
                Arrays.asList(module.getPackageName(), module.getAction(), module.getTitle(), module.getDescription(), module.getIcon()));
        // Returns the parcel to its pool once the test no longer reads it.
        parcel.recycle();
    }

    /**
     * Only name, module and edit date are set; the edit dates are small millisecond values used as
     * ordering keys.
     */
    private static StashContainer container(String name, String module, long editDate) {
        return new StashContainer.Builder().setName(name).setModule(module).setEditDate(new Date(editDate)).build();
    }

    /**
     * Sorts the given containers with the comparator and returns just their names, so the
     * assertions compare plain strings.
     */
    private static List<String> sorted(Comparator<StashContainer> comparator, StashContainer... containers) {
        List<StashContainer> list = new ArrayList<>(Arrays.asList(containers));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (StashContainer container : list) {
            names.add(container.getName());
        }
        return names;
    }

    @Test
    public void comparatorsSortAscendingAndDescending() {
        // The fixtures order differently by each key: names alpha, Beta, gamma differ in case,
        // modules run z, y, x against them, and edit dates are 3, 1, 2. Inputs are passed shuffled
        // so a result cannot just be the input order.
        StashContainer a = container("alpha", "z", 3);
        StashContainer b = container("Beta", "y", 1);
        StashContainer c = container("gamma", "x", 2);
        // Ascending by name gives alpha, Beta, gamma, which means case is ignored; a
        // case-sensitive order would put Beta first since 'B' sorts before 'a'.
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(Comparators.getForFile(Comparators.NAME, true), c, b, a));
        assertEquals(Arrays.asList("gamma", "Beta", "alpha"), sorted(Comparators.getForFile(Comparators.NAME, false), a, b, c));
        // Edit dates 1, 2, 3 give Beta, gamma, alpha ascending; the directory comparator
        // descending gives 3, 2, 1, that is alpha, gamma, Beta.
        assertEquals(Arrays.asList("Beta", "gamma", "alpha"), sorted(Comparators.getForFile(Comparators.LAST_MODIFIED, true), a, b, c));
        assertEquals(Arrays.asList("alpha", "gamma", "Beta"), sorted(Comparators.getForDirectory(Comparators.LAST_MODIFIED, false), b, c, a));
        // For files, EXTENSION follows the modules x, y, z, giving gamma, Beta, alpha; for
        // directories, EXTENSION and SIZE both fall back to name order.
        assertEquals(Arrays.asList("gamma", "Beta", "alpha"), sorted(Comparators.getForFile(Comparators.EXTENSION, true), a, b, c));
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(Comparators.getForDirectory(Comparators.EXTENSION, true), c, a, b));
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(Comparators.getForDirectory(Comparators.SIZE, true), c, a, b));
        // A positive result means that, in descending SIZE order, a sorts after b.
        assertTrue(Comparators.getForFile(Comparators.SIZE, false).compare(a, b) > 0);
    }

    @Test
    public void unknownComparatorGivesNull() {
        // Keys 0 and 5 are not handled by either factory, which then return null, so callers must
        // check before sorting.
        assertNull(Comparators.getForFile(0, true));
        assertNull(Comparators.getForDirectory(5, false));
    }

    @Test
    public void encryptionIsStoredAsLowercaseText() throws Exception {
        // A default ObjectMapper with no extra setup, so the lowercase mapping must come from the
        // classes themselves.
        ObjectMapper mapper = new ObjectMapper();
        StashContainer container = new StashContainer.Builder().setName("box").setEncryption(StashContainer.Encryption.YES).build();
        String json = mapper.writeValueAsString(container);
        // Passing the JSON as the message shows the whole document if the lowercase "yes" is
        // missing.
        assertTrue(json, json.contains("\"encryption\":\"yes\""));
        assertEquals(StashContainer.Encryption.YES, mapper.readValue(json, StashContainer.class).getEncryption());
        assertEquals(StashContainer.Encryption.NO, StashContainer.Encryption.fromString("no"));
        try {
            // Unknown text must throw IllegalArgumentException; fail is reached only when nothing
            // is thrown, and the empty catch is the passing path.
            StashContainer.Encryption.fromString("maybe");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
