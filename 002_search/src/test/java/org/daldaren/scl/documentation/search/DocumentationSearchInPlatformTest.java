/*
 * Runs DocumentationSearch.getDefault inside a real Equinox framework. The runtime and commonmark
 * jars, the compiler and the search parts are each installed by reference from the place the test
 * loads them from, together with a bundle folder that the test writes, holding one scl/ module and
 * one page. Libraries that are not bundles, such as Lucene, KStem, Trove and slf4j, are exported
 * through the system bundle instead. The framework's copies of the classes differ from the test's
 * own copies, so every call into the framework goes through reflection. A second framework with
 * the instance area "@none" shows that getDefault then fails with an IOException.
 */
package org.daldaren.scl.documentation.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.store.Directory;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.osgi.SCLOsgi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.prefs.Preferences;

import gnu.trove.procedure.TObjectProcedure;

/** Runs getDefault as an Eclipse platform loads the two parts: as bundles in an Equinox framework. */
class DocumentationSearchInPlatformTest {

    /** The runtime's bundles and commonmark's, then the two parts, installed from where the test loads them. */
    private static final List<Class<?>> BUNDLES = List.of(IPath.class, Job.class, IExtensionRegistry.class,
            IEclipsePreferences.class, Preferences.class, IContentTypeManager.class, IApplication.class,
            Platform.class, Parser.class, TablesExtension.class, ModuleRepository.class, SCLOsgi.class);

    /**
     * Holds each framework's storage, the workspace and the generated bundle.
     */
    @TempDir
    Path folder;

    /** The jar or folder that the class is loaded from. */
    private static URI codeSource(Class<?> type) throws Exception {
        // Works for a jar and for a class folder alike; packagesOf, though, needs a jar.
        return type.getProtectionDomain().getCodeSource().getLocation().toURI();
    }

    private static String location(Class<?> type) throws Exception {
        // The "reference:" prefix makes Equinox use the jar or folder where it lies instead of
        // copying it into its storage.
        return "reference:" + codeSource(type);
    }

    /** The packages of the jar that holds the class, which is no bundle and comes from the class path. */
    private static String packagesOf(Class<?> type) throws Exception {
        // Turns each class entry into a package name, for example
        // org/apache/lucene/store/Directory.class into org.apache.lucene.store; the TreeSet drops
        // duplicates, and classes in the root package or under META-INF are skipped.
        try (JarFile jar = new JarFile(Path.of(codeSource(type)).toFile())) {
            return String.join(",", jar.stream().map(JarEntry::getName)
                    .filter(name -> name.endsWith(".class") && name.contains("/") && !name.startsWith("META-INF/"))
                    .map(name -> name.substring(0, name.lastIndexOf('/')).replace('/', '.'))
                    .collect(Collectors.toCollection(TreeSet::new)));
        }
    }

    private static void write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    /** Starts a framework with the bundles and the test's own bundle, each as a platform starts it. */
    private Framework start(String instanceArea, Path ownBundle) throws Exception {
        Map<String, String> properties = new HashMap<>();
        // Each framework gets its own fresh storage, so the second start does not reuse bundles
        // cached by the first.
        properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(folder, "framework").toString());
        properties.put("osgi.instance.area", instanceArea);
        // Bundles can import these class path packages only because the system bundle exports
        // them.
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", packagesOf(Directory.class),
                packagesOf(KStemFilter.class), packagesOf(TObjectProcedure.class), "org.slf4j;version=\"2.0.20\""));
        // Uses the first framework factory found on the class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        framework.start();
        // Everything is installed before anything starts, so each bundle can resolve against all
        // the others.
        for (Class<?> type : BUNDLES)
            framework.getBundleContext().installBundle(location(type));
        framework.getBundleContext().installBundle("reference:" + ownBundle.toUri());
        for (Bundle bundle : framework.getBundleContext().getBundles())
            bundle.start(Bundle.START_ACTIVATION_POLICY);
        return framework;
    }

    /**
     * Calls the first public method that has this name and this number of arguments, since the
     * framework's types are not the ones the test was compiled against.
     */
    private static Object call(Object target, String method, Object... arguments) throws Exception {
        for (var candidate : target.getClass().getMethods())
            if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length)
                return candidate.invoke(target, arguments);
        throw new NoSuchMethodException(method);
    }

    @Test
    void getDefaultSearchesTheModulesOfTheInstalledBundles() throws Exception {
        Path ownBundle = folder.resolve("bundle");
        // A minimal manifest is enough for the framework to take the folder as a bundle whose scl/
        // folder holds sources.
        write(ownBundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0", "Bundle-ManifestVersion: 2",
                "Bundle-SymbolicName: test.documentation");
        write(ownBundle.resolve("scl/Data/Tree.scl"),
                "/// Counts the leaves of a tree.",
                "leaves :: Tree a -> Integer");
        write(ownBundle.resolve("scl/Gardening.md"), "# Gardening", "", "Pruning a tree.");

        Framework framework = start(folder.resolve("workspace").toUri().toString(), ownBundle);
        try {
            // The search bundle is found by the same location string it was installed with.
            Bundle searchBundle = framework.getBundleContext().getBundle(location(SCLOsgi.class));
            Object search = searchBundle.loadClass(DocumentationSearch.class.getName()).getMethod("getDefault").invoke(null);
            // The monitor has to come from the bundle's own class loader, or it would not match
            // the parameter type of updateNow inside the framework.
            call(search, "updateNow", searchBundle.loadClass("org.eclipse.core.runtime.NullProgressMonitor")
                    .getConstructor().newInstance());
            Object hit = ((List<?>) call(call(search, "search", "leaves", 10), "hits")).get(0);
            // The hit comes from the test bundle's module, which shows that getDefault indexes the
            // modules of the installed bundles.
            assertEquals(List.of("leaves", "Data/Tree"), List.of(call(hit, "title"), call(hit, "moduleName")));
            call(search, "close");
        } finally {
            framework.stop();
            // Waits for the shutdown to finish before the second framework starts.
            framework.waitForStop(30_000);
        }

        // without a workspace there is no state location for the index
        Framework noWorkspace = start("@none", ownBundle);
        try {
            Class<?> type = noWorkspace.getBundleContext().getBundle(location(SCLOsgi.class))
                    .loadClass(DocumentationSearch.class.getName());
            // Reflection wraps the exception that getDefault throws, so the IOException is its
            // cause.
            Throwable e = assertThrows(InvocationTargetException.class, () -> type.getMethod("getDefault").invoke(null))
                    .getCause();
            assertInstanceOf(IOException.class, e);
            assertEquals("There is no workspace for the SCL documentation search index", e.getMessage());
        } finally {
            noWorkspace.stop();
            noWorkspace.waitForStop(30_000);
        }
    }
}
