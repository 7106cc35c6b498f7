/*
 * Resolves names for a module being compiled by checking the module's own declarations first and
 * then a base namespace. Every single-name lookup except values uses that order, so a local
 * declaration shadows an imported one with the same name. Values differ when overloading is
 * enabled in the compiler configuration: both sources are queried, and a name found in both is
 * reported as ambiguous. Sub-namespace queries go only to the base, while prefix searches merge
 * results from both.
 */
package org.daldaren.scl.compiler.compilation;

import gnu.trove.procedure.TObjectProcedure;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import org.daldaren.scl.compiler.elaboration.chr.CHRRuleset;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.elaboration.modules.TypeClass;
import org.daldaren.scl.compiler.elaboration.modules.TypeDescriptor;
import org.daldaren.scl.compiler.elaboration.relations.SCLEntityType;
import org.daldaren.scl.compiler.elaboration.relations.SCLRelation;
import org.daldaren.scl.compiler.elaboration.rules.MappingRelation;
import org.daldaren.scl.compiler.elaboration.rules.TransformationRule;
import org.daldaren.scl.compiler.environment.AmbiguousNameException;
import org.daldaren.scl.compiler.environment.Namespace;
import org.daldaren.scl.compiler.environment.filter.AcceptAllNamespaceFilter;
import org.daldaren.scl.compiler.environment.filter.NamespaceFilter;
import org.daldaren.scl.compiler.internal.codegen.effects.EffectConstructor;
import org.daldaren.scl.compiler.top.SCLCompilerConfiguration;
import org.daldaren.scl.compiler.types.TCon;

public class NamespaceOfModule implements Namespace {
    
    /**
     * Fallback namespace, asked whenever the module has no declaration of the requested name; it
     * is also the only source of sub-namespaces.
     */
    private final Namespace base;
    /**
     * Module whose own declarations take precedence; when overloading is enabled, its name is
     * added to ambiguity reports from getValue.
     */
    private final org.daldaren.scl.compiler.module.Module module;
    
    public NamespaceOfModule(Namespace base, org.daldaren.scl.compiler.module.Module module) {
        this.base = base;
        this.module = module;
    }

    /**
     * Sub-namespaces are taken only from the base; the module is not consulted here.
     */
    @Override
    public Namespace getNamespace(String namespace) {
        return base.getNamespace(namespace);
    }
    
    @Override
    public Collection<String> getNamespaces() {
        return base.getNamespaces();
    }

    @Override
    public SCLValue getValue(String name) throws AmbiguousNameException {
        // The local lookup comes first; null means the module itself declares no value of that
        // name.
        SCLValue localValue = module.getValue(name);
        // With overloading, the base is always queried as well, so an imported value of the same
        // name makes the name ambiguous instead of being shadowed.
        if (SCLCompilerConfiguration.ALLOW_OVERLOADING) {
            SCLValue baseValue;
            try {
                baseValue = base.getValue(name);
            } catch (AmbiguousNameException e) {
                // If the base is already ambiguous and the module also defines the name, the
                // conflict list is copied one slot longer and this module's name is appended, e.g.
                // [A, B] becomes [A, B, M]. Otherwise the base exception propagates unchanged.
                if (localValue != null) {
                    String[] conflictingModules = Arrays.copyOf(e.conflictingModules, e.conflictingModules.length+1);
                    conflictingModules[e.conflictingModules.length] = module.getName();
                    throw new AmbiguousNameException(Arrays.asList(conflictingModules), e.name);
                } else {
                    throw e;
                }
            }
            // One hit returns that value, no hit returns the base's null, and two hits throw with
            // the two declaring modules named.
            if(localValue == null)
                return baseValue;
            else if(baseValue == null)
                return localValue;
            else
                throw new AmbiguousNameException(Arrays.asList(localValue.getName().module, baseValue.getName().module), localValue.getName().name);
        } else {
            // Without overloading, a local value shadows the base, which is queried only on a
            // local miss.
            if (localValue != null)
                return localValue;
            else
                return base.getValue(name);
        }
    }

    @Override
    public SCLRelation getRelation(String name) throws AmbiguousNameException {
        // Same local-first pattern as every remaining lookup: the base is asked only when the
        // module returns null, and base exceptions propagate.
        SCLRelation result = module.getRelation(name);
        return result != null ? result : base.getRelation(name);
    }

    @Override
    public CHRRuleset getRuleset(String name) throws AmbiguousNameException {
        CHRRuleset result = module.getRuleset(name);
        return result != null ? result : base.getRuleset(name);
    }

    @Override
    public SCLEntityType getEntityType(String name) throws AmbiguousNameException {
        SCLEntityType result = module.getEntityType(name);
        return result != null ? result : base.getEntityType(name);
    }

    @Override
    public TypeDescriptor getTypeDescriptor(String name) throws AmbiguousNameException {
        TypeDescriptor result = module.getTypeDescriptor(name);
        return result != null ? result : base.getTypeDescriptor(name);
    }
    
    @Override
    public EffectConstructor getEffectConstructor(String name) throws AmbiguousNameException {
        EffectConstructor result = module.getEffectConstructor(name);
        return result != null ? result : base.getEffectConstructor(name);
    }

    @Override
    public TypeClass getTypeClass(String name) throws AmbiguousNameException {
        TypeClass result = module.getTypeClass(name);
        return result != null ? result : base.getTypeClass(name);
    }

    @Override
    public MappingRelation getMappingRelation(String name) throws AmbiguousNameException {
        MappingRelation result = module.getMappingRelation(name);
        return result != null ? result : base.getMappingRelation(name);
    }

    @Override
    public TransformationRule getRule(String name) throws AmbiguousNameException {
        TransformationRule result = module.getRule(name);
        return result != null ? result : base.getRule(name);
    }

    @Override
    public void findValuesForPrefix(String prefix, NamespaceFilter filter, TObjectProcedure<SCLValue> proc) {
        // Base results are reported before the module's. Only the base search applies the caller's
        // filter; the module's own values are passed with an accept-all filter.
        base.findValuesForPrefix(prefix, filter, proc);
        module.findValuesForPrefix(prefix, AcceptAllNamespaceFilter.INSTANCE, proc);
    }

    @Override
    public void findTypesForPrefix(String prefix, NamespaceFilter filter, Consumer<TCon> consumer) {
        base.findTypesForPrefix(prefix, filter, consumer);
        module.findTypesForPrefix(prefix, AcceptAllNamespaceFilter.INSTANCE, consumer);
    }

}
