package org.daldaren.scl.compiler.module.options;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fingerprints of compiler inputs: {@link #classOutputOf} identifies the class
 * output (directory or jar) that given classes were loaded from, and
 * {@link #digest} hashes a list of text parts.
 *
 * <p>
 * Every fingerprint fails soft: a piece that cannot be read, or that was
 * modified during this run, produces {@link #UNKNOWN} (or null for a single
 * class file stamp) instead of raising. Class output roots are canonicalized to
 * real paths where possible, so that different names of the same directory map
 * to the same cached fingerprint.
 * </p>
 */
public final class StoreFingerprints {
    /** The fingerprint of a piece that could not be fingerprinted correctly. */
    public static final String UNKNOWN = "unknown:" + UUID.randomUUID();

    /**
     * Modification times below this instant are trusted: it is the start of this
     * process minus a margin. A file modified after it may still be being written.
     */
    private static final long START_MARGIN_MILLIS = 2000;
    private static final long TRUSTED_BEFORE = trustedBefore();

    private static final ConcurrentHashMap<Path, String> CLASS_OUTPUT = new ConcurrentHashMap<>();

    private StoreFingerprints() {
    }

    private static long trustedBefore() {
        try {
            Optional<Instant> start = ProcessHandle.current().info().startInstant();
            // If the process start time is unavailable, Long.MIN_VALUE makes every file count as
            // modified during this run, so every stamp comes out null and every class output
            // fingerprint comes out UNKNOWN.
            return start.isPresent() ? start.get().toEpochMilli() - START_MARGIN_MILLIS : Long.MIN_VALUE;
        } catch (Throwable ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * The class path root that {@code cls} was loaded from: the directory that
     * holds its package tree or the jar file that contains it, or null if it
     * cannot be determined.
     */
    public static Path classOutputRoot(Class<?> cls, URL classResource) {
        if (classResource == null)
            return null;
        try {
            String protocol = classResource.getProtocol();
            if ("file".equals(protocol)) {
                Path path = Paths.get(classResource.toURI());
                String name = cls.getName();
                // One level up for each package segment
                for (int i = name.indexOf('.'); i >= 0; i = name.indexOf('.', i + 1))
                    path = path.getParent();
                return path.getParent();
            }
            if ("jar".equals(protocol))
                return jarFile(classResource);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The file behind {@code jar:file:…!/entry}, or null if it is not a file.
     */
    private static Path jarFile(URL jarUrl) throws Exception {
        String s = jarUrl.toString();
        int separator = s.indexOf("!/");
        if (separator < 0)
            return null;
        // For example, jar:file:/lib/x.jar!/a/B.class yields file:/lib/x.jar. A jar reached
        // through any scheme other than file gives null.
        URL jar = new URL(s.substring("jar:".length(), separator));
        if (!"file".equals(jar.getProtocol()))
            return null;
        return Paths.get(jar.toURI());
    }

    /**
     * A stamp for one class file or the jar that holds it: its kind, size and
     * modification time. Returns null if the file cannot be read or was modified
     * during this run.
     */
    public static String classFileStamp(URL resolved) {
        if (resolved == null)
            return null;
        try {
            Path file;
            String kind;
            if ("file".equals(resolved.getProtocol())) {
                file = Paths.get(resolved.toURI());
                kind = "F:";
            } else if ("jar".equals(resolved.getProtocol())) {
                file = jarFile(resolved);
                kind = "J:";
            } else {
                return null;
            }
            if (file == null)
                return null;
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            if (modifiedDuringThisRun(attrs))
                return null;
            // The kind prefix keeps a loose file apart from a jar with the same size and time. For
            // a jar, the whole archive is stamped, not the entry.
            return kind + attrs.size() + ":" + attrs.lastModifiedTime().toMillis();
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean modifiedDuringThisRun(BasicFileAttributes attrs) {
        return attrs.lastModifiedTime().toMillis() >= TRUSTED_BEFORE;
    }

    /**
     * The URL of the class file that defines {@code cls}.
     */
    public static URL classResource(Class<?> cls) {
        String name = cls.getName();
        // getResource resolves the simple name against the class's own package. For a class
        // without a package, lastIndexOf gives -1, so the whole name is used. A nested class keeps
        // its $ name, which matches its file.
        return cls.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
    }

    /**
     * Fingerprints the class output at {@code root}: a hash of the relative paths,
     * sizes and modification times of every file under it. Returns
     * {@link #UNKNOWN} instead of raising when {@code root} cannot be read. Results
     * are cached per canonical root.
     */
    public static String classOutput(Path root) {
        // Every result, UNKNOWN included, is kept for the life of the process, so later changes
        // under a root are not seen.
        return CLASS_OUTPUT.computeIfAbsent(canonical(root), StoreFingerprints::computeClassOutput);
    }

    /**
     * The real path when it can be resolved, otherwise the normalized absolute
     * path.
     */
    static Path canonical(Path root) {
        try {
            return root.toRealPath();
        } catch (IOException | RuntimeException e) {
            // A root that does not exist cannot be resolved here, and its fingerprint then becomes
            // UNKNOWN.
            return root.toAbsolutePath().normalize();
        }
    }

    /**
     * Fingerprints the class output roots of the given classes.
     */
    public static String classOutputOf(Class<?>... classes) {
        TreeSet<String> parts = new TreeSet<>();
        for (Class<?> cls : classes) {
            Path root = classOutputRoot(cls, classResource(cls));
            // UNKNOWN carries a random UUID chosen per process, so a fingerprint containing it
            // never matches one from another run. The TreeSet drops duplicate roots and makes the
            // result independent of the order of the classes.
            parts.add(root == null ? UNKNOWN : classOutput(root));
        }
        return digest(new ArrayList<>(parts));
    }

    /**
     * Hashes the given parts in order, each as a four byte length followed by its
     * UTF-8 bytes, so that different splits of the same text cannot produce the same
     * fingerprint.
     */
    public static String digest(List<String> parts) {
        MessageDigest md = sha256();
        for (String part : parts) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            // The length is written big-endian, so the parts "ab","c" hash 00 00 00 02 'a' 'b' 00
            // 00 00 01 'c', which differs from "a","bc".
            md.update(new byte[] { (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                    (byte) (bytes.length >>> 8), (byte) bytes.length });
            md.update(bytes);
        }
        return hex(md.digest());
    }

    /**
     * The fingerprint of a single class path root. Never raises.
     */
    private static String computeClassOutput(Path root) {
        try {
            if (Files.isRegularFile(root)) {
                /* A jar or zip file is fingerprinted as a whole. */
                BasicFileAttributes attrs = Files.readAttributes(root, BasicFileAttributes.class);
                if (modifiedDuringThisRun(attrs))
                    return UNKNOWN;
                return digest(Collections.singletonList(
                        root.toAbsolutePath() + "|" + attrs.size() + "|" + attrs.lastModifiedTime().toMillis()));
            }
            if (!Files.isDirectory(root))
                return UNKNOWN;
            /*
             * The absolute root path comes first, followed by one root relative
             * entry per file.
             */
            ArrayList<String> entries = new ArrayList<>();
            entries.add(root.toAbsolutePath().toString());
            /*
             * A file or directory modified during this run makes the fingerprint
             * unknown.
             */
            boolean[] modified = new boolean[1];
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The root directory itself is checked here as well.
                    if (!modifiedDuringThisRun(Files.readAttributes(dir, BasicFileAttributes.class)))
                        return FileVisitResult.CONTINUE;
                    modified[0] = true;
                    return FileVisitResult.TERMINATE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (modifiedDuringThisRun(attrs)) {
                        modified[0] = true;
                        return FileVisitResult.TERMINATE;
                    }
                    // Separators are unified so relative entries read alike on every platform.
                    entries.add(root.relativize(file).toString().replace('\\', '/')
                            + "|" + attrs.size() + "|" + attrs.lastModifiedTime().toMillis());
                    return FileVisitResult.CONTINUE;
                }
            });
            if (modified[0])
                return UNKNOWN;
            // Index 0 stays in place so the root path is always hashed first.
            Collections.sort(entries.subList(1, entries.size()));
            /* Sorting happens before hashing, so the directory listing order cannot matter. */
            return digest(entries);
        } catch (IOException ignored) {
            return UNKNOWN;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte x : bytes)
            sb.append(Character.forDigit((x >>> 4) & 15, 16))
                    .append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}
