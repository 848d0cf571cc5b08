package com.velvomex.library.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvomex.library.data.StashContainer;
import com.velvomex.library.exception.ContainerMigrationNeededException;
import com.velvomex.library.util.compress.CryptoException;
import com.velvomex.library.util.compress.CryptoIncorrectPasswordException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Facilitates the usage of the Stash compression and encryption methods in an 'RXified' manner.
 */
@SuppressWarnings("unused")
public class RxStash {

    /**
     * Parametric convenience method for {@link ContainerMigrationUtil#migrate(File, File, int)}.
     *
     * @param cacheDir      directory for storing temporary content.
     * @param containerFile File object pointing to the container that needs to be migrated.
     * @param version       version of the container.
     * @return upon completion, the migrated container file.
     */
    @NonNull
    public static Observable<File> migrate(final File cacheDir, final File containerFile, final int version) {
        // Observable.create defers the work. Nothing runs until someone subscribes, and each
        // subscriber starts its own migration. It runs on the subscribing thread unless a
        // scheduler is applied.
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    // A successful run emits exactly one file. I/O and archive failures reach the
                    // subscriber through onError instead of being thrown to the caller.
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
     * Parametric convenience method for {@link Stash#editContainer(StashContainer, StashContainer)}.
     *
     * @param oldContainer original {@link StashContainer} object
     * @param newContainer the new {@link StashContainer} object that will be used as a reference for the transfer of changes to oldContainer.
     * @return upon completion, the resulting {@link StashContainer} object
     */
    @NonNull
    public static Observable<StashContainer> editContainer(@NonNull final StashContainer oldContainer,
                                                           @NonNull final StashContainer newContainer) {
        // As with migrate, the edit runs once per subscription, so subscribing twice calls
        // Stash.editContainer twice.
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
     * Parametric convenience method for {@link Stash#loadContainer(File, File)}.
     *
     * @param containerFile The container file.
     * @param containersDir The data directory containing all the opened containers.
     * @return upon completion, the resulting {@link StashContainer} object.
     */
    @NonNull
    public static Observable<StashContainer> loadContainer(@NonNull final File containerFile, @NonNull final File containersDir) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    StashContainer container = Stash.loadContainer(containerFile, containersDir);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (ContainerMigrationNeededException | IOException | ArchiveException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Finds an opened container matching the passed UUID.
     *
     * @param uuid The UUID pointing to the container that needs to be looked up in opened containers.
     * @return A StashContainer object matching the UUID.
     */
    @NonNull
    public static Observable<StashContainer> findOpenContainerByUUID(@NonNull final String uuid) {
        return getOpenContainers().flatMap(new Func1<List<StashContainer>, Observable<StashContainer>>() {
            @Override
            public Observable<StashContainer> call(List<StashContainer> stashContainers) {
                // Turns the single emitted list into one emission per open container, so the
                // filter sees each container separately.
                return Observable.from(stashContainers);
            }
        }).filter(new Func1<StashContainer, Boolean>() {
            @Override
            public Boolean call(StashContainer container) {
                // This is an exact, case-sensitive string match. The result completes empty when
                // nothing matches, and emits several items if several containers share the UUID.
                return container.getUuid().equals(uuid);
            }
        });
    }

    /**
     * Finds an opened container whose container path or source path matches the passed Uri.
     *
     * @param containerUri The Uri pointing to the container that needs to be looked up in opened containers.
     * @return A StashContainer object matching the Uri.
     */
    @NonNull
    public static Observable<StashContainer> findOpenContainerByUri(@NonNull final Uri containerUri) {
        // The File is built when this method is called, not on subscription. If the Uri has no
        // path, new File throws NullPointerException here.
        final File containerFile = new File(containerUri.getPath());
        return getOpenContainers().flatMap(new Func1<List<StashContainer>, Observable<StashContainer>>() {
            @Override
            public Observable<StashContainer> call(List<StashContainer> stashContainers) {
                return Observable.from(stashContainers);
            }
        }).filter(new Func1<StashContainer, Boolean>() {
            @Override
            public Boolean call(StashContainer container) {
                // File.equals compares path strings without resolving them, so an equivalent path
                // written differently does not match. Either the container path or the source path
                // may match.
                return container.getContainerPath().equals(containerFile)
                        || container.getSourcePath().equals(containerFile);
            }
        });
    }

    /**
     * Parametric convenience method for {@link Stash#getOpenedContainers}.
     *
     * @return a list of {@link StashContainer} objects.
     */
    @NonNull
    public static Observable<List<StashContainer>> getOpenContainers() {
        // The list is fetched again on every subscription, so each find call sees the containers
        // open at that moment.
        return Observable.create(new Observable.OnSubscribe<List<StashContainer>>() {
            @Override
            public void call(Subscriber<? super List<StashContainer>> subscriber) {
                try {
                    List<StashContainer> containers = Stash.getOpenedContainers();
                    subscriber.onNext(containers);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Parametric convenience wrapper for {@link Stash#pack(String, StashContainer)}.
     *
     * @param container A {@link StashContainer} object specifying a directory to be compressed.
     * @param password  An optional password.
     * @return upon completion, the resulting archive file.
     */
    @NonNull
    public static Observable<File> pack(@NonNull final StashContainer container, @Nullable final String password) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    // The password may be null and is passed to Stash.pack exactly as given.
                    subscriber.onNext(Stash.pack(password, container));
                    subscriber.onCompleted();
                } catch (IOException | ArchiveException | CryptoIncorrectPasswordException | CryptoException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Parametric convenience method for {@link Stash#unpack(String, File, File)}.
     *
     * @param password        An optional password.
     * @param containerFile   A reference to the container.
     * @param destinationPath A reference to the data directory containing all the opened containers.
     * @return upon completion, the resulting {@link StashContainer} object.
     */
    @NonNull
    public static Observable<StashContainer> unpack(@Nullable final String password,
                                                    @NonNull final File containerFile,
                                                    @NonNull final File destinationPath) {
        return Observable.create(new Observable.OnSubscribe<StashContainer>() {
            @Override
            public void call(Subscriber<? super StashContainer> subscriber) {
                try {
                    StashContainer container = Stash.unpack(password, containerFile, destinationPath);
                    subscriber.onNext(container);
                    subscriber.onCompleted();
                } catch (IOException | ArchiveException | CryptoIncorrectPasswordException | CryptoException e) {
                    // A wrong password surfaces as CryptoIncorrectPasswordException, kept apart
                    // from other CryptoException failures, so subscribers can tell them apart in
                    // onError.
                    subscriber.onError(e);
                }
            }
        });
    }
}
