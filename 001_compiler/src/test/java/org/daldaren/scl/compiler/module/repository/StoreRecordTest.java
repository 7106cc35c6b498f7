/*
 * Tests StoreRecord, which gathers the Java classes and the module lookups that a compilation asks
 * for and turns them into sorted records, or refuses with Unrecorded and a reason. A Java record
 * pairs each class name with a stamp: JDK for platform classes, ABSENT for a miss, or else a
 * "name=stamp;" string for the class and each of its supertypes. A lookup record lists each
 * distinct lookup once, with the fingerprint its module gives for it. Each record is available
 * only after the matching recordingJava or recordingLookups call, and only if every lookup was
 * answered consistently.
 */
package org.daldaren.scl.compiler.module.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.daldaren.scl.compiler.module.LookupFingerprints;
import org.daldaren.scl.compiler.module.LookupKind;
import org.junit.jupiter.api.Test;

class StoreRecordTest {

    /**
     * Square implements Shape both directly and through Base, yet its expected stamp lists Shape
     * once, so supertypes reached twice are stamped once.
     */
    interface Shape {
    }

    static class Base implements Shape {
    }

    static class Square extends Base implements Shape {
    }

    /**
     * Has no stamp from the test support, so javaRecord refuses a record that holds it.
     */
    static class Unstampable {
    }

    /**
     * Fingerprints a lookup as "KIND:name", which lets the test read back which lookup each
     * fingerprint belongs to; the name "broken" throws, to drive the failing path.
     */
    static class Fingerprints implements LookupFingerprints {
        @Override
        public Set<LookupKind> variableKinds() {
            return Set.of(LookupKind.VALUE);
        }

        @Override
        public String fingerprint(LookupKind kind, String name) {
            if (name.equals("broken"))
                throw new IllegalStateException("no fingerprint");
            return kind + ":" + name;
        }

        @Override
        public String moduleFingerprint() {
            return "module";
        }
    }

    /**
     * The Square stamp covers Square, Base and Shape but not Object, and a platform class such as
     * String gets JDK instead of a list of supertypes.
     */
    @Test
    void javaRecordStampsEachClassWithItsSupertypes() throws Exception {
        StoreRecord record = new StoreRecord();
        record.recordingJava();
        record.javaClass("x.Square", Square.class);
        record.javaClass("java.lang.String", String.class);
        record.javaClass("x.Missing", null);
        // A class that was missing both times is one consistent answer, so it does not count as
        // two answers.
        record.javaClass("x.Missing", null); // two misses agree
        StoreRecord.JavaRecord java = record.javaRecord(new StoreKeysTest.Support());
        // Names come out sorted, whatever order they were asked in.
        assertArrayEquals(new String[] { "java.lang.String", "x.Missing", "x.Square" }, java.names);
        assertEquals(StoreRecord.JDK, java.stamps[0]);
        assertEquals(StoreRecord.ABSENT, java.stamps[1]);
        String prefix = StoreRecordTest.class.getName();
        // Entries are ordered by class name: the suffixes $Base, $Shape and $Square sort in that
        // order.
        assertEquals(prefix + "$Base=stamp of Base;" + prefix + "$Shape=stamp of Shape;"
                + prefix + "$Square=stamp of Square;", java.stamps[2]);
        // currentStamp works out a stamp from a class loader now, and gives the same JDK and
        // ABSENT markers that a recorded lookup gets.
        assertEquals(StoreRecord.JDK, StoreRecord.currentStamp(new StoreKeysTest.Support(),
                getClass().getClassLoader(), "java.util.List"));
        assertEquals(StoreRecord.ABSENT, StoreRecord.currentStamp(new StoreKeysTest.Support(),
                getClass().getClassLoader(), "x.NoSuchClass"));
    }

    @Test
    void javaRecordIsUnrecorded() {
        StoreKeysTest.Support support = new StoreKeysTest.Support();
        StoreRecord notRecording = new StoreRecord();
        notRecording.javaClass("x.Square", Square.class);
        // Lookups made before recordingJava leave nothing to build a record from.
        assertEquals("its Java lookups were not recorded",
                assertThrows(StoreRecord.Unrecorded.class, () -> notRecording.javaRecord(support)).getMessage());

        StoreRecord twoAnswers = new StoreRecord();
        twoAnswers.recordingJava();
        twoAnswers.javaClass("x.Square", Square.class);
        twoAnswers.javaClass("x.Square", null);
        // The first reason is kept: a later unrecorded call does not replace the conflict that was
        // found earlier.
        twoAnswers.unrecorded("a later reason");
        assertEquals("the lookup of x.Square gave two answers",
                assertThrows(StoreRecord.Unrecorded.class, () -> twoAnswers.javaRecord(support)).getMessage());

        StoreRecord unstampable = new StoreRecord();
        unstampable.recordingJava();
        unstampable.javaClass("x.Unstampable", Unstampable.class);
        assertEquals("class x.Unstampable cannot be stamped",
                assertThrows(StoreRecord.Unrecorded.class, () -> unstampable.javaRecord(support)).getMessage());
    }

    @Test
    void lookupRecordIsSortedAndFingerprinted() throws Exception {
        Fingerprints prelude = new Fingerprints();
        Fingerprints list = new Fingerprints();
        StoreRecord record = new StoreRecord();
        // Lookups count only after this call.
        record.recordingLookups();
        record.lookup("Prelude", prelude, LookupKind.TYPE, "Maybe");
        record.lookup("Data/List", list, LookupKind.VALUE, "map");
        record.lookup("Prelude", prelude, LookupKind.VALUE, "show");
        // A repeated lookup adds no entry, so four calls give three lookups.
        record.lookup("Prelude", prelude, LookupKind.VALUE, "show");
        StoreRecord.LookupRecord lookups = record.lookupRecord();
        assertEquals(3, lookups.size());
        // Sorted by module name first; inside Prelude the VALUE lookup precedes the TYPE lookup,
        // so kinds are not sorted by their names.
        assertEquals("Data/List VALUE map", lookups.describe(0));
        assertEquals("Prelude VALUE show", lookups.describe(1));
        assertEquals("Prelude TYPE Maybe", lookups.describe(2));
        // The fingerprints run parallel to describe, one for each index.
        assertArrayEquals(new String[] { "VALUE:map", "VALUE:show", "TYPE:Maybe" }, lookups.fingerprints);
    }

    @Test
    void lookupRecordIsUnrecorded() {
        StoreRecord notRecording = new StoreRecord();
        assertEquals("its module lookups were not recorded",
                assertThrows(StoreRecord.Unrecorded.class, notRecording::lookupRecord).getMessage());

        StoreRecord twoModules = new StoreRecord();
        twoModules.recordingLookups();
        twoModules.lookup("Prelude", new Fingerprints(), LookupKind.VALUE, "show");
        // Two separate Fingerprints instances under the one name Prelude are refused, even though
        // they answer alike.
        twoModules.lookup("Prelude", new Fingerprints(), LookupKind.VALUE, "show");
        assertEquals("the module Prelude was two modules",
                assertThrows(StoreRecord.Unrecorded.class, twoModules::lookupRecord).getMessage());

        StoreRecord broken = new StoreRecord();
        broken.recordingLookups();
        broken.lookup("Prelude", new Fingerprints(), LookupKind.VALUE, "broken");
        // An exception from fingerprint becomes an Unrecorded that names the kind, the name and
        // the module.
        assertEquals("the lookup of VALUE broken in Prelude cannot be described",
                assertThrows(StoreRecord.Unrecorded.class, broken::lookupRecord).getMessage());

        // The four arrays must have equal lengths; here the kinds array is empty while the others
        // hold one element.
        assertThrows(IllegalArgumentException.class, () -> new StoreRecord.LookupRecord(new String[1],
                new LookupKind[0], new String[1], new String[1]));
    }
}
