package org.daldaren.scl.documentation.search;

import java.util.List;

import org.daldaren.scl.compiler.markdown.html.DocumentationSection;

/**
 * A documentation section matching a search.
 *
 * @param page       the documentation page name where the section is
 * @param anchor     the anchor of the section on the page
 * @param kind       the kind of the section
 * @param title      the section title
 * @param signature  the type signature of the section
 * @param moduleName the SCL module of the section
 * @param snippet    the section text with the matches marked
 * @param score      the relevance estimate, higher is more relevant
 */
public record SearchHit(
	String page,
	String anchor,
	DocumentationSection.Kind kind,
	String title,
	String signature,
	String moduleName,
	List<TextRun> snippet,
	float score) {
}
