/*
 * Checks the HTML that HtmlDocumentationGeneration.generate makes for a documentation name. A
 * markdown page, or a page generated for a module, becomes a full HTML document with a stylesheet,
 * plus a contents panel when it has more than one heading. A navigation fragment, when one is
 * given, puts the page into a two-column table. A name with no page and no usable module gives a
 * one-line message instead of HTML.
 */
package org.daldaren.scl.compiler.markdown.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.TestSources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlDocumentationGenerationTest {

    @TempDir
    Path temp;

    /**
     * Shared by two tests, this page covers headings on three levels, inline markup, a list, a
     * code block, a right-aligned table column and an extension the handler does not know.
     */
    static final String[] GUIDE = {
        "# Guide",
        "",
        "Some *emphasis*, a [link](http://localhost/page), <http://localhost/auto> and `map`.",
        "",
        "## Lists & \"more\"",
        "",
        "- one",
        "- two",
        "",
        "```",
        "x = 1 < 2",
        "```",
        "",
        "### Table",
        "",
        "| a | b |",
        "|---|--:|",
        "| 1 | 2 |",
        "",
        "## End",
        "",
        "::unknown[]",
    };

    @Test
    void aPageRendersAsAWholeDocumentWithContents() {
        ModuleRepository repository = new TestSources(temp).write("Guide.md", GUIDE).repository();
        String html = HtmlDocumentationGeneration.generate(repository, "Guide", null);
        assertTrue(html.startsWith("<!DOCTYPE html>\n<html>\n<head>\n"));
        assertTrue(html.contains("#contentspanel"), "the stylesheet");
        assertTrue(html.endsWith("</body>\n</html>\n"));
        // the one level-1 heading is the title and is left out of the contents
        assertTrue(html.contains("<div id=\"contentspanel\"><h2>Contents</h2>\n<ul>\n"
                + "<li><a href=\"#Lists &amp; &quot;more&quot;\">Lists &amp; &quot;more&quot;</a></li>\n"
                + "<ul>\n<li><a href=\"#Table\">Table</a></li>\n</ul>\n"
                + "<li><a href=\"#End\">End</a></li>\n</ul>\n</div>"), html);
        // Heading ids and heading text turn & and " into entities, the same form the contents
        // links use, so each link points at its heading.
        assertTrue(html.contains("<h2 id=\"Lists &amp; &quot;more&quot;\">Lists &amp; &quot;more&quot;</h2>\n"));
        assertTrue(html.contains("<p>Some <em>emphasis</em>, a <a href=\"http://localhost/page\">link</a>, "
                + "<a href=\"http://localhost/auto\">http://localhost/auto</a> and <code>map</code>.</p>\n"));
        assertTrue(html.contains("<ul>\n<li>one</li>\n<li>two</li>\n</ul>\n"));
        // Code block text is escaped as well, so the < in x = 1 < 2 becomes &lt;, and the line
        // keeps its newline before </code>.
        assertTrue(html.contains("<pre><code>x = 1 &lt; 2\n</code></pre>\n"));
        // The --: under b right-aligns that column, which appears as a style on both the header
        // cell and the data cell.
        assertTrue(html.contains("<table>\n<tr><th>a</th><th style=\"text-align: right\">b</th></tr>\n"
                + "<tr><td>1</td><td style=\"text-align: right\">2</td></tr>\n</table>\n"));
        // an extension that the handler does not know is left out
        assertFalse(html.contains("unknown"));
    }

    @Test
    void aModuleWithoutAPageGetsAGeneratedPage() {
        ModuleRepository repository = new TestSources(temp)
                .write("Data/List.scl", "/// Operations on *lists*.", "", "/// Maps.", "map :: (a -> b) -> [a] -> [b]",
                        "data Pair a b = Pair a b")
                .write("Plain.scl", "x :: Integer")
                .repository();
        String html = HtmlDocumentationGeneration.generate(repository, "Data/List", null);
        // There is no Data/List.md, so the page is generated with a level-1 heading. The first doc
        // comment, set apart from the next by a blank line, becomes the introduction, rendered as
        // markdown.
        assertTrue(html.contains("<h1 id=\"Module Data/List\">Module Data/List</h1>\n"
                + "<p>Operations on <em>lists</em>.</p>\n"));
        // The test looks for the end of the div's id attribute because the stylesheet itself
        // contains #contentspanel.
        assertFalse(html.contains("contentspanel\">"), "one heading gives no contents");
        // Each declaration becomes a definition div with its name as id, holding the escaped
        // signature and then its doc comment as markdown.
        assertTrue(html.contains("<div class=\"definition\" id=\"map\"><div class=\"signature\"><code>"
                + "map :: (a -&gt; b) -&gt; [a] -&gt; [b]</code></div><div class=\"documentation\">\n"
                + "<p>Maps.</p>\n</div></div>\n"));
        assertTrue(html.contains("id=\"Pair\"><div class=\"signature\"><code>data Pair a b = Pair a b</code>"));
        // A module without a doc comment gets the same fixed introduction as the plain-text
        // sections.
        assertTrue(HtmlDocumentationGeneration.generate(repository, "Plain", null)
                .contains("<p>This module is undocumented. This is a list of its definitions.</p>"));
    }

    @Test
    void navigationMakesTwoColumnsAndAMissingNameSaysSo() {
        ModuleRepository repository = new TestSources(temp).write("Guide.md", GUIDE)
                .write("Twice.scl", "x :: Integer", "x :: Integer").repository();
        String html = HtmlDocumentationGeneration.generate(repository, "Guide", "<p>Navigation</p>");
        assertTrue(html.contains("<body>\n<table class=\"pagestructure\"><tr><td class=\"navi\">\n<p>Navigation</p>"
                + "</td><td class=\"content\">\n<div id=\"contentspanel\">"));
        assertTrue(html.endsWith("</td></tr></table>\n</body>\n</html>\n"));
        // A missing name and a module that declares x twice both give this bare message, without
        // the document frame or the navigation.
        assertEquals("Didn't find documentation or module for Nothing.",
                HtmlDocumentationGeneration.generate(repository, "Nothing", null));
        assertEquals("Didn't find documentation or module for Twice.",
                HtmlDocumentationGeneration.generate(repository, "Twice", "<p>Navigation</p>"));
    }
}
