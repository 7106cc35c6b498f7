/*
 * Finds every occurrence of the identifier under a cursor offset in SCL source and returns them as
 * encoded long locations. For a module, the text is compiled for occurrence analysis. A
 * TargetFinder then walks each value's expression to pick the narrowest identifier-sized node
 * containing the offset, and a CollectingVisitor gathers every node referring to that same
 * variable or value by identity. For scripts, the roots are first indexed for session-variable
 * definitions and contextGet references, so a name can be followed across separate root
 * expressions up to its next re-definition.
 */
package org.daldaren.scl.compiler.compilation;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.scl.compiler.commands.CommandSession;
import org.daldaren.scl.compiler.common.names.Names;
import org.daldaren.scl.compiler.constants.Constant;
import org.daldaren.scl.compiler.constants.StringConstant;
import org.daldaren.scl.compiler.elaboration.expressions.EApply;
import org.daldaren.scl.compiler.elaboration.expressions.EConstant;
import org.daldaren.scl.compiler.elaboration.expressions.EExternalConstant;
import org.daldaren.scl.compiler.elaboration.expressions.ELiteral;
import org.daldaren.scl.compiler.elaboration.expressions.ESimpleLambda;
import org.daldaren.scl.compiler.elaboration.expressions.EVariable;
import org.daldaren.scl.compiler.elaboration.expressions.Expression;
import org.daldaren.scl.compiler.elaboration.expressions.Variable;
import org.daldaren.scl.compiler.elaboration.expressions.visitors.StandardExpressionVisitor;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.environment.EnvironmentFactoryImpl;
import org.daldaren.scl.compiler.errors.Locations;
import org.daldaren.scl.compiler.internal.codegen.types.JavaReferenceValidator;
import org.daldaren.scl.compiler.internal.codegen.types.JavaReferenceValidatorFactory;
import org.daldaren.scl.compiler.internal.codegen.types.RuntimeJavaReferenceValidator;
import org.daldaren.scl.compiler.module.ConcreteModule;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.TextualModuleSource;
import org.daldaren.scl.compiler.top.SessionVariableDefinition;
import org.daldaren.scl.runtime.reporting.AbstractSCLReportingHandler;
import org.daldaren.scl.runtime.reporting.SCLReportingHandler;

public class OccurrencesFinder {
    
    private OccurrencesFinder() {}
    
    /**
     * Reporting handler for the command session that discards everything printed, so analysing a
     * script produces no output.
     */
    private static final SCLReportingHandler NOP_HANDLER = new AbstractSCLReportingHandler() {
        @Override
        public void print(String s) {}
    };
    
    /**
     * If the module's real source is textual, it supplies the class loader and builtin imports;
     * otherwise defaults are used. The program text is compiled under the module's name, and when
     * compilation yields no module an empty array is returned, never null.
     */
    public static long[] findOccurrences(ModuleRepository repository, String moduleName, String program, int offset) {
        TextualModuleSource realModuleSource = findTextualModuleSource(repository, moduleName);
        SCLCompiler compiler = new SCLCompiler(ModuleCompilationOptions.STANDARD_OPTIONS, createJavaReferenceValidatorFactory(realModuleSource));
        compiler.addSource(program);
        ConcreteModule module = compiler.compileForOccurrenceAnalysis(
                new EnvironmentFactoryImpl(repository, getBuiltinImports(realModuleSource), null), 
                moduleName);
        if (module == null)
            return new long[0];
        return findOccurrences(module, offset, program).toArray();
    }
    
    /**
     * Finds occurrences inside a script at the given character offset.
     * Handles local lambda binders (as in {@link #findOccurrences}) as well as
     * session variables whose definitions and {@code contextGet} references
     * lie in different root-level expressions.
     */
    public static long[] findScriptOccurrences(ModuleRepository repository, String scriptUriHint, String program, int offset) {
        // Output goes to the discarding handler; with a null hint, no relative resolution module
        // name is set.
        CommandSession session = new CommandSession(repository, NOP_HANDLER);
        if (scriptUriHint != null)
            session.setRelativeResolutionModuleName(scriptUriHint);
        // Each element is one root expression; the overload below skips null elements.
        List<Expression> roots = session.analyzeForOccurrences(program);
        return findScriptOccurrences(roots, offset, program).toArray();
    }
    
    /**
     * Finds occurrences inside a list of root-level script expressions at the given character offset.
     * Handles local lambda binders as well as session variables whose definitions and
     * {@code contextGet} references lie in different root-level expressions.
     * <p>
     * Scoping rules:
     * <ul>
     *   <li>If the offset lies on a local lambda binder, returns that binder's local occurrences.</li>
     *   <li>If the offset lies on a session variable definition,
     *       returns its occurrences up to the next re-definition of the same name.</li>
     *   <li>If the offset lies on a session variable reference (a {@code contextGet <name>} call),
     *       returns the occurrences of the session variable as seen from that reference
     *       (from the most recent preceding definition until the next re-definition).</li>
     * </ul>
     */
    public static TLongArrayList findScriptOccurrences(List<Expression> roots, int offset, String program) {
        // Index session variable definitions and references across all roots.
        List<SessionVariableDefinitionSite> definitions = new ArrayList<>();
        List<SessionVariableReference> references = new ArrayList<>();
        // The whole index is built before the target search, because a definition in one root
        // governs references in later roots.
        findSessionVariableIndex(roots, definitions, references);
        
        // Find the most specific expression node under the cursor among all roots.
        TargetFinder targetFinder = new TargetFinder(offset, program);
        // These stay null and -1 unless a local variable is found.
        Expression owner = null;
        int ownerRootIndex = -1;
        for (int i = 0; i < roots.size(); i++) {
            Expression root = roots.get(i);
            if (root == null) continue;
            // The search stops at the first root that yields any candidate, so a match in an
            // earlier root wins even if a later root holds a narrower one.
            root.accept(targetFinder);
            if (targetFinder.foundVariable != null) {
                owner = root;
                ownerRootIndex = i;
                break;
            }
            if (targetFinder.foundValue != null) {
                break;
            }
        }
        
        if (targetFinder.foundVariable != null) {
            // Cursor on a local variable. If it is the variable of a session variable
            // definition, use session variable semantics; otherwise fall back to local occurrences.
            for (SessionVariableDefinitionSite def : definitions) {
                // The binder counts as a session definition only if a definition in the very root
                // where it was found applies to that exact Variable; identity comparison keeps a
                // same-named local in another root from matching.
                if (def.rootIndex == ownerRootIndex && def.variable == targetFinder.foundVariable) {
                    return collectSessionVariableOccurrences(roots, definitions, references, ownerRootIndex, def.name);
                }
            }
            // Otherwise return plain local occurrences, limited to the owning root.
            return findLocalOccurrences(owner, targetFinder.foundVariable);
        }
        
        // Cursor within the location of a session variable reference (contextGet call).
        for (SessionVariableReference ref : references) {
            // Reached when the cursor is on a constant or on nothing. A reference location spans
            // the whole contextGet application, so a cursor anywhere in it matches, and the first
            // indexed reference containing the offset is chosen.
            if (contains(ref.location, offset)) {
                // A reference binds to the latest definition in a strictly earlier root; if there
                // is none, such as for a contextGet in root 0, the result is empty.
                int definitionRootIndex = findPrecedingDefinitionRootIndex(definitions, ref.name, ref.rootIndex);
                if (definitionRootIndex < 0)
                    return new TLongArrayList(0);
                return collectSessionVariableOccurrences(roots, definitions, references, definitionRootIndex, ref.name);
            }
        }
        
        // No match
        return new TLongArrayList(0);
    }
    
    /**
     * One session-variable definition: the root it occurs in, the defined name and the local
     * variable it is applied to.
     */
    private static class SessionVariableDefinitionSite {
        final int rootIndex;
        final String name;
        final Variable variable;

        SessionVariableDefinitionSite(int rootIndex, String name, Variable variable) {
            this.rootIndex = rootIndex;
            this.name = name;
            this.variable = variable;
        }
    }

    /**
     * One contextGet reference: its root, the literal name and the location of the whole
     * application.
     */
    private static class SessionVariableReference {
        final int rootIndex;
        final String name;
        final long location;

        SessionVariableReference(int rootIndex, String name, long location) {
            this.rootIndex = rootIndex;
            this.name = name;
            this.location = location;
        }
    }

    /**
     * Walks every non-null root and appends definitions and references, in visit order, to the two
     * lists the caller supplies.
     */
    private static void findSessionVariableIndex(List<Expression> roots,
            List<SessionVariableDefinitionSite> definitions,
            List<SessionVariableReference> references) {
        for (int i = 0; i < roots.size(); i++) {
            Expression root = roots.get(i);
            if (root == null) continue;
            final int rootIndex = i;
            root.accept(new StandardExpressionVisitor() {
                @Override
                public void visit(EApply expr) {
                    // Children are visited first, so applications nested inside arguments are
                    // indexed too.
                    super.visit(expr);
                    // Definition: a SessionVariableDefinition constant applied to a variable
                    if (expr.function instanceof EExternalConstant) {
                        EExternalConstant ext = (EExternalConstant) expr.function;
                        Object value = ext.getValue();
                        if (value instanceof SessionVariableDefinition) {
                            SessionVariableDefinition def = (SessionVariableDefinition) value;
                            // Only a definition applied to exactly one variable is recorded;
                            // returning here skips the contextGet check for the same node.
                            if (expr.parameters.length == 1 && expr.parameters[0] instanceof EVariable) {
                                EVariable varExpr = (EVariable) expr.parameters[0];
                                definitions.add(new SessionVariableDefinitionSite(rootIndex, def.getVariableName(), varExpr.variable));
                                return;
                            }
                        }
                    }
                    // Reference: contextGet with a string literal name
                    if (expr.function instanceof EConstant) {
                        EConstant fn = (EConstant) expr.function;
                        // A reference is the contextGet constant applied to two arguments whose
                        // second is a string literal; a name given any other way is not indexed
                        // and cannot be followed.
                        if (Names.Expressions_Context_contextGet.equals(fn.value.getName())
                                && expr.parameters.length == 2
                                && expr.parameters[1] instanceof ELiteral) {
                            ELiteral lit = (ELiteral) expr.parameters[1];
                            Constant c = lit.getValue();
                            if (c instanceof StringConstant) {
                                StringConstant sc = (StringConstant) c;
                                references.add(new SessionVariableReference(rootIndex, sc.getValue(), expr.location));
                            }
                        }
                    }
                }
            });
        }
    }

    private static int findPrecedingDefinitionRootIndex(List<SessionVariableDefinitionSite> definitions,
            String name, int beforeRootIndexExclusive) {
        // Keeps the greatest root index among matching definitions that lie strictly before the
        // limit, with -1 meaning none. Example: definitions of x at roots 1 and 4 with a limit of
        // 3 give 1.
        int best = -1;
        for (SessionVariableDefinitionSite def : definitions) {
            if (def.name.equals(name) && def.rootIndex < beforeRootIndexExclusive && def.rootIndex > best)
                best = def.rootIndex;
        }
        return best;
    }

    private static TLongArrayList collectSessionVariableOccurrences(List<Expression> roots,
            List<SessionVariableDefinitionSite> definitions,
            List<SessionVariableReference> references,
            int definitionRootIndex, String name) {
        TLongArrayList result = new TLongArrayList();
        // Occurrences of the definition's variable inside its own root.
        for (SessionVariableDefinitionSite def : definitions) {
            // Only the first definition of the name in that root contributes its local
            // occurrences.
            if (def.rootIndex == definitionRootIndex && def.name.equals(name)) {
                result.addAll(findLocalOccurrences(roots.get(definitionRootIndex), def.variable));
                break;
            }
        }
        // Find next re-definition of the same name (strictly later root).
        int nextDefinitionRootIndex = Integer.MAX_VALUE;
        // Integer.MAX_VALUE stays when there is no later definition, so every later reference is
        // then in range.
        for (SessionVariableDefinitionSite def : definitions) {
            if (def.name.equals(name) && def.rootIndex > definitionRootIndex && def.rootIndex < nextDefinitionRootIndex)
                nextDefinitionRootIndex = def.rootIndex;
        }
        // Collect references in roots strictly between definition and next re-definition.
        for (SessionVariableReference ref : references) {
            // Example: with definitions of x in roots 1 and 4 and references in roots 2, 3 and 5,
            // starting from root 1 adds the references in roots 2 and 3 only. A reference in the
            // defining root itself is not added by this loop.
            if (ref.name.equals(name)
                    && ref.rootIndex > definitionRootIndex
                    && ref.rootIndex < nextDefinitionRootIndex) {
                result.add(ref.location);
            }
        }
        return result;
    }

    private static TextualModuleSource findTextualModuleSource(ModuleRepository repository, String moduleName) {
        // A source that is absent or not textual yields null, which the helpers below treat as a
        // signal to use defaults.
        ModuleSource moduleSource = repository.getSourceRepository().getModuleSource(moduleName, null);
        return moduleSource instanceof TextualModuleSource ? (TextualModuleSource) moduleSource : null;
    }
    
    private static ImportDeclaration[] getBuiltinImports(TextualModuleSource realModuleSource) {
        // Without a textual source, the default import list is used.
        return realModuleSource != null
                ? realModuleSource.getBuiltinImports(null)
                : TextualModuleSource.DEFAULT_IMPORTS;
    }
    
    private static JavaReferenceValidatorFactory createJavaReferenceValidatorFactory(TextualModuleSource realModuleSource) {
        // Without a textual source, this class's own loader resolves Java references.
        ClassLoader classLoader = realModuleSource != null 
                ? realModuleSource.getClassLoader()
                : OccurrencesFinder.class.getClassLoader();
        JavaReferenceValidator<?, ?, ?, ?> validator = new RuntimeJavaReferenceValidator(classLoader);
        // Every language, and the default, gets the same validator instance; the cast to Object
        // type parameters is unchecked.
        return new JavaReferenceValidatorFactory() {
                    @Override
                    public JavaReferenceValidator<Object, Object, Object, Object> getJavaReferenceValidator(String language) {
                        return (JavaReferenceValidator<Object, Object, Object, Object>) validator;
                    }

                    @Override
                    public JavaReferenceValidator<Object, Object, Object, Object> getDefaultJavaReferenceValidator() {
                        return (JavaReferenceValidator<Object, Object, Object, Object>) validator;
                    }
                };
    }

    /**
     * Checks local variables first, then values defined in this module, then definition sites of
     * values.
     */
    public static TLongArrayList findOccurrences(ConcreteModule module, int offset, String source) {
        TargetFinder targetFinder = new TargetFinder(offset, source);
        SCLValue owner = null;
        // Stops at the first value whose expression yields any candidate; values with no
        // expression are skipped.
        for (SCLValue value : module.getValues()) {
            Expression expression = value.getExpression();
            if (expression == null) continue;
            expression.accept(targetFinder);
            if (targetFinder.foundVariable != null) {
                owner = value;
                break;
            }
            if (targetFinder.foundValue != null) {
                break;
            }
        }
        if (targetFinder.foundVariable != null) {
            // owner is non-null here, because a found variable always breaks the loop right after
            // owner is set.
            return findLocalOccurrences(owner.getExpression(), targetFinder.foundVariable);
        }
        // A constant defined in another module is not collected and falls through to the
        // definition-site check.
        if (targetFinder.foundValue != null && isDefinedInModule(targetFinder.foundValue, module)) {
            return findTopLevelOccurrences(module, targetFinder.foundValue);
        }
        // Fallback: pick a top-level value whose identifier-sized definition
        // location contains the cursor.
        for (SCLValue value : module.getValues()) {
            if (contains(value.definitionLocation, offset)
                    && isPlausibleIdentifierSpan(value.definitionLocation, source)) {
                return findTopLevelOccurrences(module, value);
            }
        }
        return new TLongArrayList(0);
    }

    /**
     * A plausible identifier-ish range: within source bounds and
     * not overly wide (at most 200 characters, single-line).
     */
    private static boolean isPlausibleIdentifierSpan(long location, String source) {
        int begin = Locations.beginOf(location);
        int end = Locations.endOf(location);
        // Example: begin 10 and end 215 is 205 wide and fails the width test; an end beyond the
        // source length fails here.
        if (begin < 0 || end < begin || end > source.length())
            return false;
        if (end - begin > 200)
            return false;
        // A span crossing a line break is rejected, so multi-line definition ranges never count as
        // identifiers.
        for (int i = begin; i < end; ++i) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r')
                return false;
        }
        return true;
    }

    private static boolean isDefinedInModule(SCLValue value, ConcreteModule module) {
        // Compares only the module part of the value's name with the module's name.
        return value.getName().module.equals(module.getName());
    }
    
    private static boolean contains(long location, int offset) {
        // A location equal to this constant never contains any offset.
        if (location == 9223372034707292160L)
            return false;
        // Both ends are inclusive: a span from 10 to 15 contains offsets 10 and 15, so a cursor
        // just after an identifier still matches.
        if (Locations.beginOf(location) <= offset && offset <= Locations.endOf(location))
            return true;
        return false;
    }
    
    /**
     * Records the narrowest identifier-sized node containing the offset. The found variable and
     * the found value exclude each other, since each assignment clears the other.
     */
    private static class TargetFinder extends StandardExpressionVisitor {
        final int     offset;
        final String  sourceText;
        Variable      foundVariable;
        SCLValue      foundValue;
        /**
         * Stays -1 until the first candidate is accepted; after that it holds the accepted width.
         */
        private long  bestSpan = -1L;

        TargetFinder(int offset, String sourceText) {
            this.offset     = offset;
            this.sourceText = sourceText;
        }

        /**
         * True when {@code location} contains {@link #offset}, is plausibly
         * the span of a single identifier and is narrower than the best
         * candidate found so far.
         */
        private boolean isBetterCandidate(long location) {
            if (!OccurrencesFinder.contains(location, offset))
                return false;
            if (!OccurrencesFinder.isPlausibleIdentifierSpan(location, sourceText))
                return false;
            // Prefer the narrowest span; keep the first found on ties.
            long span = Locations.endOf(location) - Locations.beginOf(location);
            // Example: a 4-wide constant found before a 4-wide variable is kept, but a later
            // 3-wide node replaces it.
            if (bestSpan != -1L && span >= bestSpan)
                return false;
            bestSpan = span;
            return true;
        }

        @Override
        public void visit(EVariable expression) {
            // Unresolved and evidence variables are never targets.
            if (expression.variable != null && !expression.variable.isEvidence()) {
                if (isBetterCandidate(expression.location)) {
                    foundVariable = expression.variable;
                    foundValue = null;
                }
            }
        }
        
        @Override
        public void visit(EConstant expression) {
            if (isBetterCandidate(expression.location)) {
                foundValue = expression.value;
                foundVariable = null;
            }
        }
        
        @Override
        public void visit(ESimpleLambda expression) {
            if (expression.parameter != null && !expression.parameter.isEvidence()) {
                // The binder's own location is tested, not the lambda's, so a cursor on the
                // parameter name selects the parameter.
                if (isBetterCandidate(expression.parameterLocation)) {
                    foundVariable = expression.parameter;
                    foundValue = null;
                }
            }
            // The body is visited explicitly because this override does not call super; without
            // it, nodes inside lambdas would never be examined.
            expression.value.accept(this);
        }
    }
    
    /**
     * Collects the locations of nodes that refer by identity to one target. Callers set either
     * targetVariable or targetValue before visiting, and the unset field disables its matches.
     */
    private static class CollectingVisitor extends StandardExpressionVisitor {
        Variable targetVariable;
        SCLValue targetValue;
        final TLongArrayList locations = new TLongArrayList();
        
        @Override
        public void visit(EVariable expression) {
            // Locations equal to the constant used in contains are left out of the result.
            if (targetVariable != null && expression.variable == targetVariable)
                if (expression.location != 9223372034707292160L)
                    locations.add(expression.location);
        }
        
        @Override
        public void visit(EConstant expression) {
            if (targetValue != null && expression.value == targetValue)
                if (expression.location != 9223372034707292160L)
                    locations.add(expression.location);
        }
        
        @Override
        public void visit(ESimpleLambda expression) {
            if (targetVariable != null && expression.parameter == targetVariable)
                if (expression.parameterLocation != 9223372034707292160L)
                    locations.add(expression.parameterLocation);
            // The body must be walked here too, because super is not called.
            expression.value.accept(this);
        }
    }
    
    /**
     * Limited to the given root; results are in visit order and include the binder site.
     */
    private static TLongArrayList findLocalOccurrences(Expression root, Variable variable) {
        CollectingVisitor cv = new CollectingVisitor();
        cv.targetVariable = variable;
        root.accept(cv);
        return cv.locations;
    }

    private static TLongArrayList findTopLevelOccurrences(ConcreteModule module, SCLValue target) {
        CollectingVisitor cv = new CollectingVisitor();
        cv.targetValue = target;
        // The definition site comes first, followed by every use found across all the module's
        // value expressions.
        if (target.definitionLocation != 9223372034707292160L)
            cv.locations.add(target.definitionLocation);
        for (SCLValue value : module.getValues()) {
            Expression expression = value.getExpression();
            if (expression != null)
                expression.accept(cv);
        }
        return cv.locations;
    }
}
