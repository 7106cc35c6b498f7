package org.daldaren.scl.compiler.module.repository;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the validated SCL modules of one directory in a single pack,
 * <code>modules.sclp</code>.
 * <p>
 * {@link #put} only keeps the encoded record in memory; the pending records are
 * written together with what is already in the pack into a new pack by a single
 * background writer, once no put has arrived for a quiet period or at the latest
 * after a maximum delay. The new pack is written into a temporary file that is then
 * atomically moved over the old one. Records in the pack that are in another format
 * are dropped on the next write.
 */
public final class ModuleStore {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleStore.class);

    /** How long no put must arrive before the pending modules are written. */
    public static final long QUIET_MILLIS = 2000;
    /** The longest any put is kept unwritten. */
    public static final long MAX_DELAY_MILLIS = 60_000;
    /** How many times a failed move of the temporary file over the pack is retried. */
    private static final int MOVE_RETRIES = 5;
    /** Waited first, the waits double from it. */
    private static final long FIRST_RETRY_MILLIS = 20;
    /** Only temporary files older than this are deleted as left over. */
    private static final long STALE_TEMP_MILLIS = 60_000;

    private static final String LEGACY_SUFFIX = ".sclm";
    private static final String TEMP_PREFIX = "modules.sclp.";
    private static final String TEMP_SUFFIX = ".tmp";

    /** How long {@link #forget} waits for the final flush. */
    private static final long FORGET_TIMEOUT_MILLIS = 60_000;

    /** Marks that no put is waiting for a write. */
    private static final long NONE = Long.MIN_VALUE;

    /** The write delays in nanoseconds; {@link #setDelays} changes them. */
    private static volatile long quietNanos = TimeUnit.MILLISECONDS.toNanos(QUIET_MILLIS);
    private static volatile long maxDelayNanos = TimeUnit.MILLISECONDS.toNanos(MAX_DELAY_MILLIS);

    /** A hook that is run between the writing of a temporary file and the move. */
    private static volatile Runnable beforeMove;

    /** The stores by canonical directory, shared by everything in the process. */
    private static final ConcurrentHashMap<Path, ModuleStore> STORES = new ConcurrentHashMap<>();

    public static final String LOCATION_DIRECTORY = "scl";
    public static final String STORE_DIRECTORY    = ".validated";

    private final Path directory;

    /**
     * The location's {@code scl} directory whose loose files this store deletes, or
     * {@code null} when the directory is not a location's {@code scl/.validated}.
     */
    private final Path owned;

    /** The pack that is written there. */
    private final Path pack;

    /**
     * The encoded records by module name that are not written into the pack yet.
     */
    private final ConcurrentHashMap<String, byte[]> pending = new ConcurrentHashMap<>();

    /**
     * Set once the clean-up of {@link #owned} has been scheduled.
     */
    private final AtomicBoolean ownedCleaned = new AtomicBoolean();

    /**
     * The last read state of the pack, or {@code null} when it has not been read or the
     * garbage-collector has cleared it.
     */
    private volatile SoftReference<StorePack> snapshot;

    /** Guards reading and replacing the {@link #snapshot}. */
    private final Object snapshotLock = new Object();

    /**
     * Whether a failed read has already been logged at the info level; later failures
     * are logged at the debug level.
     */
    private boolean unreadableLogged;

    /** Whether a tick of this store is scheduled on the writer. */
    private final AtomicBoolean scheduled = new AtomicBoolean();

    /**
     * The time of the most recent put; the writer postpones the write while newer
     * puts arrive.
     */
    private volatile long lastPut;

    /**
     * When the oldest put waiting for a write was made, or {@link #NONE}.
     */
    private final AtomicLong firstUnflushed = new AtomicLong(NONE);

    /**
     * Set when the directory cannot be written; puts are refused from then on.
     */
    private volatile boolean writesDisabled;

    /** Set by {@link #forget}. */
    private volatile boolean forgotten;

    /** Whether the leftover files have been cleaned up after the first write. */
    private boolean cleanedUp;

    /**
     * The one writing thread, daemon and low priority.
     */
    private static final class Writer {

        /** The writer thread; {@link #onWriter} runs tasks directly when already on it. */
        static volatile Thread thread;

        static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread t = new Thread(runnable, "SCL module store writer");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            // The thread is remembered so that onWriter can tell when it already runs on it.
            thread = t;
            return t;
        });

        static {
            EXECUTOR.setRemoveOnCancelPolicy(true);
        }
    }

    private ModuleStore(Path directory) {
        this.directory = directory;
        this.owned = ownedDirectoryOf(directory);
        this.pack = directory.resolve(StorePack.FILE_NAME);
    }

    /** Get the store of a directory, shared by everything in the process. */
    public static ModuleStore of(Path directory) {
        // There is one store per canonical directory. scheduleClearing runs on every call but
        // clears only once.
        return scheduleClearing(STORES.computeIfAbsent(canonical(directory), ModuleStore::new));
    }

    /**
     * Returns the {@code scl} directory when the directory is a location's
     * {@code scl/.validated}, otherwise {@code null}.
     */
    private static Path ownedDirectoryOf(Path directory) {
        Path parent       = directory.getParent();
        Path name         = directory.getFileName();
        Path parentName   = parent == null ? null : parent.getFileName();
        return (name != null && parentName != null
                && STORE_DIRECTORY.equalsIgnoreCase  (name      .toString())
                && LOCATION_DIRECTORY.equalsIgnoreCase(parentName.toString())) ? parent : null;
    }

    /** Get the directory into which a location gets its modules. */
    public static Path directoryOf(Path location) {
        return location.resolve(LOCATION_DIRECTORY).resolve(STORE_DIRECTORY);
    }

    /**
     * Get the store of a location.
     */
    public static ModuleStore ofLocation(Path location) {
        return of(directoryOf(location));
    }

    private static ModuleStore scheduleClearing(ModuleStore store) {
        // only once per store and not synchronously
        Path owned        = store.owned;
        if      (owned !=  null
                && store.ownedCleaned.compareAndSet(false, true)) {
            try {
                // The clean-up runs on the writer, off the caller's thread. A rejected task is
                // only logged and never retried, because the flag stays set.
                Writer.EXECUTOR.execute(() ->
                        clearOwned(owned));
            }
            catch (Throwable t) {
                LOGGER.debug("Could not schedule the clean-up of " + owned + ": " + t);
            }
        }
        return store;
    }

    private static void createDirectory(Path directory) throws IOException {
        try {
            Files.createDirectory(directory);
        }
        catch (FileAlreadyExistsException e) {
            // An existing path is accepted only when it is a directory.
            if (!Files.isDirectory(directory))
                throw e;
        }
    }

    /** Deletes the regular files directly in the directory. */
    private static void clearOwned(Path owned) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(owned)) {
            for (Path file : files) {
                try {
                    if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                        Files.deleteIfExists(file);
                } catch (IOException e) {
                    LOGGER.debug("Could not delete " + file + ": " + e);
                }
            }
        }
        catch (NoSuchFileException ignore) {}
        catch (IOException e) {
            LOGGER.debug("Could not clean up " + owned + ": " + e);
        }
        catch (OutOfMemoryError e) {
            throw e;
        }
        catch (Throwable t) {
            LOGGER.debug("Could not clean up " + owned + ": " + t, t);
        }
    }

    /**
     * Resolves the existing part of the directory to its real path, so that different
     * forms of one directory share a store.
     */
    private static Path canonical(Path directory) {
        // For example, take /a/b/../c/d where /a is a link to /x and /a/c does not exist.
        // Normalizing gives /a/c/d, c and d are pushed as missing, /a resolves to /x, and the key
        // becomes /x/c/d.
        Path path = directory.toAbsolutePath().normalize();
        // the missing tail is resolved onto the real path of the nearest existing ancestor
        ArrayDeque<Path> missing = new ArrayDeque<>();
        Path existing = path;
        while (existing != null && !Files.exists(existing)) {
            missing.push(existing.getFileName());
            existing = existing.getParent();
        }
        if (existing == null)
            return path;
        try {
            Path result = existing.toRealPath();
            while (!missing.isEmpty())
                result = result.resolve(missing.pop());
            return result;
        }
        catch (IOException e) {
            return path;
        }
    }

    public Path getDirectory() {
        return directory;
    }

    public Path getPackPath() {
        return pack;
    }

    public boolean isForgotten() {
        return forgotten;
    }

    public boolean isWritable() {
        return !writesDisabled;
    }

    public int pendingCount() {
        return pending.size();
    }

    /**
     * The stored record of a module: a pending put first, otherwise the pack's.
     */
    public StorePack.Slice entry(String moduleName) {
        // A pending put shadows the pack, so a module reads back as put before it is written.
        byte[] put = pending.get(moduleName);
        if (put != null)
            return new StorePack.Slice(put);
        return snapshot().entry(moduleName);
    }

    /** The pack as last read, read again when it is not cached; an unreadable pack gives an empty one. */
    private StorePack snapshot() {
        SoftReference<StorePack> ref = snapshot;
        StorePack result = ref == null ? null : ref.get();
        if (result != null)
            return result;
        // Checked again under the lock so that only one thread reads the file after the soft
        // reference is cleared.
        synchronized (snapshotLock) {
            ref = snapshot;
            result = ref == null ? null : ref.get();
            if (result == null) {
                try {
                    result = readPack();
                } catch (IOException e) {
                    // unreadableLogged is only touched under snapshotLock.
                    if (!unreadableLogged) {
                        unreadableLogged = true;
                        LOGGER.info("The SCL module store " + pack + " cannot be read; nothing is loaded "
                                + "from it until it can be: " + e);
                    } else
                        LOGGER.debug("The SCL module store " + pack + " cannot be read: " + e);
                    // The empty result is not cached, so the next lookup tries the file again.
                    return StorePack.EMPTY;
                }
                snapshot = new SoftReference<>(result);
            }
            return result;
        }
    }

    /** Reads the pack; a missing, oversized or damaged pack is taken as empty. */
    private StorePack readPack() throws IOException {
        byte[] bytes;
        try {
            long size = Files.size(pack);
            // A file larger than the largest pack is taken as damaged and is not read into a byte
            // array.
            if (size > StorePack.MAX_SIZE) {
                LOGGER.info("The SCL module store " + pack + " is damaged (" + size + " bytes, larger "
                        + "than a pack can be); it is taken as empty");
                return StorePack.EMPTY;
            }
            bytes = Files.readAllBytes(pack);
        } catch (NoSuchFileException ignore) {
            return StorePack.EMPTY;
        } catch (IOException | OutOfMemoryError e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
        try {
            return StorePack.parse(bytes);
        } catch (StorePack.Damaged e) {
            LOGGER.info("The SCL module store " + pack + " is damaged (" + e.reason + "); "
                    + "it is taken as empty");
            return StorePack.EMPTY;
        } catch (RuntimeException e) {
            LOGGER.info("The SCL module store " + pack + " is damaged (" + e + "); "
                    + "it is taken as empty");
            return StorePack.EMPTY;
        }
    }

    /**
     * Keeps a module's encoded record in memory and schedules its write.
     *
     * @return was the record put
     */
    public boolean put(String moduleName, byte[] encoded) {
        try {
            if (writesDisabled)
                return false;
            pending.put(moduleName, encoded);
            long now = System.nanoTime();
            lastPut = now;
            // Only the first put after a write sets this. Later puts keep the oldest time so that
            // the maximum delay counts from it.
            firstUnflushed.compareAndSet(NONE, now);
            // At most one tick per store is scheduled. Later puts only move lastPut, and the tick
            // reschedules itself.
            if (scheduled.compareAndSet(false, true))
                schedule(quietNanos);
            return true;
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.debug("The SCL module store did not take " + moduleName + ": " + t, t);
            return false;
        }
    }

    private void schedule(long delayNanos) {
        Writer.EXECUTOR.schedule(this::tick, delayNanos, TimeUnit.NANOSECONDS);
    }

    private void tick() {
        boolean flush = false;
        try {
            long now    = System.nanoTime();
            long due    = lastPut + quietNanos;
            long first  = firstUnflushed.get();
            // nanoTime values are compared by their difference
            if (first  != NONE && first + maxDelayNanos - due < 0)
                due     = first + maxDelayNanos;
            if (due - now > 0)
                schedule(due - now);
            else
                flush = true;
        } catch (Throwable ignore) {
            flush = true;
        } finally {
            // The flag is cleared before the flush, not after. A put that arrives while the flush
            // runs then schedules its own tick; otherwise it would see the flag still set, and its
            // record would wait for some later put.
            if (flush)
                // the next put schedules a new tick
                scheduled.set(false);
        }
        if (flush)
            flush();
    }

    private void flush() {
        try {
            // This is reset before pending is copied. A put after the reset either lands in this
            // write or starts a new wait. Resetting after the copy could erase the time of a put
            // the copy missed.
            firstUnflushed.set(NONE);
        if (pending.isEmpty())
            return;
        HashMap<String, byte[]> flushed = new HashMap<>(pending);
        // Checked again on the copy, because another thread can clear pending between the first
        // check and the copy.
        if (flushed.isEmpty())
            return;
        if (writesDisabled) {
            dropPending(flushed);
            return;
        }
        try {
            // createDirectory does not create parents, so the scl directory is made before its
            // .validated child.
            if (owned != null)
                createDirectory(owned);
            createDirectory(directory);
        } catch (IOException e) {
            disableWrites(e);
            return;
        }
        StorePack disk;
        try {
            disk = readPack();
        } catch (IOException e) {
            LOGGER.info("The SCL module store " + pack + " was not written, " + flushed.size()
                + " modules stay pending: it cannot be read now: " + e);
            // Writing now would build the pack without the records already on disk and lose them.
            // The records stay pending for the next put or flushAll; no tick is scheduled here.
            return;
        }
        TreeMap<String, StorePack.Slice> entries = new TreeMap<>();
        int otherFormat          = 0;
        // Disk records of flushed modules are skipped, because the flushed record replaces them.
        for (int i = 0; i < disk.size(); i++) {
            if (flushed.containsKey(disk .name(i)))
                continue;
            StorePack.Slice slice = disk.slice(i);
            if (StoreFile.isOtherFormat(slice.bytes, slice.offset, slice.length))
                otherFormat++;
            else
                entries.put(disk.name(i),slice);
        }
        if (otherFormat > 0)
            LOGGER.info("The SCL module store " + pack + " drops " + otherFormat
                    + " modules stored in another format");
        for (Map.Entry<String, byte[]> e : flushed.entrySet())
            entries.put(e.getKey(), new StorePack.Slice(e.getValue()));
        byte[] bytes;
        try {
            bytes = StorePack.encodeSlices(entries);
        } catch (StorePack.TooLarge e) {
            LOGGER.info("The SCL module store " + pack + " was not written: " + e.getMessage()
                    + "; " + flushed.size() + " modules are dropped from it");
            // The same records would give an oversized pack on every retry, so they are dropped
            // rather than kept pending.
            dropPending(flushed);
            return;
        }
        Path temp;
        try {
            // The temporary file is made in the pack's own directory so that the atomic move stays
            // within one file system.
            temp = Files.createTempFile(directory, TEMP_PREFIX, TEMP_SUFFIX);
        } catch (IOException e) {
            disableWrites(e);
            return;
        }
        try {
            Files.write(temp, bytes);
            // The hook runs on the writer thread. An exception from it skips the move, deletes the
            // temporary file and leaves the records pending.
            Runnable hook = beforeMove;
            if (hook != null)
                hook.run();
            move(temp);
        } catch (AtomicMoveNotSupportedException e) {
            disableWrites(e);
            return;
        } catch (IOException e) {
            LOGGER.info("The SCL module store " + pack + " was not written, " + flushed.size()
                    + " modules stay pending: " + e);
            return;
        } finally {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignore) {}
        }
        // The snapshot is taken from the bytes just written, so the pack is not read back.
        StorePack written = StorePack.parse(bytes);
        synchronized (snapshotLock) {
            snapshot = new SoftReference<>(written);
        }
        // only the records that were written leave pending; newer puts of the same modules stay
        for (Map.Entry<String, byte[]> e : flushed.entrySet())
            pending.remove(e.getKey(), e.getValue());
        LOGGER.debug("Wrote " + flushed.size() + " modules into the SCL module store " + pack);
        // the loose files of the older format and stale temporaries are deleted after the first write
        if (!cleanedUp) {
            cleanedUp = true;
            cleanUp();
        }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.debug("The SCL module store " + pack + " was not written: " + t, t);
        }
    }

    /**
     * Moves the temporary file over the pack, retrying file system failures with
     * doubling waits.
     */
    private void move(Path temp) throws IOException {
        long wait = FIRST_RETRY_MILLIS;
        int retry = 0;
        while (true) {
            try {
                // Readers see either the old pack or the new one, never a partly written file.
                Files.move(temp, pack, StandardCopyOption.ATOMIC_MOVE,
                                       StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (NoSuchFileException | AtomicMoveNotSupportedException e) {
                // these are not retried
                throw e;
            } catch (FileSystemException e) {
                // With five retries the waits are 20, 40, 80, 160 and 320 ms, about 0.6 s in all,
                // before the last failure is thrown.
                if (retry >= MOVE_RETRIES)
                    throw e;
                try {
                    Thread.sleep(wait);
                    wait *= 2;
                    retry++;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while retrying the replace", interrupted);
                }
            }
        }
    }

    /**
     * Only entries still holding the dropped arrays are removed, so records put since the copy
     * stay pending.
     */
    private void dropPending(Map<String, byte[]> flushed) {
        for (Map.Entry<String, byte[]> e : flushed.entrySet())
            pending.remove(e.getKey(), e.getValue());
    }

    private void disableWrites(IOException e) {
        writesDisabled = true;
        LOGGER.info("The SCL module store " + directory + " cannot be written; "
                + "no module is stored there until a restart: " + e);
        // The pending records are dropped because no later write can take them.
        pending.clear();
    }

    /**
     * Deletes the loose {@code .sclm} files and stale temporary files of the directory.
     */
    private void cleanUp() {
        // Younger temporary files are left alone, as they may belong to a write still under way.
        long staleBefore = System.currentTimeMillis() - STALE_TEMP_MILLIS;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    if (!Files.isRegularFile(file))
                        continue;
                    boolean old     = name.endsWith(LEGACY_SUFFIX);
                    boolean orphan  = name.startsWith (TEMP_PREFIX)
                                   && name.endsWith(TEMP_SUFFIX)
                                   && Files.getLastModifiedTime(file).toMillis() < staleBefore;
                    if (old || orphan)
                        Files.deleteIfExists(file);
                } catch (IOException e) {
                    LOGGER.debug("Could not clean up " + file + ": " + e);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not clean up the SCL module store " + directory + ": " + e);
        }
    }

    /**
     * Writes the pending modules of all stores on the writer.
     *
     * @return whether no store has pending modules left
     */
    public static boolean flushAll(long timeoutMillis) {
        ArrayList<ModuleStore> stores = new ArrayList<>();
        for (ModuleStore store : STORES.values())
            if (!store.pending.isEmpty())
                stores.add(store);
        if (stores.isEmpty())
            return true;
        // Running the flushes on the writer keeps them from overlapping a tick's flush of the same
        // store. On a timeout, false is returned while the flushes go on.
        if (!onWriter(() -> {
            for (ModuleStore store : stores)
                store.flush();
        }, timeoutMillis))
            return false;
        // Records can remain after a failed write or because puts arrived in the meantime.
        for (ModuleStore store : stores)
            if (!store.pending.isEmpty())
                return false;
        return true;
    }

    /**
     * Removes the store of a directory: its pending modules are flushed on the writer,
     * then it is marked forgotten and its pending modules and snapshot are dropped.
     */
    public static void forget(Path directory) {
        // The store is removed first, so a later of() for this directory gets a new store.
        ModuleStore store = STORES.remove(canonical(directory));
        if (store == null)
            return;
        store.forgotten = true;
        // The final flush is queued behind any write already on the writer. If it times out or
        // fails, the pending records are still cleared below and are lost.
        onWriter(store::flush, FORGET_TIMEOUT_MILLIS);
        store.pending.clear();
        synchronized (store.snapshotLock) {
            store.snapshot = null;
        }
    }

    public static void setDelays(long quietMillis, long maxDelayMillis) {
        // Ticks already scheduled pick up the new values, since each tick reads them when it runs.
        quietNanos    = TimeUnit.MILLISECONDS.toNanos(quietMillis);
        maxDelayNanos = TimeUnit.MILLISECONDS.toNanos(maxDelayMillis);
    }

    public static void setBeforeMove(Runnable hook) {
        beforeMove = hook;
    }

    /**
     * Runs the task on the writer, directly when already on it.
     *
     * @return whether the task finished within the timeout
     */
    private static boolean onWriter(Runnable task, long timeoutMillis) {
        // A task submitted from the single writer thread and then waited for would never start,
        // because the waiting thread is the one that must run it.
        if (Thread.currentThread() == Writer.thread) {
            task.run();
            return true;
        }
        Future<?> done = Writer.EXECUTOR.submit(task);
        try {
            done.get(timeoutMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "ModuleStore@" + directory;
    }
}
