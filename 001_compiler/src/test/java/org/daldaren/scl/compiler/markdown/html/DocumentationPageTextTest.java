/*
 * Checks how DocumentationPageText.extract turns a documentation name into plain-text sections. A
 * markdown page is split at its headings, and a module with no page gets sections made from its
 * declarations and doc comments. A name with neither is reported as not found. Each test writes
 * its sources into a temporary folder through TestSources and reads them back through a
 * ModuleRepository.
 */
package org.daldaren.scl.compiler.markdown.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.daldaren.scl.compiler.markdown.html.DocumentationSection.Kind;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.TestSources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentationPageTextTest {

    @TempDir
    Path temp;

    @Test
    void extractSplitsAPageIntoSections() {
        ModuleRepository repository = new TestSources(temp).write("Guide.md",
                "Before any heading, with <b>html</b>.",
                "",
                "# First & \"last\"",
                "",
                "Some *text*  ",
                "on two lines.",
                "",
                "## Nested",
                "",
                "- item",
                "",
                "```",
                "code block",
                "```",
                "",
                "| a | b |",
                "|---|---|",
                "| 1 | 2 |").repository();
        DocumentationPageText text = DocumentationPageText.extract(repository, "Guide");
        assertTrue(text.isFound());
        assertEquals("Guide", text.getDocumentationName());
        // A page written in markdown is built from no module, so the module set is empty.
        assertEquals(Set.of(), text.getModules());
        // Text before the first heading forms a PAGE section with a null title, named after the
        // page. Markup is reduced to its text, and a line ending in two spaces becomes a newline.
        // The list, code block and table under Nested give one line each, with table cells joined
        // by spaces.
        assertEquals(List.of(
                new DocumentationSection(Kind.PAGE, null, "Guide", null, null, "Before any heading, with html."),
                new DocumentationSection(Kind.HEADING, "First & \"last\"", "First & \"last\"", null, null,
                        "Some text\non two lines."),
                new DocumentationSection(Kind.HEADING, "Nested", "Nested", null, null,
                        "item\ncode block\na b \n1 2")),
                text.getSections());
    }

    @Test
    void aGeneratedModulePageHasItsDefinitions() {
        ModuleRepository repository = new TestSources(temp).write("Data/List.scl",
                "map :: (a -> b) -> [a] -> [b]",
                "/// A pair of `a` and `b`.",
                "data Pair a b = Pair a b",
                "/// Things that can be shown.",
                "class Show a").repository();
        DocumentationPageText text = DocumentationPageText.extract(repository, "Data/List");
        assertEquals(Set.of("Data/List"), text.getModules());
        // A generated page starts with a fixed heading and note, then has one section per
        // declaration in source order, each with its declaration line and module. Backticks are
        // removed from doc comments, and map, which has none, gets empty text.
        assertEquals(List.of(
                new DocumentationSection(Kind.HEADING, "Module Data/List", "Module Data/List", null, null,
                        "This module is undocumented. This is a list of its definitions."),
                new DocumentationSection(Kind.VALUE, "map", "map", "map :: (a -> b) -> [a] -> [b]", "Data/List", ""),
                new DocumentationSection(Kind.DATA, "Pair", "Pair", "data Pair a b = Pair a b", "Data/List",
                        "A pair of a and b."),
                new DocumentationSection(Kind.CLASS, "Show", "Show", "class Show a", "Data/List",
                        "Things that can be shown.")),
                text.getSections());
    }

    @Test
    void aMissingPageIsNotFoundButNamesTheModuleTried() {
        ModuleRepository repository = new TestSources(temp).write("Twice.scl", "x :: A", "x :: B").repository();
        DocumentationPageText missing = DocumentationPageText.extract(repository, "Missing");
        assertFalse(missing.isFound());
        assertTrue(missing.getSections().isEmpty());
        // Even when nothing is found, the module that was tried is reported, here the name that
        // was asked for.
        assertEquals(Set.of("Missing"), missing.getModules());
        // Twice.scl exists as a source but declares x twice, and it yields no page.
        assertFalse(DocumentationPageText.extract(repository, "Twice").isFound());
    }
}
