/*
 * Wraps a module and forwards every call to it unchanged, while reporting each named lookup to a
 * StoreRecord when that lookup's kind is in the variable set. Enumerating calls (name lists, rule
 * lists, prefix searches) cannot be reduced to single names, so they are reported as unrecordable
 * with a reason that names the module. Identity and metadata calls are passed straight through and
 * never reported. The wrapped module must also implement LookupFingerprints, because the
 * constructor casts it and hands that view to the record with every recorded lookup.
 */
package org.daldaren.scl.compiler.module.repository;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.daldaren.scl.compiler.constants.Constant;
import org.daldaren.scl.compiler.elaboration.chr.CHRRuleset;
import org.daldaren.scl.compiler.elaboration.modules.Documentation;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.elaboration.modules.TypeClass;
import org.daldaren.scl.compiler.elaboration.modules.TypeClassInstance;
import org.daldaren.scl.compiler.elaboration.modules.TypeDescriptor;
import org.daldaren.scl.compiler.elaboration.relations.SCLEntityType;
import org.daldaren.scl.compiler.elaboration.relations.SCLRelation;
import org.daldaren.scl.compiler.elaboration.rules.MappingRelation;
import org.daldaren.scl.compiler.elaboration.rules.TransformationRule;
import org.daldaren.scl.compiler.environment.filter.NamespaceFilter;
import org.daldaren.scl.compiler.errors.CompilationError;
import org.daldaren.scl.compiler.internal.codegen.effects.EffectConstructor;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.LookupFingerprints;
import org.daldaren.scl.compiler.module.LookupKind;
import org.daldaren.scl.compiler.module.debug.ModuleDebugInfo;
import org.daldaren.scl.compiler.top.ModuleInitializer;
import org.daldaren.scl.compiler.types.TCon;
import org.daldaren.scl.runtime.profiling.BranchPoint;

/**
 * Recording wrapper around a module: lookups of the kinds listed as variable are
 * recorded into the {@link StoreRecord}; enumerations are noted as not recordable.
 */
final class RecordingModule implements org.daldaren.scl.compiler.module.Module {
    private final String moduleName;
    private final org.daldaren.scl.compiler.module.Module module;
    /**
     * The same object as module, viewed as LookupFingerprints; it is passed along with each
     * recorded lookup.
     */
    private final LookupFingerprints answers;
    private final EnumSet<LookupKind> variable;
    private final StoreRecord record;

    /**
     * The cast below throws ClassCastException if module does not implement LookupFingerprints.
     * The variable set is kept by reference, so if the caller changes it later, that changes which
     * lookups are recorded.
     */
    RecordingModule(String moduleName, org.daldaren.scl.compiler.module.Module module, EnumSet<LookupKind> variable,
            StoreRecord record) {
        this.moduleName = moduleName;
        this.module = module;
        this.answers = (LookupFingerprints) module;
        this.variable = variable;
        this.record = record;
    }

    /**
     * Records only when kind is in the variable set; otherwise the caller just forwards, and
     * nothing is recorded.
     */
    private void lookup(LookupKind kind, String name) {
        if (variable.contains(kind)) {
            record.lookup(moduleName, answers, kind, name);
        }
    }

    /**
     * An enumeration depends on every name in the module, not on one key, so it is reported only
     * as a reason string, for example "it enumerated M" for module M, and only when ENUMERATION is
     * in the variable set.
     */
    private void enumerated() {
        if (variable.contains(LookupKind.ENUMERATION)) {
            record.unrecorded("it enumerated " + moduleName);
        }
    }

    @Override
    public SCLValue getValue(String name) {
        // The lookup is recorded before delegating, so it is in the record even if the wrapped
        // module then throws.
        lookup(LookupKind.VALUE, name);
        return module.getValue(name);
    }

    @Override
    public List<String> getValueNames() {
        enumerated();
        return module.getValueNames();
    }

    @Override
    public List<Constant> getFieldAccessors(String name) {
        lookup(LookupKind.FIELD_ACCESSORS, name);
        return module.getFieldAccessors(name);
    }

    @Override
    public SCLRelation getRelation(String name) {
        lookup(LookupKind.RELATION, name);
        return module.getRelation(name);
    }

    @Override
    public SCLEntityType getEntityType(String name) {
        lookup(LookupKind.ENTITY_TYPE, name);
        return module.getEntityType(name);
    }

    @Override
    public TypeDescriptor getTypeDescriptor(String name) {
        lookup(LookupKind.TYPE, name);
        return module.getTypeDescriptor(name);
    }

    @Override
    public EffectConstructor getEffectConstructor(String name) {
        lookup(LookupKind.EFFECT, name);
        return module.getEffectConstructor(name);
    }

    @Override
    public TypeClass getTypeClass(String name) {
        lookup(LookupKind.TYPE_CLASS, name);
        return module.getTypeClass(name);
    }

    @Override
    public Collection<TypeClassInstance> getInstances(TCon typeClass) {
        // Uses no name parameter, so it is checked inline: the key is the type class's module and
        // name joined by "/", e.g. module "Prelude" and name "Show" give "Prelude/Show".
        if (variable.contains(LookupKind.INSTANCES)) {
            record.lookup(moduleName, answers, LookupKind.INSTANCES, typeClass.module + "/" + typeClass.name);
        }
        return module.getInstances(typeClass);
    }

    @Override
    public MappingRelation getMappingRelation(String name) {
        lookup(LookupKind.MAPPING_RELATION, name);
        return module.getMappingRelation(name);
    }

    @Override
    public TransformationRule getRule(String name) {
        lookup(LookupKind.RULE, name);
        return module.getRule(name);
    }

    @Override
    public CHRRuleset getRuleset(String name) {
        lookup(LookupKind.RULESET, name);
        return module.getRuleset(name);
    }

    @Override
    public Collection<TransformationRule> getRules() {
        // Returning all rules is an enumeration, not a named lookup.
        enumerated();
        return module.getRules();
    }

    @Override
    public void findValuesForPrefix(String prefix, NamespaceFilter filter, TObjectProcedure<SCLValue> proc) {
        enumerated();
        module.findValuesForPrefix(prefix, filter, proc);
    }

    @Override
    public void findValuesForPrefix(String prefix, NamespaceFilter filter, Consumer<SCLValue> consumer) {
        enumerated();
        module.findValuesForPrefix(prefix, filter, consumer);
    }

    @Override
    public void findTypesForPrefix(String prefix, NamespaceFilter filter, Consumer<TCon> consumer) {
        enumerated();
        module.findTypesForPrefix(prefix, filter, consumer);
    }

    /**
     * This call and the ones below it are forwarded whatever the variable set holds, and are never
     * recorded.
     */
    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public String getDefaultLocalName() {
        return module.getDefaultLocalName();
    }

    @Override
    public List<ImportDeclaration> getDependencies() {
        return module.getDependencies();
    }

    @Override
    public Documentation getDocumentation() {
        return module.getDocumentation();
    }

    @Override
    public byte[] getClass(String name) {
        return module.getClass(name);
    }

    @Override
    public ModuleInitializer getModuleInitializer() {
        return module.getModuleInitializer();
    }

    @Override
    public THashMap<String, BranchPoint[]> getBranchPoints() {
        return module.getBranchPoints();
    }

    /**
     * Does nothing: the wrapper does not own the wrapped module, so disposing the wrapper leaves
     * the module usable.
     */
    @Override
    public void dispose() {
        // The wrapped module is not disposed
    }

    @Override
    public CompilationError[] getWarnings() {
        return module.getWarnings();
    }

    @Override
    public ClassLoader getParentClassLoader() {
        return module.getParentClassLoader();
    }

    @Override
    public String getDeprecation() {
        return module.getDeprecation();
    }

    @Override
    public ModuleDebugInfo getModuleDebugInfo() {
        return module.getModuleDebugInfo();
    }

    @Override
    public String toString() {
        return module.toString();
    }
}
