/*
 * Immutable value for one plain-text section built by DocumentationPageText. kind determines which
 * of the nullable fields are filled. PAGE has no anchor, signature or module name. HEADING has an
 * anchor and a title. Definition kinds carry the definition's anchor, name, signature and module
 * name.
 */
package org.daldaren.scl.compiler.markdown.html;

/**
 * A section of a single documentation page. A page consists of sections:
 * the page description, top-level headings and definitions.
 *
 * @param kind Kind of the section.
 * @param anchor Anchor of the definition or the heading; {@code null} for
 * the page description.
 * @param title Name of the section.
 * @param signature Signature of a definition, if any.
 * @param moduleName Module name of a definition, if any.
 * @param text Plain text of the section.
 */
public record DocumentationSection(Kind kind, String anchor, String title, String signature,
                                   String moduleName, String text) {
    /**
     * Definition kinds other than class and data all map to VALUE.
     */
    public enum Kind {
        /**
         * The description of the whole page: contents that are not part
         * of definitions nor headings.
         */
        PAGE,

        /**
         * Top-level heading of the page.
         */
        HEADING,

        /**
         * Definition of a named value.
         */
        VALUE,

        /**
         * Definition of a class.
         */
        CLASS,

        /**
         * Definition of a data type.
         */
        DATA
    }
}
