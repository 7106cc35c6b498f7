package org.daldaren.scl.compiler.module.repository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a compile depended upon: each Java class it resolved, stamped, and each module
 * lookup it made, fingerprinted.
 */
public final class StoreRecord
{
    /** The stamp of a class that was not found. */
    public static final String ABSENT = "A";
    /** The stamp of a class loaded by the bootstrap or platform class loader. */
    public static final String JDK = "JDK";

    public static final class Unrecorded extends Exception
    {
        private static final long serialVersionUID = 1L;

        public Unrecorded(String reason)
        {
            // No suppressed exceptions and no stack trace are recorded, so throwing one is cheap.
            // The reason message is all it carries.
            super(reason, null, false, false);
        }
    }

    private final java.util.TreeMap<String, Class<?>> classes = new java.util.TreeMap<>();
    private boolean recording;
    /** The first reason the recording cannot be trusted, or null. */
    private String unrecorded;
    private final java.util.TreeMap<Lookup, org.daldaren.scl.compiler.module.LookupFingerprints> lookups =
        new java.util.TreeMap<>();
    private boolean recordingLookups;

    private static final class Lookup implements Comparable<Lookup>
    {
        final String module;
        final org.daldaren.scl.compiler.module.LookupKind kind;
        final String name;

        Lookup(String module, org.daldaren.scl.compiler.module.LookupKind kind, String name)
        {
            this.module = module;
            this.kind = kind;
            this.name = name;
        }

        @Override
        public int compareTo(Lookup o)
        {
            // Lookups sort by module, then kind, then name. This order fixes the order of the
            // arrays in a LookupRecord. Kinds compare by their declaration order.
            int cmp = module.compareTo(o.module);
            if (cmp == 0)
                cmp = kind.compareTo(o.kind);
            if (cmp == 0)
                cmp = name.compareTo(o.name);
            return cmp;
        }

        @Override
        public boolean equals(Object obj)
        {
            // This agrees with compareTo and with hashCode, which hashes the same three fields.
            // None of the three may be null.
            return obj instanceof Lookup && compareTo((Lookup) obj) == 0;
        }

        @Override
        public int hashCode()
        {
            return (module.hashCode() * 31 + kind.hashCode()) * 31 + name.hashCode();
        }
    }

    /** We start recording Java lookups. */
    public void recordingJava()
    {
        recording = true;
    }

    /** One Java lookup: the answer may be null, if the class was not found. */
    public void javaClass(String name, Class<?> found)
    {
        if (classes.containsKey(name))
        {
            // Answers are compared by identity. The same name resolving to another Class object,
            // or once to a class and once to null, counts as two answers. Two misses agree.
            if (classes.get(name) != found)
                unrecorded("the lookup of " + name + " gave two answers");
        }
        else
            classes.put(name, found);
    }

    public synchronized void unrecorded(String reason)
    {
        // Only the first reason is kept; later ones are dropped.
        if (unrecorded == null)
            unrecorded = reason;
    }

    private synchronized String unrecordedReason()
    {
        return unrecorded;
    }

    /** We start recording module lookups. */
    public void recordingLookups()
    {
        recordingLookups = true;
    }

    /**
     * One module lookup. The same lookup answered by a different set of fingerprints makes
     * the recording untrustworthy.
     */
    public synchronized void lookup(String module, org.daldaren.scl.compiler.module.LookupFingerprints answers,
        org.daldaren.scl.compiler.module.LookupKind kind, String name)
    {
        org.daldaren.scl.compiler.module.LookupFingerprints previous =
            lookups.putIfAbsent(new Lookup(module, kind, name), answers);
        // Compared by identity, so a distinct object that would fingerprint the same still makes
        // the recording untrustworthy.
        if (previous != null && previous != answers)
            unrecorded("the module " + module + " was two modules");
    }

    /** Parallel arrays of the recorded module lookups and their fingerprints. */
    public static final class LookupRecord
    {
        public static final LookupRecord EMPTY =
            new LookupRecord(new String[0], new org.daldaren.scl.compiler.module.LookupKind[0],
                new String[0], new String[0]);

        public final String[] modules;
        public final org.daldaren.scl.compiler.module.LookupKind[] kinds;
        public final String[] names;
        public final String[] fingerprints;

        public LookupRecord(String[] modules, org.daldaren.scl.compiler.module.LookupKind[] kinds,
            String[] names, String[] fingerprints)
        {
            // The four arrays are parallel: entry i of each describes the same lookup.
            if (kinds.length != modules.length || names.length != modules.length
                || fingerprints.length != modules.length)
                throw new IllegalArgumentException("the lists of a lookup record differ in length");
            this.modules = modules;
            this.kinds = kinds;
            this.names = names;
            this.fingerprints = fingerprints;
        }

        public int size()
        {
            return modules.length;
        }

        /**
         * i must lie between 0 and size() - 1.
         */
        public String describe(int i)
        {
            return modules[i] + " " + kinds[i] + " " + names[i];
        }
    }

    /** @throws Unrecorded if recording was missed, the recording cannot be trusted, or a
     *  fingerprint could not be made. */
    public LookupRecord lookupRecord() throws Unrecorded
    {
        if (!recordingLookups)
            throw new Unrecorded("its module lookups were not recorded");
        String reason = unrecordedReason();
        if (reason != null)
            throw new Unrecorded(reason);
        java.util.Map<Lookup, org.daldaren.scl.compiler.module.LookupFingerprints> made;
        // The map is copied under the lock so that fingerprints, which may be slow or throw, are
        // made without holding it.
        synchronized (this)
        {
            made = new java.util.TreeMap<>(lookups);
        }
        String[] modules = new String[made.size()];
        String[] names = new String[modules.length];
        String[] fingerprints = new String[modules.length];
        org.daldaren.scl.compiler.module.LookupKind[] kinds =
            new org.daldaren.scl.compiler.module.LookupKind[modules.length];
        int i = 0;
        for (java.util.Map.Entry<Lookup, org.daldaren.scl.compiler.module.LookupFingerprints> e : made.entrySet())
        {
            Lookup key = e.getKey();
            // The fingerprint is made now, from the answers kept when the lookup was first
            // recorded.
            String fingerprint = fingerprint(e.getValue(), key.kind, key.name);
            if (fingerprint == null)
                throw new Unrecorded("the lookup of " + key.kind + " " + key.name + " in " + key.module
                    + " cannot be described");
            modules[i] = key.module;
            kinds[i] = key.kind;
            names[i] = key.name;
            fingerprints[i] = fingerprint;
            i++;
        }
        return new LookupRecord(modules, kinds, names, fingerprints);
    }

    /** The fingerprint of one lookup, or null if making it threw anything but OutOfMemoryError. */
    static String fingerprint(org.daldaren.scl.compiler.module.LookupFingerprints answers,
        org.daldaren.scl.compiler.module.LookupKind kind, String name)
    {
        try
        {
            return answers.fingerprint(kind, name);
        }
        catch (OutOfMemoryError t)
        {
            throw t;
        }
        catch (Throwable t)
        {
            // Any other failure, errors included, is logged and becomes null, which the caller
            // reports as Unrecorded.
            LOGGER.debug("The fingerprint of " + kind + " " + name + " in " + answers + " threw", t);
            return null;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreRecord.class);

    public static final class JavaRecord
    {
        public final String[] names;
        public final String[] stamps;

        JavaRecord(String[] names, String[] stamps)
        {
            this.names = names;
            this.stamps = stamps;
        }
    }

    /**
     * @throws Unrecorded if recording was missed, the recording cannot be trusted, or a
     *  class cannot be stamped.
     */
    public JavaRecord javaRecord(org.daldaren.scl.compiler.module.options.StoredModuleSupport support)
        throws Unrecorded
    {
        if (!recording)
            throw new Unrecorded("its Java lookups were not recorded");
        String reason = unrecordedReason();
        if (reason != null)
            throw new Unrecorded(reason);
        java.util.List<String> names = new java.util.ArrayList<>(classes.size());
        java.util.List<String> stamps = new java.util.ArrayList<>(classes.size());
        // The map is sorted, so names and stamps come out in name order.
        for (java.util.Map.Entry<String, Class<?>> e : classes.entrySet())
        {
            Class<?> cls = e.getValue();
            // A class that was not found stamps as ABSENT without asking the support.
            String stamp = cls == null ? ABSENT : stamp(support, cls);
            if (stamp == null)
                throw new Unrecorded("class " + e.getKey() + " cannot be stamped");
            names.add(e.getKey());
            stamps.add(stamp);
        }
        return new JavaRecord(names.toArray(new String[names.size()]),
            stamps.toArray(new String[stamps.size()]));
    }

    /**
     * A Java class's stamp in the given loader right now: ABSENT if it is not found, null if
     * it cannot be stamped.
     */
    static String currentStamp(org.daldaren.scl.compiler.module.options.StoredModuleSupport support,
        ClassLoader loader, String name)
    {
        Class<?> cls;
        try
        {
            // Only ClassNotFoundException becomes ABSENT; any other failure to load propagates.
            cls = loader.loadClass(name);
        }
        catch (ClassNotFoundException e)
        {
            return ABSENT;
        }
        return stamp(support, cls);
    }

    /**
     * The stamps of a class and all of its non-JDK supertypes, sorted by name; null if one of
     * them cannot be stamped.
     */
    static String stamp(org.daldaren.scl.compiler.module.options.StoredModuleSupport support, Class<?> cls)
    {
        // A JDK class stamps as JDK alone, and its supertypes are not walked.
        if (isJdk(cls))
            return JDK;
        java.util.TreeMap<String, String> stamps = new java.util.TreeMap<>();
        java.util.ArrayDeque<Class<?>> todo = new java.util.ArrayDeque<>();
        todo.add(cls);
        while (!todo.isEmpty())
        {
            Class<?> c = todo.poll();
            // JDK supertypes are left out. A type reached twice, such as an interface implemented
            // by both a class and its superclass, is stamped once.
            if (isJdk(c) || stamps.containsKey(c.getName()))
                continue;
            String stamp = support.getClassStamp(c);
            // One supertype that cannot be stamped makes the whole stamp null.
            if (stamp == null)
                return null;
            stamps.put(c.getName(), stamp);
            if (c.getSuperclass() != null)
                todo.add(c.getSuperclass());
            java.util.Collections.addAll(todo, c.getInterfaces());
        }
        StringBuilder b = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : stamps.entrySet())
            b.append(e.getKey()).append('=').append(e.getValue()).append(';');
        return b.toString();
    }

    static boolean isJdk(Class<?> cls)
    {
        ClassLoader l = cls.getClassLoader();
        // A null loader means the bootstrap loader.
        return l == null || l == ClassLoader.getPlatformClassLoader();
    }
}
