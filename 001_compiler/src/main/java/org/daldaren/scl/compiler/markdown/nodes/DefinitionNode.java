/*
 * Renders a documented definition as HTML: a prebuilt opening fragment, then whatever the
 * inherited Node rendering emits, then two closing div tags; the public fields are only stored
 * here.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

public class DefinitionNode extends Node {
    public static enum Kind {
        VALUE,
        CLASS,
        DATA
    }
    public final Kind kind;
    public final String anchor;
    public final String name;
    public final String signature;
    public final String moduleName;
    /**
     * Must leave exactly two div elements open, because toHtml closes two after the body.
     */
    private final String openingHtml;
    
    public DefinitionNode(Kind kind,
                          String anchor,
                          String name,
                          String signature,
                          String moduleName,
                          String openingHtml) {
        this.kind = kind;
        this.anchor = anchor;
        this.name = name;
        this.signature = signature;
        this.moduleName = moduleName;
        this.openingHtml = openingHtml;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append(openingHtml).append('\n');
        // The inherited output is placed between the opening fragment and the closing tags, so it
        // lands inside the opened divs.
        super.toHtml(context, b);
        b.append("</div></div>\n");
    }
    
}
