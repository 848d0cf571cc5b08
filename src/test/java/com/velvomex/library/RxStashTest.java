/*
 * Robolectric tests of RxStash's Observable wrappers over Stash, reusing StashTest's helpers and
 * its storage cleanup. Each call is made blocking with toBlocking().single(), which also checks
 * that exactly one item is emitted. Two cases check failure paths: an unpack with a wrong password
 * must end in an error with no completion, and deleting an unknown container must emit false.
 */
package com.velvomex.library;

import com.velvomex.library.data.StashContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import rx.observers.TestSubscriber;

import static com.velvomex.library.StashTest.create;
import static com.velvomex.library.StashTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RxStashTest {

    @Before
    public void emptyStorage() throws IOException {
        // Both test classes start from the same empty storage folders.
        new StashTest().emptyStorage();
    }

    @Test
    public void createPackLoadAndUnpack() throws Exception {
        StashContainer container = new StashContainer.Builder().setName("box").setEncryption(StashContainer.Encryption.YES).build();
        // assertSame checks that the emitted container is the very object passed in, not a copy.
        assertSame(container, RxStash.createContainer(container).toBlocking().single());
        StashTest.write(new File(container.getContentFolder(), "a.txt"), "alpha");

        File archive = RxStash.pack(container, "pw").toBlocking().single();
        assertEquals("box", RxStash.loadContainer(archive).toBlocking().single().getName());
        StashContainer opened = RxStash.unpack(archive, "pw").toBlocking().single();
        assertEquals("alpha", read(new File(opened.getContentFolder(), "a.txt")));
    }

    @Test
    public void loadContainersAndLoadOpenContainers() throws Exception {
        Stash.pack(create("closed", StashContainer.Encryption.NO));
        create("open", StashContainer.Encryption.NO);
        // toList collects every emission into one list; the closed container comes first, the same
        // order StashTest expects from Stash.loadContainers.
        List<StashContainer> all = RxStash.loadContainers().toList().toBlocking().single();
        assertEquals(2, all.size());
        assertEquals("closed", all.get(0).getName());
        List<StashContainer> open = RxStash.loadOpenContainers().toList().toBlocking().single();
        assertEquals(1, open.size());
        assertEquals("open", open.get(0).getName());
    }

    @Test
    public void deleteTheContainerThatEditEmits() throws Exception {
        // Packing and then unpacking leaves an open container with both an info folder and a
        // content folder for the delete to remove.
        StashContainer opened = Stash.unpack(Stash.pack(create("old", StashContainer.Encryption.NO)));
        StashContainer changes = new StashContainer.Builder().setName("new").build();
        StashContainer edited = RxStash.editContainer(opened, changes).toBlocking().single();

        assertTrue(RxStash.deleteContainer(edited).toBlocking().single());
        assertFalse(StashTest.infoFolder(edited).exists());
        assertFalse(edited.getContentFolder().exists());
    }

    @Test
    public void aFailureEndsWithAnErrorAlone() throws Exception {
        File archive = Stash.pack(create("secret", StashContainer.Encryption.YES), "pw");
        TestSubscriber<StashContainer> subscriber = new TestSubscriber<>();
        // unsafeSubscribe skips RxJava's SafeSubscriber wrapper, so the TestSubscriber sees
        // exactly what the Observable signals, including any completion that follows an error.
        RxStash.unpack(archive, "other").unsafeSubscribe(subscriber);
        subscriber.assertError(IOException.class);
        subscriber.assertNotCompleted();
    }

    @Test
    public void deleteEmitsFalseOnFailure() {
        StashContainer missing = new StashContainer.Builder().setName("missing").build();
        // This container was never created, so the delete must fail, and the failure comes out as
        // a false value instead of an error.
        assertFalse(RxStash.deleteContainer(missing).toBlocking().single());
    }
}
