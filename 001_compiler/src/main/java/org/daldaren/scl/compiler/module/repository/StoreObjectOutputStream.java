/*
 * Prepares a module for Java serialization, deciding for each object written whether it goes by
 * value, as a type-table reference or as a reference to a dependency. The constructor collects the
 * module's own objects, and replaceObject checks them in that order of priority. Any object that
 * must be named but cannot be is rejected with NotStorable. Constants written by value are
 * collected in ownConstants for the caller to read after writing.
 */
package org.daldaren.scl.compiler.module.repository;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.daldaren.scl.compiler.constants.SCLConstant;
import org.daldaren.scl.compiler.elaboration.expressions.EConstant;
import org.daldaren.scl.compiler.elaboration.expressions.EExternalConstant;
import org.daldaren.scl.compiler.elaboration.expressions.EIntegerLiteral;
import org.daldaren.scl.compiler.elaboration.expressions.ERealLiteral;
import org.daldaren.scl.compiler.elaboration.expressions.Expression;
import org.daldaren.scl.compiler.elaboration.java.ExternalConstantReader;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.elaboration.modules.TypeClass;
import org.daldaren.scl.compiler.elaboration.modules.TypeClassInstance;
import org.daldaren.scl.compiler.elaboration.modules.TypeClassMethod;
import org.daldaren.scl.compiler.elaboration.modules.TypeDescriptor;
import org.daldaren.scl.compiler.elaboration.relations.SCLEntityType;
import org.daldaren.scl.compiler.elaboration.rules.MappingRelation;
import org.daldaren.scl.compiler.elaboration.rules.TransformationRule;
import org.daldaren.scl.compiler.internal.codegen.effects.EffectConstructor;
import org.daldaren.scl.compiler.module.ConcreteModule;
import org.daldaren.scl.compiler.types.StoredTypes;
import org.daldaren.scl.compiler.types.TCon;

public final class StoreObjectOutputStream
        extends ObjectOutputStream
        implements ExternalConstantReader.Carrier {
    /**
     * Not a corruption: an object that can be neither written by value nor referred to
     * reached the stream, so the module cannot be stored.
     */
    public static final class NotStorable extends IOException {
        private static final long serialVersionUID = 1L;

        public NotStorable(String reason) {
            super(reason);
        }
    }

    private final ExternalConstantReader constantReader;
    private final StoreReferences references;
    /**
     * Identity set of everything the module itself defines; these objects are always written by
     * value.
     */
    private final Set<Object> own = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Module values that are private themselves or wrap a private constant; expressions referring
     * to them are rejected.
     */
    private final Set<Object> privateValues = Collections.newSetFromMap(new IdentityHashMap<>());
    private final String moduleName;
    /**
     * Constants of this module that were written by value, in the order replaceObject reached
     * them.
     */
    private final ArrayList<SCLConstant> ownConstants = new ArrayList<>();
    /**
     * Null when built through the four-argument constructor, which disables type-table references.
     */
    private final StoredTypes.Writer types;

    public StoreObjectOutputStream(OutputStream out,
            ExternalConstantReader constantReader,
            StoreReferences references,
            ConcreteModule module) throws IOException {
        this(out, constantReader, references, module, null);
    }

    public StoreObjectOutputStream(OutputStream out,
            ExternalConstantReader constantReader,
            StoreReferences references,
            ConcreteModule module,
            StoredTypes.Writer types) throws IOException {
        super(out);
        this.types = types;
        this.constantReader = constantReader;
        this.references = references;
        this.moduleName = module.getName();

        // Every module value is owned; the private check covers both the value's own flag and a
        // constant's isPrivate field.
        for (SCLValue value : module.getValues()) {
            own.add(value);
            if (value.isPrivate() || (value.getValue() instanceof SCLConstant && ((SCLConstant) value.getValue()).isPrivate)) {
                privateValues.add(value);
            }
        }
        for (TypeClass typeClass : module.getTypeClasses()) {
            own.add(typeClass);
            own.addAll(typeClass.methods.values());
        }
        own.addAll(module.getTypeDescriptors().values());
        own.addAll(module.getEffectConstructors().values());
        for (List<TypeClassInstance> insts : module.getTypeInstances().values())
            own.addAll(insts);
        own.addAll(module.getRelationMap().values());
        own.addAll(module.getEntityTypeMap().values());
        own.addAll(module.getMappingRelationMap().values());
        own.addAll(module.getRuleMap().values());
        own.addAll(module.getRulesetMap().values());
        // Without this call ObjectOutputStream never calls replaceObject, and none of the checks
        // below would run.
        enableReplaceObject(true);
    }

    @Override
    public ExternalConstantReader getExternalConstantReader() {
        return constantReader;
    }

    public boolean describes(Object constant) {
        return references.describes(constant);
    }

    @Override
    protected Object replaceObject(Object object) throws IOException {
        // Type-table references take precedence over every other rule, so a held type is never
        // checked as owned or referenced.
        if (types != null && StoredTypes.holds(object))
            return types.ref(object);

        // Every Expression written is checked, before ownership, so an owned expression holding a
        // forbidden node still fails.
        if (object instanceof Expression) {
            checkMacroBody((Expression) object);
        }

        if (own.contains(object))
            return object;
        final StoreReference reference;
        try {
            // Returns null when the object is not something a dependency supplies, which falls
            // through to the by-value checks.
            reference = references.referenceTo(object);
        } catch (StoreReferences.Unresolved e) {
            // A dependency that cannot be referred to makes this entry unstorable.
            throw new NotStorable(e.getMessage());
        }
        // A dependency's object becomes a reference that the reading side resolves through its own
        // StoreReferences.
        if (reference != null)
            return reference;
        // An object other modules know by name must be written as a reference, never by value.
        if (isKnownByOtherModules(object)) {
            // A named kind that is neither owned nor resolvable would otherwise be copied and
            // duplicated on reading.
            throw new NotStorable(describe(object) + " is an object of neither the module nor its dependencies");
        }
        // Any other object, including constants of this module, goes by value; foreign or unnamed
        // constants fail in ownConstant.
        if (object instanceof SCLConstant)
            ownConstant((SCLConstant) object);
        return object;
    }

    public List<SCLConstant> ownConstants() {
        return ownConstants;
    }

    private void ownConstant(SCLConstant constant) throws NotStorable {
        // Only a constant named in this module is written by value.
        if (constant.getName() == null || !moduleName.equals(constant.getName().module)) {
            throw new NotStorable("the constant " + constant.getName()
                    + " is an object of neither the module nor its dependencies");
        }
        // Reached only when the constant's name belongs to moduleName; a null name always fails.
        ownConstants.add(constant);
    }

    /**
     * A macro's body recomputes its type in the scope where an importer expands it, and
     * external constants and numeric literals take their class from that context, so a
     * body holding one of them cannot be stored.
     */
    private void checkMacroBody(Expression expression) throws NotStorable {
        // The check is on the node's own class, so each node of a tree is rejected as
        // serialization reaches it.
        if (expression instanceof EExternalConstant
                || expression instanceof ERealLiteral
                || expression instanceof EIntegerLiteral) {
            throw new NotStorable("a macro body holds "
                    + expression.getClass().getSimpleName()
                    + ", which cannot recompute its type when an importer expands it");
        }
        // A private value inside the body would be read by every importer of the macro.
        if (expression instanceof EConstant
                && privateValues.contains(((EConstant) expression).value)) {
            throw new NotStorable("a macro body refers to the private value "
                    + ((EConstant) expression).value.getName());
        }
    }

    private static boolean isKnownByOtherModules(Object object) {
        // The kinds that modules know by name; relations and rulesets are owned in the constructor
        // but not listed here, so foreign ones go by value.
        return object instanceof SCLValue || object instanceof TypeClass
                || object instanceof TypeDescriptor
                || object instanceof TypeClassMethod || object instanceof EffectConstructor
                || object instanceof TypeClassInstance || object instanceof SCLEntityType
                || object instanceof MappingRelation || object instanceof TransformationRule;
    }

    private static String describe(Object object) {
        // The final branch is reached only for SCLEntityType among the listed kinds, hence its
        // wording.
        if (object instanceof SCLValue)
            return "the value " + ((SCLValue) object).getName();
        else if (object instanceof TypeClass)
            return "the type class " + name(((TypeClass) object).name);
        else if (object instanceof TypeDescriptor)
            return "the type " + name(((TypeDescriptor) object).name);
        else if (object instanceof TypeClassMethod)
            return "the method " + ((TypeClassMethod) object).getName()
                    + " of " + name(((TypeClassMethod) object).getTypeClass().name);
        else if (object instanceof EffectConstructor)
            return "the effect " + name(((EffectConstructor) object).name);
        else if (object instanceof TypeClassInstance)
            return "the instance " + ((TypeClassInstance) object).javaName + " of "
                    + name(((TypeClassInstance) object).typeClass.name);
        else if (object instanceof MappingRelation)
            return "the mapping relation " + ((MappingRelation) object).name;
        else if (object instanceof TransformationRule)
            return "the rule " + ((TransformationRule) object).name;
        else
            return "the entity type " + object;
    }

    private static String name(TCon name) {
        // Prints module/name, or "?" when the type constructor is missing, so the error message
        // itself cannot throw.
        return name == null ? "?" : name.module + "/" + name.name;
    }
}
