/*
 * A stand-in for the SCL compiler, which is not part of this project. It reads a module's source
 * text only as far as its documentation needs: the module's own documentation, and its value, data
 * type and type class declarations with their signatures and documentation. Nothing is type checked
 * or compiled to code.
 */
package org.daldaren.scl.compiler.compilation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daldaren.scl.compiler.elaboration.modules.Documentation;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.errors.Success;
import org.daldaren.scl.compiler.markdown.nodes.DefinitionNode;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;

/**
 * Turns the source text of a module into a {@link Module}:
 * <ul>
 * <li>the {@code ///} lines that open the file, up to the first blank line, are the module's
 * documentation;</li>
 * <li>a top-level line {@code name :: type} or {@code (op) :: type} declares a value (named
 * {@code op}, without the parentheses), {@code data Name …} a data type and
 * {@code class … Name …} a type class (the name after {@code =>} when there is one); the
 * signature is the line as written;</li>
 * <li>the {@code ///} lines directly above a declaration are its documentation;</li>
 * <li>every other line is skipped, and a name declared twice fails the compile.</li>
 * </ul>
 */
public class SCLCompiler {
    private static final Pattern VALUE = Pattern.compile("(?:([a-z_][\\w']*)|\\(([^()\\s]+)\\))\\s*::.*");
    private static final Pattern DATA = Pattern.compile("data\\s+([A-Z][\\w']*).*");
    private static final Pattern CLASS = Pattern.compile("class\\s+(?:.*=>\\s*)?([A-Z][\\w']*).*");

    /** The stand-in reads every module the same way, whatever the options. */
    private final ModuleCompilationOptions options;

    public SCLCompiler(ModuleCompilationOptions options) {
        this.options = options;
    }

    public Failable<Module> compile(String moduleName, String sourceText) {
        String[] lines = sourceText.split("\r?\n", -1);
        String moduleDocumentation = null;
        List<String> comment = new ArrayList<>();
        List<Documentation.Definition> definitions = new ArrayList<>();
        HashMap<String, Integer> declaredOn = new HashMap<>();
        boolean opening = true;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("///")) {
                String text = line.substring(3);
                comment.add(text.startsWith(" ") ? text.substring(1) : text);
                continue;
            }
            if (opening && line.isBlank() && !comment.isEmpty())
                moduleDocumentation = String.join("\n", comment);
            opening = false;
            String documentation = comment.isEmpty() ? null : String.join("\n", comment);
            comment.clear();
            DefinitionNode.Kind kind;
            Matcher m;
            if ((m = VALUE.matcher(line)).matches())
                kind = DefinitionNode.Kind.VALUE;
            else if ((m = DATA.matcher(line)).matches())
                kind = DefinitionNode.Kind.DATA;
            else if ((m = CLASS.matcher(line)).matches())
                kind = DefinitionNode.Kind.CLASS;
            else
                continue;
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            Integer previous = declaredOn.putIfAbsent(name, i + 1);
            if (previous != null)
                return new Failure<>(moduleName + ":" + (i + 1) + ": " + name
                        + " is already declared on line " + previous + ".");
            definitions.add(new Documentation.Definition(kind, name, line.strip(), documentation));
        }
        if (opening && !comment.isEmpty())
            moduleDocumentation = String.join("\n", comment);
        return new Success<>(new Module(moduleName, new Documentation(moduleDocumentation, definitions)));
    }
}
