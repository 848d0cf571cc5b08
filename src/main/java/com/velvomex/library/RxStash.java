/*
 * Wraps each blocking Stash operation in an RxJava 1 Observable built with Observable.create. The
 * file and archive work therefore runs again on every subscription, on the subscribing thread
 * unless the caller adds a scheduler. Each wrapper calls the matching Stash or
 * ContainerMigrationUtil method, emits its result with onNext and passes checked exceptions to
 * onError. loadContainers streams closed containers read from archive files and then open
 * containers read from unpacked config folders. loadOpenContainers filters that stream.
 */
package com.velvomex.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvomex.library.data.StashContainer;
import com.velvomex.library.exception.ContainerMigrationNeededException;
import com.velvomex.library.exception.CryptoIncorrectPasswordException;
import com.velvomex.library.util.ContainerMigrationUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class RxStash {

    /**
     * Emits the container file that ContainerMigrationUtil.migrate produces from the cache folder
     * and target version; IOException and ArchiveException go to onError.
     */
    @NonNull
    public static Observable<File> migrate(final File cacheDir, final File containerFile, final int version) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    File newContainerFile = ContainerMigrationUtil.migrate(cacheDir, containerFile, version);
                    subscriber.onNext(newContainerFile);
                    subscriber.onCompleted();
                } catch (IOException | ArchiveException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Stash.createContainer writes the metadata and makes the content folder, then the same
     * instance that was passed in is emitted.
     */
    @NonNull
    public static Observable<StashContainer> createContainer(@NonNull final StashContainer container) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    Stash.createContainer(container);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * IOException never reaches onError here: Stash.deleteContainer failures are printed and
     * emitted as false, so callers must read the Boolean to learn whether deletion worked.
     */
    @NonNull
    public static Observable<Boolean> deleteContainer(@NonNull final StashContainer container) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean success;
                try {
                    Stash.deleteContainer(container);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                subscriber.onNext(success);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Subscribers should use the emitted container, which Stash.editContainer rebuilds from both
     * arguments, rather than either argument itself.
     */
    @NonNull
    public static Observable<StashContainer> editContainer(@NonNull final StashContainer oldContainer, @NonNull final StashContainer newContainer) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    StashContainer container = Stash.editContainer(oldContainer, newContainer);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Reads one closed archive's metadata; ContainerMigrationNeededException reaches onError so
     * the caller can decide whether to run migrate on that file.
     */
    @NonNull
    public static Observable<StashContainer> loadContainer(@NonNull final File containerFile) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    StashContainer container = Stash.loadContainer(containerFile);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (ContainerMigrationNeededException | IOException | ArchiveException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Keeps only items whose isOpen is true, which loadContainers sets for every container read
     * from an unpacked config folder.
     */
    @NonNull
    public static Observable<StashContainer> loadOpenContainers() {
        return loadContainers()
                .filter(new Func1<StashContainer, Boolean>() {
                    @Override
                    public Boolean call(StashContainer container) {
                        return container.isOpen();
                    }
                });
    }

    @NonNull
    public static Observable<StashContainer> loadContainers() {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                // First pass: each regular file in STORAGE_FOLDER is loaded as a closed archive;
                // listFiles returns null for a missing or unreadable folder, and the pass is then
                // skipped.
                File[] containerFiles = Stash.STORAGE_FOLDER.listFiles();
                if (containerFiles != null) {
                    for (File file : containerFiles) {
                        try {
                            if (file.isFile()) {
                                StashContainer container = Stash.loadContainer(file);
                                subscriber.onNext(container);
                            }
                        } catch (ContainerMigrationNeededException | ArchiveException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Second pass: each non-hidden subfolder of STORAGE_INFO_FOLDER is an open
                // container whose .config is parsed directly; the dot-named .temp working folder
                // counts as hidden on Unix-like systems and is left out.
                File[] configFiles = Stash.STORAGE_INFO_FOLDER.listFiles();
                if (configFiles != null) {
                    for (File file : configFiles) {
                        try {
                            if (file.isDirectory() && !file.isHidden()) {
                                File configFile = new File(file, ".config");
                                ObjectMapper mapper = new ObjectMapper();
                                StashContainer container = mapper.readValue(configFile, StashContainer.class);
                                // The open flag is set here because an existing info folder, not
                                // the stored config value, is what shows the container is
                                // unpacked.
                                container.setOpen(true);
                                subscriber.onNext(container);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Subscribers receive all closed containers first, then the open ones, each pass
                // in listFiles order.
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits the archive file written by Stash.pack; the password is used only when the container's
     * encryption is YES.
     */
    @NonNull
    public static Observable<File> pack(@NonNull final StashContainer container, @Nullable final String password) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    File containerFile = Stash.pack(container, password);
                    subscriber.onNext(containerFile);
                    subscriber.onCompleted();
                } catch (IOException | ArchiveException | CryptoIncorrectPasswordException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the opened container from Stash.unpack, which deletes the archive and extracts the
     * content.
     */
    @NonNull
    public static Observable<StashContainer> unpack(@NonNull final File containerFile, @Nullable final String password) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    StashContainer container = Stash.unpack(containerFile, password);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (IOException | ArchiveException | CryptoIncorrectPasswordException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

}
