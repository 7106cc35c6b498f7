package org.daldaren.scl.documentation.search.internal;

/**
 * Names of the Lucene fields of the SCL documentation index together with the
 * values that are shared between the index writer and the searcher.
 */
public final class Fields {
    /** The qualified name of the page the document belongs to (stored). */
    public static final String PAGE = "page";
    /**
     * The kind of document, one of the {@link org.daldaren.scl.compiler.markdown.html.DocumentationSection.Kind}
     * names or {@value #KIND_META} (stored).
     */
    public static final String KIND = "kind";
    /** The anchor of the section within its page (stored). */
    public static final String ANCHOR = "anchor";
    /** The position of the section within its own page (stored). */
    public static final String ORDER = "order";
    /** The title of the section (stored). */
    public static final String TITLE = "title";
    /** The title, for matching word parts. */
    public static final String TITLE_PARTS = "titleParts";
    /** The signature of the definition (stored). */
    public static final String SIGNATURE = "signature";
    /** The signature, for matching word parts. */
    public static final String SIGNATURE_PARTS = "signatureParts";
    /** The body text of the section (stored). */
    public static final String BODY = "body";
    /** The body text, for matching word parts. */
    public static final String BODY_PARTS = "bodyParts";
    /** The name of the module the definition belongs to (stored). */
    public static final String MODULE = "module";
    /** The title as a single token, for exact hits. */
    public static final String EXACT = "exact";
    /** The title in lower case, for case-insensitive exact hits. */
    public static final String EXACT_LOWER = "exactLower";
    /** The kind of the meta document. */
    public static final String KIND_META = "meta";
    /** The digest of the page content, recorded in the meta document (stored). */
    public static final String DIGEST = "digest";
    /** Names of the modules the page is rendered from (stored). */
    public static final String MODULES = "modules";

    private Fields() {
    }
}
