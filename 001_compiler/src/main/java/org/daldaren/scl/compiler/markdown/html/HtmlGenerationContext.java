package org.daldaren.scl.compiler.markdown.html;

/**
 * The settings of one rendering of markdown nodes as HTML.
 */
public class HtmlGenerationContext {
    /** The settings of a documentation page. */
    public static final HtmlGenerationContext DEFAULT = new HtmlGenerationContext();
}
