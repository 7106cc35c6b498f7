package org.daldaren.scl.compiler.markdown.nodes;

/** A whole parsed document. */
public class DocumentNode extends Node {

}
