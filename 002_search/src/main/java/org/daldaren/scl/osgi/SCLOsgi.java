/*
 * The SCL modules and documentation pages of the installed bundles: each bundle's scl/ folder holds
 * *.scl modules and *.md pages, named by their path below it. Outside an OSGi framework there are
 * no bundles, and the repositories are empty.
 */
package org.daldaren.scl.osgi;

import java.net.URL;
import java.util.Enumeration;

import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.source.repository.UrlModuleSourceRepository;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public final class SCLOsgi {
	/** The modules and documentation pages that the installed bundles carry. */
	public static final UrlModuleSourceRepository SOURCE_REPOSITORY = bundleSources();

	/** Compiles the modules of {@link #SOURCE_REPOSITORY}. */
	public static final ModuleRepository MODULE_REPOSITORY = new ModuleRepository(SOURCE_REPOSITORY);

	private SCLOsgi() {
	}

	private static UrlModuleSourceRepository bundleSources() {
		UrlModuleSourceRepository sources = new UrlModuleSourceRepository();
		Bundle own = FrameworkUtil.getBundle(SCLOsgi.class);
		BundleContext context = own != null ? own.getBundleContext() : null;
		if (context == null)
			return sources;
		for (Bundle bundle : context.getBundles()) {
			for (String pattern : new String[] { "*.scl", "*.md" }) {
				Enumeration<URL> entries = bundle.findEntries("scl", pattern, true);
				while (entries != null && entries.hasMoreElements()) {
					URL entry = entries.nextElement();
					// the entry's path is /scl/Data/List.scl; its name is below scl/
					sources.add(entry.getPath().substring("/scl/".length()), entry);
				}
			}
		}
		return sources;
	}
}
