package org.daldaren.scl.compiler.types;

import java.util.ArrayList;

import org.daldaren.scl.compiler.types.kinds.KArrow;
import org.daldaren.scl.compiler.types.kinds.KCon;
import org.daldaren.scl.compiler.types.kinds.Kind;
import org.daldaren.scl.compiler.types.kinds.Kinds;

/**
 * A deterministic canonical string for a type.
 * 
 * <p>
 * It follows metavariable {@code ref} links, so a metavariable bound to a type
 * produces the same text as that type.
 * </p>
 * 
 * <p>
 * Quantified variables become {@code B<depth>;}; free variables
 * {@code V<number>;} (first-occurrence order). The resulting string is exact
 * (no hashing); callers can digest it if a short key is wanted.
 * </p>
 */
public final class TypeFingerprint {

	/**
	 * On failure, whatever was appended before the failing part stays in the builder.
	 */
	private final StringBuilder b;
	/**
	 * A stack of the enclosing quantified variables, outermost first. lastIndexOf makes the
	 * innermost binding win, so in "forall a. forall a. a" the body prints as B1;.
	 */
	private final ArrayList<TVar> bound = new ArrayList<>();
	/**
	 * Numbered by first occurrence. A variable's kind is appended only at its first occurrence.
	 */
	private final ArrayList<TVar> free = new ArrayList<>();

	private TypeFingerprint(StringBuilder b) {
		this.b = b;
	}

	/**
	 * Appends a deterministic canonical string of {@code type} (metavariables
	 * substituted via {@code ref}) to {@code b}.
	 * 
	 * @return {@code true} if {@code type} was fully representable; {@code false} if
	 *         it contained an unbound metavariable or a structure the serializer
	 *         doesn't handle, in which case the appended output is truncated.
	 */
	public static boolean append(StringBuilder b, Type type) {
		return new TypeFingerprint(b).type(type);
	}

	/**
	 * Returns a deterministic canonical string of {@code type} (metavariables
	 * substituted via {@code ref}), or {@code null} if it contained an unbound
	 * metavariable or a structure the serializer doesn't handle (see
	 * {@link #append}).
	 */
	public static String of(Type type) {
		StringBuilder b = new StringBuilder();
		return append(b, type) ? b.toString() : null;
	}

	private boolean type(Type type) {
		type = deref(type);
		if (type instanceof TCon) {
			TCon c = (TCon) type;
			b.append('C');
			// Strings are length-prefixed, so module "ab" with name "c" gives 2:ab1:c, while "a"
			// with "bc" gives 1:a2:bc.
			return string(c.module) && string(c.name);
		}
		if (type instanceof TApply) {
			TApply a = (TApply) type;
			b.append('A');
			return type(a.function) && type(a.parameter);
		}
		if (type instanceof TFun) {
			TFun f = (TFun) type;
			b.append('F');
			return type(f.domain) && type(f.effect) && type(f.range);
		}
		if (type instanceof TForAll) {
			TForAll f = (TForAll) type;
			b.append('L');
			if (!kind(f.var.getKind()))
				return false;
			bound.add(f.var);
			boolean ok = type(f.type);
			// The variable is popped even when the body failed, so the stack stays balanced.
			bound.remove(bound.size() - 1);
			return ok;
		}
		if (type instanceof TVar) {
			TVar v = (TVar) type;
			int d = bound.lastIndexOf(v);
			if (d >= 0) {
				b.append('B').append(d).append(';');
				return true;
			}
			int f = free.indexOf(v);
			if (f < 0) {
				f = free.size();
				free.add(v);
				b.append('V').append(f).append(';');
				return kind(v.getKind());
			}
			b.append('V').append(f).append(';');
			return true;
		}
		if (type instanceof TPred) {
			TPred c = (TPred) type;
			b.append('P');
			return type(c.typeClass) && types(c.parameters);
		}
		if (type instanceof TUnion) {
			b.append('U');
			return types(((TUnion) type).effects);
		}
		// An unbound metavariable, or any other type not handled above, fails here.
		return false;
	}

	private boolean types(Type[] types) {
		if (types == null)
			return false;
		// The count prefix keeps adjacent lists from running together.
		b.append(types.length).append(';');
		for (Type t : types)
			if (!type(t))
				return false;
		return true;
	}

	private boolean kind(Kind k) {
		if (k == null)
			return false;
		// Kinds are canonicalized first, so equivalent kinds print the same.
		k = Kinds.canonical(k);
		if (k instanceof KCon) {
			b.append('k');
			return string(((KCon) k).name);
		}
		if (k instanceof KArrow) {
			b.append('>');
			return kind(((KArrow) k).domain) && kind(((KArrow) k).range);
		}
		return false;
	}

	private boolean string(String s) {
		if (s == null)
			return false;
		b.append(s.length()).append(':').append(s);
		return true;
	}

	/** Follows metavariable links; an unbound metavariable is returned as is. */
	private static Type deref(Type t) {
		while (t instanceof TMetaVar) {
			Type r = ((TMetaVar) t).getRef();
			if (r == null)
				return t;
			t = r;
		}
		return t;
	}
}
