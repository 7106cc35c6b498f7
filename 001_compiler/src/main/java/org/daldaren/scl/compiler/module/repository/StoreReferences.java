/*
 * Maps the objects of compiled or fingerprinted modules to StoreReference addresses and back.
 * referenceTo finds an object's address in a lazily built identity map, or by value name for
 * fingerprinted modules. It then resolves that address again with resolve and requires the very
 * same instance back. resolve finds the module by name and dispatches on the reference kind in
 * find; for a module that is not a ConcreteModule, it first requires the address to be listed by
 * the lookup record. The three caches are built on first use from the modules map and lookup
 * records and are never rebuilt, so later changes to those inputs are not seen.
 */
package org.daldaren.scl.compiler.module.repository;

import static org.daldaren.scl.compiler.module.repository.StoreReference.indexed;
import static org.daldaren.scl.compiler.module.repository.StoreReference.member;
import static org.daldaren.scl.compiler.module.repository.StoreReference.to;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.daldaren.scl.compiler.constants.Constant;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.elaboration.modules.TypeClass;
import org.daldaren.scl.compiler.elaboration.modules.TypeClassInstance;
import org.daldaren.scl.compiler.elaboration.modules.TypeClassMethod;
import org.daldaren.scl.compiler.elaboration.modules.TypeDescriptor;
import org.daldaren.scl.compiler.elaboration.relations.SCLEntityType;
import org.daldaren.scl.compiler.elaboration.relations.SCLRelation;
import org.daldaren.scl.compiler.internal.codegen.effects.EffectConstructor;
import org.daldaren.scl.compiler.internal.codegen.references.IVal;
import org.daldaren.scl.compiler.module.ConcreteModule;
import org.daldaren.scl.compiler.module.LookupFingerprints;
import org.daldaren.scl.compiler.module.LookupKind;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.StoreRecord.LookupRecord;
import org.daldaren.scl.compiler.module.repository.StoreReference.Kind;
import org.daldaren.scl.compiler.types.TCon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates the objects written to a store into stable references and
 * resolves references back to module objects. Compiled modules are indexed
 * directly; other modules are reached through the recorded lookups.
 */
public final class StoreReferences {
    private static final Logger LOGGER = LoggerFactory.getLogger(StoreReferences.class);

    /**
     * Keyed by module name; both StoreReference.module and the module names of lookup records are
     * looked up here.
     */
    private final Map<String, Module> modules;
    /** The lookups whose answers may be referenced. */
    private final LookupRecord lookups;
    /** All recorded lookups of the closure. */
    private final Collection<LookupRecord> closureLookups;
    /** Lazily built caches. */
    private IdentityHashMap<Object, StoreReference> addresses;
    /**
     * Describe strings of every entry of lookups, filled on the first call to recorded().
     */
    private Set<String> recorded;
    /**
     * Union of the constants listed by all closure lookups; it is a HashSet, so membership uses
     * equals, unlike the identity-keyed addresses.
     */
    private Set<Object> described;

    /**
     * With this constructor the closure lookups are just this one record, so describes consults
     * the same lookups that the address checks use.
     */
    public StoreReferences(Map<String, Module> modules, LookupRecord lookups) {
        this(modules, lookups, Collections.singletonList(lookups));
    }

    /**
     * The maps and records are held as given; they must be complete before the first call, because
     * each cache is built only once.
     */
    public StoreReferences(Map<String, Module> modules, LookupRecord lookups,
            Collection<LookupRecord> closureLookups) {
        this.modules = modules;
        this.lookups = lookups;
        this.closureLookups = closureLookups;
    }

    /**
     * @param object the compiled constant
     * @return the address of the object, or null if it is not a module object
     * @throws Unresolved if the address does not resolve back to the object
     */
    StoreReference referenceTo(Object object) throws Unresolved {
        // The map is identity-keyed, so an object that is equal to, but not the same as, an
        // indexed one gets no address from it.
        StoreReference reference = addresses().get(object);
        if (reference == null) {
            // A value of a fingerprinted module, addressed by its name
            reference = byName(object);
            // Neither indexed nor a recorded named value of a fingerprinted module.
            if (reference == null)
                return null; // Not a module object
        }
        // The round trip uses reference equality. If it returns another instance, for example
        // because the module now holds a new SCLValue under the same name, writing the address
        // would not restore the original object.
        if (resolve(reference) != object)
            throw new Unresolved(reference + " resolves to another object "
                    + "than the one written");
        return reference;
    }

    /**
     * Only a named SCLValue qualifies. Its module must be present, not concrete and a
     * LookupFingerprints; a missing module fails the instanceof test and yields null. The VALUE
     * address must also appear in the lookup record.
     */
    private StoreReference byName(Object object) {
        if (object instanceof SCLValue
                && ((SCLValue) object).getName() != null) {
            String module = ((SCLValue) object).getName().module;
            Module m = modules.get(module);
            // Concrete modules are indexed through their maps; only
            // fingerprinted modules are checked by name.
            if (m instanceof ConcreteModule || !(m instanceof LookupFingerprints))
                return null;
            StoreReference reference = to(Kind.VALUE, module,
                    ((SCLValue) object).getName().name);
            return recorded(reference) ? reference : null;
        }
        return null;
    }

    /**
     * Resolves the address to an object of the closure.
     *
     * @throws Unresolved if the module has no such object, or the lookups do
     * not record the address of a module that is not compiled
     */
    Object resolve(StoreReference reference) throws Unresolved {
        // An unknown module name makes result null below, so the exception then carries only the
        // reference text.
        Module module = modules.get(reference.module);
        // Only a compiled module is trusted for addresses no lookup records.
        if (module != null && !(module instanceof ConcreteModule)
                && !recorded(reference))
            throw new Unresolved(reference
                    + ", which no lookup of the module's record describes");
        Object result = module == null ? null : find(module, reference);
        if (result == null)
            throw new Unresolved(reference.toString());
        return result;
    }

    /**
     * Do the lookups record the address? Only value, relation and entity type
     * addresses can be recorded.
     */
    private boolean recorded(StoreReference reference) {
        // Kinds without a lookup counterpart, such as TYPE_CLASS or METHOD, are never recorded.
        // resolve therefore rejects them for any module that is not concrete.
        LookupKind kind = lookupKind(reference.kind);
        if (kind == null)
            return false;
        // The key built below is the module, the kind's string form and the name, separated by
        // spaces. It must match what describe(i) produces for an entry, or no address would ever
        // count as recorded.
        if (recorded == null) {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < lookups.size(); i++)
                set.add(lookups.describe(i));
            recorded = set;
        }
        return recorded.contains(reference.module + " " + kind + " "
                + reference.name);
    }

    /**
     * VALUE_OF addresses the IVal of a value, so it is answered by the same VALUE lookup as the
     * value itself.
     */
    private static LookupKind lookupKind(Kind kind) {
        switch (kind) {
        case VALUE:
        case VALUE_OF:
            return LookupKind.VALUE;
        case RELATION:
            return LookupKind.RELATION;
        case ENTITY_TYPE:
            return LookupKind.ENTITY_TYPE;
        default:
            return null;
        }
    }

    /**
     * Returns null whenever the named owner is missing or an index is out of range, so resolve
     * reports Unresolved instead of failing with an exception.
     */
    private static Object find(Module module, StoreReference reference) {
        switch (reference.kind) {
        case VALUE:
            return module.getValue(reference.name);
        case VALUE_OF: {
            SCLValue value = module.getValue(reference.name);
            return value == null ? null : value.getValue();
        }
        case TYPE_CLASS:
            return module.getTypeClass(reference.name);
        case METHOD: {
            TypeClass typeClass = module.getTypeClass(reference.name);
            return typeClass == null ? null
                    : typeClass.methods.get(reference.member);
        }
        // SUPER and FIELD indexes are positions in arrays or lists; a stale index outside
        // 0..length-1 yields null.
        case SUPER: {
            TypeClass typeClass = module.getTypeClass(reference.name);
            return typeClass == null || reference.index < 0
                    || reference.index >= typeClass.superGenerators.length
                    ? null : typeClass.superGenerators[reference.index];
        }
        case TYPE:
            return module.getTypeDescriptor(reference.name);
        case EFFECT:
            return module.getEffectConstructor(reference.name);
        case INSTANCE: {
            return instance(module, reference);
        }
        case GENERATOR: {
            TypeClassInstance instance = instance(module, reference);
            return instance == null ? null : instance.generator;
        }
        case FIELD: {
            List<Constant> accessors = module.getFieldAccessors(reference.name);
            return accessors == null || reference.index < 0
                    || reference.index >= accessors.size()
                    ? null : accessors.get(reference.index);
        }
        case RELATION:
            return module.getRelation(reference.name);
        case ENTITY_TYPE:
            return module.getEntityType(reference.name);
        case MAPPING_RELATION:
            return module.getMappingRelation(reference.name);
        case RULE:
            return module.getRule(reference.name);
        case RULESET:
            return module.getRuleset(reference.name);
        default:
            return null;
        }
    }

    /**
     * Scans the instances registered for reference.typeClass and returns the first whose javaName
     * equals reference.name. A missing type or name gives null.
     */
    private static TypeClassInstance instance(Module module,
            StoreReference reference) {
        if (reference.typeClass == null || reference.name == null)
            return null;
        for (TypeClassInstance instance
                : module.getInstances(reference.typeClass))
            if (reference.name.equals(instance.javaName))
                return instance;
        return null;
    }

    /**
     * Does one of the recorded lookups of the closure list the constant among
     * the constants its answer describes?
     */
    boolean describes(Object constant) {
        // Computed over every record of the closure, not only lookups, and only for modules that
        // implement LookupFingerprints.
        if (described == null) {
            Set<Object> set = new HashSet<>();
            for (LookupRecord record : closureLookups)
                for (int i = 0; i < record.size(); i++) {
                    Module module = modules.get(record.modules[i]);
                    // Module names absent from the map also fail this test and are skipped.
                    if (!(module instanceof LookupFingerprints))
                        continue;
                    try {
                        Collection<?> constants = ((LookupFingerprints) module)
                                .describedConstants(record.kinds[i],
                                        record.names[i]);
                        if (constants != null)
                            set.addAll(constants);
                    } catch (OutOfMemoryError e) {
                        throw e;
                    } catch (Throwable e) {
                        // Listing is best-effort: a failure is only logged.
                        LOGGER.debug("The constants of "
                                + record.describe(i)
                                + " could not be listed", e);
                    }
                }
            described = set;
        }
        return described.contains(constant);
    }

    /**
     * Concrete modules are indexed before the recorded lookups. Because every insertion uses
     * putIfAbsent, an object reachable both ways keeps its concrete-module address.
     */
    private IdentityHashMap<Object, StoreReference> addresses() {
        if (addresses == null) {
            IdentityHashMap<Object, StoreReference> map = new IdentityHashMap<>();
            // Modules are indexed in name order, so the first address of an
            // object is chosen deterministically.
            for (String name : new TreeSet<>(modules.keySet())) {
                Module module = modules.get(name);
                if (module instanceof ConcreteModule)
                    index(map, name, (ConcreteModule) module);
            }
            indexLookups(map);
            addresses = map;
        }
        return addresses;
    }

    /**
     * Indexing runs in a fixed order: values, type classes with their methods and super
     * generators, types, effects, instances, field accessors, then the named maps. With
     * putIfAbsent, an object reachable under several addresses keeps the first one in this order.
     * Each value is assumed to have a non-null name here.
     */
    private static void index(IdentityHashMap<Object, StoreReference> map,
            String module, ConcreteModule concreteModule) {
        for (SCLValue value : concreteModule.getValues()) {
            String name = value.getName().name;
            // VALUE is inserted before VALUE_OF. So if an SCLValue were also used as the IVal of
            // another value, it would keep its own VALUE address.
            map.putIfAbsent(value, to(Kind.VALUE, module, name));
            IVal val = value.getValue();
            if (val != null)
                map.putIfAbsent(val, to(Kind.VALUE_OF, module, name));
        }
        for (Map.Entry<String, TypeClass> entry
                : concreteModule.getTypeClassMap().entrySet()) {
            String name = entry.getKey();
            TypeClass typeClass = entry.getValue();
            map.putIfAbsent(typeClass, to(Kind.TYPE_CLASS, module, name));
            for (Map.Entry<String, TypeClassMethod> method
                    : typeClass.methods.entrySet())
                map.putIfAbsent(method.getValue(),
                        member(Kind.METHOD, module, name, method.getKey()));
            // The SUPER index i is the array position, which find uses unchanged to read
            // superGenerators[i].
            for (int i = 0; i < typeClass.superGenerators.length; i++)
                map.putIfAbsent(typeClass.superGenerators[i],
                        indexed(Kind.SUPER, module, name, i));
        }
        for (Map.Entry<String, TypeDescriptor> entry
                : concreteModule.getTypeDescriptors().entrySet())
            map.putIfAbsent(entry.getValue(), to(Kind.TYPE, module,
                    entry.getKey()));
        for (Map.Entry<String, EffectConstructor> entry
                : concreteModule.getEffectConstructors().entrySet())
            map.putIfAbsent(entry.getValue(), to(Kind.EFFECT, module,
                    entry.getKey()));
        for (Map.Entry<TCon, ArrayList<TypeClassInstance>> entry
                : concreteModule.getTypeInstances().entrySet())
            for (TypeClassInstance instance : entry.getValue()) {
                // Resolved by instance(), which matches javaName against reference.name among
                // module.getInstances(reference.typeClass); two instances of one type sharing a
                // javaName would both resolve to the first.
                map.putIfAbsent(instance, StoreReference.instance(
                        Kind.INSTANCE, module, entry.getKey(),
                        instance.javaName));
                if (instance.generator != null)
                    map.putIfAbsent(instance.generator, StoreReference.instance(
                            Kind.GENERATOR, module, entry.getKey(),
                            instance.javaName));
            }
        // The FIELD index i is the accessor's position in its list. Reordering the list changes
        // which accessor an old address resolves to.
        for (Map.Entry<String, List<Constant>> entry
                : concreteModule.getFieldAccessors().entrySet())
            for (int i = 0; i < entry.getValue().size(); i++)
                map.putIfAbsent(entry.getValue().get(i),
                        indexed(Kind.FIELD, module, entry.getKey(), i));
        indexNamed(map, Kind.RELATION, module, concreteModule.getRelationMap());
        indexNamed(map, Kind.ENTITY_TYPE, module,
                concreteModule.getEntityTypeMap());
        indexNamed(map, Kind.MAPPING_RELATION, module,
                concreteModule.getMappingRelationMap());
        indexNamed(map, Kind.RULE, module, concreteModule.getRuleMap());
        indexNamed(map, Kind.RULESET, module, concreteModule.getRulesetMap());
    }

    /**
     * Gives each map entry an address of the given kind named by its key.
     */
    private static void indexNamed(IdentityHashMap<Object, StoreReference> map,
            Kind kind, String module, Map<String, ?> objects) {
        for (Map.Entry<String, ?> entry : objects.entrySet())
            map.putIfAbsent(entry.getValue(), to(kind, module, entry.getKey()));
    }

    /**
     * Covers only this record's lookups, not the whole closure, and only modules that are
     * fingerprinted and not concrete. The three kinds handled are exactly those recorded()
     * accepts, so addresses made here pass the check in resolve.
     */
    private void indexLookups(IdentityHashMap<Object, StoreReference> map) {
        for (int i = 0; i < lookups.size(); i++) {
            String moduleName = lookups.modules[i];
            Module module = modules.get(moduleName);
            if (module instanceof ConcreteModule
                    || !(module instanceof LookupFingerprints))
                continue;
            String answered = lookups.names[i];
            switch (lookups.kinds[i]) {
            case VALUE: {
                SCLValue value = module.getValue(answered);
                if (value != null) {
                    map.putIfAbsent(value, to(Kind.VALUE, moduleName,
                            answered));
                    IVal val = value.getValue();
                    if (val != null)
                        map.putIfAbsent(val, to(Kind.VALUE_OF, moduleName,
                                answered));
                }
                break;
            }
            case RELATION: {
                SCLRelation relation = module.getRelation(answered);
                if (relation != null)
                    map.putIfAbsent(relation, to(Kind.RELATION, moduleName,
                            answered));
                break;
            }
            case ENTITY_TYPE: {
                SCLEntityType entityType = module.getEntityType(answered);
                if (entityType != null)
                    map.putIfAbsent(entityType, to(Kind.ENTITY_TYPE,
                            moduleName, answered));
                break;
            }
            default:
                // No stable reference form for other kinds of lookup
                break;
            }
        }
    }

    /**
     * A reference could not be resolved to an object of the closure.
     */
    public static final class Unresolved extends InvalidObjectException {
        private static final long serialVersionUID = 1L;

        public Unresolved(String reason) {
            super(reason);
        }
    }

}
