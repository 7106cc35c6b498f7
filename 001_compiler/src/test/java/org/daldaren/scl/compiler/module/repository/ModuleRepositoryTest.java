/*
 * Checks that a ModuleRepository finds a module's .scl source by name, compiles it, and builds its
 * documentation from "///" comment lines. It also checks that lookups of missing or broken sources
 * come back as Failure values with readable messages, and that a compiled module is cached until
 * flush. Each test writes sources into the JUnit temporary directory through TestSources and then
 * queries a repository built over that directory.
 */
package org.daldaren.scl.compiler.module.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.scl.compiler.elaboration.modules.Documentation;
import org.daldaren.scl.compiler.elaboration.modules.Documentation.Definition;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.markdown.nodes.DefinitionNode.Kind;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleRepositoryTest {

    /**
     * JUnit gives each test its own directory, so sources written by one test never reach another;
     * TestSources objects made within one test all write to the same directory.
     */
    @TempDir
    Path temp;

    /**
     * Source whose comments cover each documentation case: an opening block, a comment right above
     * a declaration, a comment cut off by a blank line, and declarations with no comment at all.
     */
    static final String[] LIST = {
        "/// Operations on lists.",
        "/// Second line.",
        "",
        "import \"Prelude\"",
        "",
        "/// Applies a function",
        "/// to each element.",
        "map :: (a -> b) -> [a] -> [b]",
        "map f l = [f x | x <- l]",
        "",
        "/// Not documentation of anything: a blank line follows.",
        "",
        "filter :: (a -> Boolean) -> [a] -> [a]",
        "/// A list that is never empty.",
        "data NonEmpty a = NonEmpty a [a]",
        "class (Functor f) => Foldable f where",
        "    foldr :: (a -> b -> b) -> b -> f a -> b",
        "class Show a",
        "(++) :: [a] -> [a] -> [a]",
    };

    @Test
    void getModuleCompilesTheSourceOfTheName() {
        TestSources files = new TestSources(temp).write("Data/List.scl", LIST).write("Data/List.md", "# Lists");
        ModuleRepository repository = files.repository();
        // The module name is the source path relative to the root without ".scl", so "Data/List"
        // maps to Data/List.scl.
        Failable<Module> compiled = repository.getModule("Data/List");
        assertTrue(compiled.didSucceed());
        Module module = compiled.getResult();
        assertEquals("Data/List", module.getName());
        Documentation documentation = module.getDocumentation();
        // Each "///" line loses its marker and the space after it, and the lines are joined with
        // "\n".
        assertEquals("Operations on lists.\nSecond line.", documentation.documentation);
        // Definitions come in source order and carry the whole declaration line. The equation "map
        // f l = ..." adds none, and an operator is named without its parentheses. The NonEmpty
        // comment sits right after filter's signature, yet it documents NonEmpty; filter has null
        // because its only comment is cut off by a blank line.
        assertEquals(List.of(
                new Definition(Kind.VALUE, "map", "map :: (a -> b) -> [a] -> [b]", "Applies a function\nto each element."),
                new Definition(Kind.VALUE, "filter", "filter :: (a -> Boolean) -> [a] -> [a]", null),
                new Definition(Kind.DATA, "NonEmpty", "data NonEmpty a = NonEmpty a [a]", "A list that is never empty."),
                new Definition(Kind.CLASS, "Foldable", "class (Functor f) => Foldable f where", null),
                new Definition(Kind.CLASS, "Show", "class Show a", null),
                new Definition(Kind.VALUE, "++", "(++) :: [a] -> [a] -> [a]", null)),
                documentation.definitions);
        assertEquals("# Lists\n", repository.getDocumentation("Data/List"));
        // Only Data/List has a companion .md file, so Prelude has no markdown documentation.
        assertNull(repository.getDocumentation("Prelude"));
    }

    @Test
    void openingCommentBeforeADeclarationDocumentsTheDeclaration() {
        Module module = new TestSources(temp).write("M.scl", "/// The answer.", "answer :: Integer")
                .repository().getModule("M").getResult();
        // A comment block with a declaration right under it belongs to that declaration, so the
        // module itself has null documentation; with no declaration after it, the same block
        // documents the module.
        assertNull(module.getDocumentation().documentation);
        assertEquals("The answer.", module.getDocumentation().definitions.get(0).documentation());
        Module onlyComment = new TestSources(temp).write("N.scl", "/// Nothing but this.")
                .repository().getModule("N").getResult();
        assertEquals("Nothing but this.", onlyComment.getDocumentation().documentation);
        assertTrue(onlyComment.getDocumentation().definitions.isEmpty());
    }

    @Test
    void failuresSayWhatFailed() {
        ModuleRepository repository = new TestSources(temp)
                .write("Twice.scl", "map :: a", "", "data Map k v", "map :: b")
                .write("Broken.scl", "x :: Integer")
                .repository();
        Failable<Module> missing = repository.getModule("Missing");
        assertFalse(missing.didSucceed());
        assertTrue(missing instanceof Failure);
        assertEquals("Didn't find module Missing.", missing.toString());
        assertThrows(IllegalStateException.class, missing::getResult);
        // Errors have the form "Module:line: message", with the line of the second declaration
        // first and the first declaration's line in the message.
        assertEquals(List.of("Twice:4: map is already declared on line 1."),
                ((Failure<Module>) repository.getModule("Twice")).errors);
        // Broken has not been requested yet, so deleting its file now makes the first read fail.
        temp.resolve("Broken.scl").toFile().delete();
        assertTrue(repository.getModule("Broken").toString().startsWith("Could not read the source of Broken: "));
    }

    @Test
    void aModuleIsCompiledOnceUntilFlushWithTheAdvisorsOptions() {
        TestSources files = new TestSources(temp).write("M.scl", "a :: Integer");
        ModuleRepository repository = files.repository();
        ArrayList<String> advised = new ArrayList<>();
        repository.setAdvisor(name -> {
            advised.add(name);
            return name.equals("M") ? new ModuleCompilationOptions(true) : null;
        });
        Failable<Module> first = repository.getModule("M");
        // A second request hands back the same Failable instance from the cache, so the rewritten
        // M.scl below is not read until flush.
        assertSame(first, repository.getModule("M"));
        files.write("M.scl", "b :: Integer");
        assertEquals("a", repository.getModule("M").getResult().getDocumentation().definitions.get(0).name());
        repository.flush();
        Failable<Module> again = repository.getModule("M");
        assertNotSame(first, again);
        assertEquals("b", again.getResult().getDocumentation().definitions.get(0).name());
        // without options from the advisor, the defaults are used
        repository.getModule("Missing");
        // The advisor ran once for each of the two compilations of M; cached lookups and the
        // missing module never called it.
        assertEquals(List.of("M", "M"), advised);
        repository.setAdvisor(null);
        assertNull(repository.getAdvisor());
    }
}
