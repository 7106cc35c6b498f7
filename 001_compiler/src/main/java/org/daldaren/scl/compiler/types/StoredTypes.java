package org.daldaren.scl.compiler.types;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.cojen.classfile.TypeDesc;
import org.daldaren.scl.compiler.common.names.Name;
import org.daldaren.scl.compiler.types.kinds.KArrow;
import org.daldaren.scl.compiler.types.kinds.KCon;
import org.daldaren.scl.compiler.types.kinds.KMetaVar;
import org.daldaren.scl.compiler.types.kinds.Kind;
import org.daldaren.scl.compiler.types.kinds.StoredKinds;
import org.daldaren.scl.compiler.types.util.Polarity;

/**
 * Writes types, kinds, names and type descriptors into a compact binary table and reads
 * the table back as one {@code Object[]}.
 */
public final class StoredTypes {

	/**
	 * The tags are part of the written format and must keep their values. They are written as one
	 * byte and read back signed, which holds for values up to 127.
	 */
	private static final int T_CON = 1;
	private static final int T_APPLY = 2;
	private static final int T_FUN = 3;
	private static final int T_FORALL = 4;
	private static final int T_VAR = 5;
	private static final int T_METAVAR = 6;
	private static final int T_UNION = 7;
	private static final int T_PRED = 8;
	private static final int K_CON = 9;
	private static final int K_ARROW = 10;
	private static final int K_METAVAR = 11;
	private static final int ARRAY = 12;
	private static final int NAME = 13;
	private static final int TYPE_DESC = 14;

	/** The component types a stored array may hold; the tag is the position in this list. It must
	 * never be reordered, as the tag is part of the written format. */
	private static final Class<?>[] COMPONENTS = {Type.class, TVar.class, TPred.class, TCon.class,
		TMetaVar.class, TApply.class, TFun.class, TForAll.class, TUnion.class, Kind.class, KCon.class,
		KArrow.class, KMetaVar.class, Name.class, TypeDesc.class};

	/** The polarity values, in {@code ordinal} order; a metavariable without one is written with -1. */
	private static final Polarity[] POLARITIES = Polarity.values();

	private StoredTypes() {
	}

	/** On unless the system property {@code scl.store.compact} is {@code "false"}. */
	public static final boolean COMPACT = !"false".equals(System.getProperty("scl.store.compact"));

	/**
	 * A reference into the type table, written in place of the value it names.
	 */
	public static final class Ref implements Externalizable {

		private static final long serialVersionUID = 1L;

		/**
		 * Either -1, standing for null, or the position of an entry in the array returned by read.
		 */
		public int index;

		/** For {@link Externalizable}, which needs a public no-arg constructor. */
		public Ref() {
		}

		Ref(int index) {
			this.index = index;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(this.index);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException {
			this.index = in.readInt();
		}
	}

	/**
	 * Writes values into one table, handing back a {@link Ref} for each.
	 *
	 * <p>Values are interned by identity and written children before parents, so an entry
	 * refers only to entries already read, and a value reached more than once is written once.
	 */
	public static final class Writer {

		/**
		 * Keyed by identity, so two equal but distinct objects are written as two entries.
		 */
		private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<>();
		/**
		 * Equal strings share one index. Indexes run 0, 1, 2 in the order of first use, which is
		 * the order in which the reader fills its list.
		 */
		private final HashMap<String, Integer> strings = new HashMap<>();
		/** The entries, without their count. */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(this.bytes);
		/**
		 * The number of entries written so far. It is also the id the next entry will receive.
		 */
		private int count;

		/** Returns the {@link Ref} that stands for {@code value} in this table, writing
		 * {@code value} and whatever it reaches on first use; {@code null} is index -1. */
		public Ref ref(Object value) throws IOException {
			return new Ref(id(value));
		}

		/** Returns the id to stand for {@code value}, writing {@code value} and whatever it reaches
		 * on first use. Children are written before parents. */
		private int id(Object value) throws IOException {
			if (value == null)
				return -1;
			// A value that reaches itself through the fields written here recurses without end,
			// because its id is assigned only after its children.
			Integer found = ids.get(value);
			if (found != null)
				return found;
			if (value instanceof TCon c) {
				this.out.writeByte(T_CON);
				string(c.module);
				string(c.name);
			} else if (value instanceof TApply a) {
				// Children are written before this tag, because each recursive call appends its
				// own entry to the same stream. Writing the tag first would split this entry in
				// two.
				int function = id(a.function);
				int parameter = id(a.parameter);
				this.out.writeByte(T_APPLY);
				this.out.writeInt(function);
				this.out.writeInt(parameter);
			} else if (value instanceof TFun f) {
				int domain = id(f.domain);
				int effect = id(f.effect);
				int range = id(f.range);
				this.out.writeByte(T_FUN);
				this.out.writeInt(domain);
				this.out.writeInt(effect);
				this.out.writeInt(range);
			} else if (value instanceof TForAll a) {
				int var = id(a.var);
				int type = id(a.type);
				this.out.writeByte(T_FORALL);
				this.out.writeInt(var);
				this.out.writeInt(type);
			} else if (value instanceof TVar v) {
				int kind = id(v.rawKind());
				this.out.writeByte(T_VAR);
				this.out.writeInt(kind);
			} else if (value instanceof TMetaVar m) {
				// A metavariable that still has a listener is refused rather than written without
				// it.
				if (m.hasListener())
					throw new NotSerializableException(TMetaVar.TMetaVarListener.class.getName());
				int kind = id(m.rawKind());
				int typeRef = id(m.ref);
				int skeletonRef = id(m.skeletonRef);
				this.out.writeByte(T_METAVAR);
				this.out.writeInt(kind);
				// The byte is read back signed, so -1 returns as -1 and maps to no polarity.
				this.out.writeByte(m.polarity == null ? -1 : m.polarity.ordinal());
				this.out.writeInt(typeRef);
				this.out.writeInt(skeletonRef);
			} else if (value instanceof TUnion u) {
				int effects = id(u.effects);
				this.out.writeByte(T_UNION);
				this.out.writeInt(effects);
			} else if (value instanceof TPred p) {
				int typeClass = id(p.typeClass);
				int parameters = id(p.parameters);
				this.out.writeByte(T_PRED);
				this.out.writeInt(typeClass);
				this.out.writeInt(parameters);
			} else if (value instanceof KCon) {
				this.out.writeByte(K_CON);
				string(((KCon) value).name);
			} else if (value instanceof KArrow a) {
				int domain = id(a.domain);
				int range = id(a.range);
				this.out.writeByte(K_ARROW);
				this.out.writeInt(domain);
				this.out.writeInt(range);
			} else if (value instanceof Name n) {
				this.out.writeByte(NAME);
				string(n.module);
				string(n.name);
			} else if (value instanceof TypeDesc t) {
				this.out.writeByte(TYPE_DESC);
				string(t.getDescriptor());
			} else if (value instanceof KMetaVar m) {
				/* A kind metavariable is written through the cell given by StoredKinds.ref. */
				int cell = id(StoredKinds.ref(m));
				this.out.writeByte(K_METAVAR);
				this.out.writeInt(cell);
			} else if (value.getClass().isArray() && componentCode(value.getClass().getComponentType()) >= 0) {
				/* Children first, so each refers to an entry already written. */
				Object[] array = (Object[]) value;
				// The child ids are collected first so that every child entry is complete before
				// this array's tag is written.
				int[] children = new int[array.length];
				for (int i = 0; i < array.length; i++)
					children[i] = id(array[i]);
				this.out.writeByte(ARRAY);
				this.out.writeByte(componentCode(value.getClass().getComponentType()));
				this.out.writeInt(array.length);
				for (int child : children)
					this.out.writeInt(child);
			} else {
				/* Must agree with holds. */
				throw new NotSerializableException("the type table holds no " + value.getClass().getName());
			}
			// Because the id is taken only now, every child of an entry has a smaller id. The
			// reader relies on this to refuse forward references.
			int id = this.count++;
			this.ids.put(value, id);
			return id;
		}

		/** Writes a string in full on first use and as its index afterwards; -1 stands for
		 * {@code null}, -2 precedes a string written in full. */
		private void string(String value) throws IOException {
			if (value == null) {
				this.out.writeInt(-1);
				return;
			}
			Integer id = this.strings.get(value);
			if (id != null) {
				this.out.writeInt(id);
				return;
			}
			// The size before the put is the new index: the first string gets 0, the second 1.
			this.strings.put(value, this.strings.size());
			// The length is counted in UTF-8 bytes, not chars. For example, "é" is 1 char but is
			// written as length 2.
			byte[] utf = value.getBytes(StandardCharsets.UTF_8);
			this.out.writeInt(-2);
			this.out.writeInt(utf.length);
			this.out.write(utf);
		}

		/** The table, its count first, for a {@link #read} to begin with. */
		public byte[] toByteArray() throws IOException {
			// Flushed so that bytes holds every entry before it is copied.
			this.out.flush();
			// The extra 4 bytes are for the int count, which is written big-endian ahead of the
			// entries.
			ByteArrayOutputStream whole = new ByteArrayOutputStream(this.bytes.size() + 4);
			new DataOutputStream(whole).writeInt(this.count);
			this.bytes.writeTo(whole);
			return whole.toByteArray();
		}
	}

	/** Reads a table written by {@link Writer#toByteArray}, refusing one with bytes left over. */
	public static Object[] read(ByteBuffer in) throws IOException {
		// The buffer must be in big-endian order, as written by DataOutputStream. It must also be
		// array-backed and not read-only, because string() reads through in.array().
		try {
			Object[] table = read0(in);
			if (in.hasRemaining())
				throw new InvalidObjectException("a type table with " + in.remaining() + " bytes after its entries");
			return table;
		} catch (BufferUnderflowException | ClassCastException | ArrayStoreException | NullPointerException e) {
			/* Malformed input surfaces as these runtime exceptions. */
			InvalidObjectException ioe = new InvalidObjectException("a damaged type table: " + e);
			ioe.initCause(e);
			throw ioe;
		}
	}

	private static Object[] read0(ByteBuffer in) throws IOException {
		// The count is read first, so the table can be sized before any entry is decoded.
		int count = in.getInt();
		if (count < 0)
			throw new InvalidObjectException("a type table of " + count + " entries");
		Object[] table = new Object[count];
		ArrayList<String> strings = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int tag = in.get();

			switch (tag) {
			case T_CON:
				String module = string(in, strings);
				String name = string(in, strings);
				table[i] = Types.con(module, name);
				break;
			case T_APPLY:
				// Java evaluates arguments left to right, so the ints are consumed in the order
				// the writer wrote them: function, then parameter.
				table[i] = new TApply((Type) entry(table, in.getInt(), i), (Type) entry(table, in.getInt(), i));
				break;
			case T_FUN:
				table[i] = new TFun((Type) entry(table, in.getInt(), i), (Type) entry(table, in.getInt(), i),
						(Type) entry(table, in.getInt(), i));
				break;
			case T_FORALL:
				table[i] = new TForAll((TVar) entry(table, in.getInt(), i), (Type) entry(table, in.getInt(), i));
				break;
			case T_VAR:
				table[i] = new TVar((Kind) entry(table, in.getInt(), i));
				break;
			case T_METAVAR: {
				Kind kind = (Kind) entry(table, in.getInt(), i);
				int polarity = in.get();
				// The polarity and links are set after construction, in the writer's field order:
				// polarity, ref, skeletonRef.
				TMetaVar m = new TMetaVar(kind);
				m.polarity = polarity < 0 ? null : POLARITIES[polarity];
				m.ref = (Type) entry(table, in.getInt(), i);
				m.skeletonRef = (Type) entry(table, in.getInt(), i);
				table[i] = m;
				break;
			}
			case T_UNION:
				Type[] effects = (Type[]) entry(table, in.getInt(), i);
				/* An empty union is read as the shared NO_EFFECTS. */
				table[i] = effects.length == 0 ? Types.NO_EFFECTS : new TUnion(effects);
				break;
			case T_PRED:
				table[i] = new TPred((TCon) entry(table, in.getInt(), i), (Type[]) entry(table, in.getInt(), i));
				break;
			case K_CON:
				table[i] = StoredKinds.con(string(in, strings));
				break;
			case K_ARROW:
				table[i] = StoredKinds.arrow((Kind) entry(table, in.getInt(), i), (Kind) entry(table, in.getInt(), i));
				break;
			case K_METAVAR:
				table[i] = StoredKinds.metaVar((Kind) entry(table, in.getInt(), i));
				break;
			case ARRAY: {
				int code = in.get(), length = in.getInt();
				if (code < 0 || code >= COMPONENTS.length || length < 0)
					throw new InvalidObjectException("an array entry of component " + code + " and length " + length);
				// The array is created with its exact component class, so later casts such as
				// (Type[]) succeed. A child of the wrong class fails with ArrayStoreException,
				// which read reports as a damaged table.
				Object[] array = (Object[]) Array.newInstance(COMPONENTS[code], length);
				for (int j = 0; j < length; j++)
					array[j] = entry(table, in.getInt(), i);
				table[i] = array;
				break;
			}
			case NAME: {
				String n = string(in, strings);
				String s = string(in, strings);
				table[i] = Name.create(n, s);
				break;
			}
			case TYPE_DESC:
				table[i] = TypeDesc.forDescriptor(string(in, strings));
				break;
			default:
				throw new InvalidObjectException("a type table entry tagged " + tag);
			}
		}
		return table;
	}

	/** Refuses a {@code ref} to an entry not yet read: entries are written children first, so any
	 * other arrives from a table that was badly written. */
	private static Object entry(Object[] table, int ref, int current) throws InvalidObjectException {
		if (ref == -1)
			return null;
		// Refusing ref >= current rejects both self-references and forward references, so a
		// decoded table never contains a cycle.
		if (ref < 0 || ref >= current)
			throw new InvalidObjectException("a type table entry refers to entry " + ref + " from entry " + current);
		return table[ref];
	}

	/** Refuses an id to a string not yet read, for the same reason. */
	private static String string(ByteBuffer in, ArrayList<String> strings) throws IOException {
		int id = in.getInt();
		if (id == -1)
			return null;
		if (id == -2) {
			int length = in.getInt();
			// Checked against the remaining bytes before decoding, so a damaged length cannot read
			// past the buffer.
			if (length < 0 || length > in.remaining())
				throw new InvalidObjectException("a type table string of " + length + " bytes");
			String s = new String(in.array(), in.arrayOffset() + in.position(), length, StandardCharsets.UTF_8);
			in.position(in.position() + length);
			strings.add(s);
			return s;
		}
		// An index must name a string that has already been read in full, mirroring how the writer
		// numbers strings.
		if (id < 0 || id >= strings.size())
			throw new InvalidObjectException("a type table string " + id);
		return strings.get(id);
	}

	/** Whether {@link Writer} can write {@code value} into the table: a type, kind, name, type
	 * descriptor, or an array of one of the listed component types. */
	public static boolean holds(Object value) {
		// value must not be null, because value.getClass() is called below.
		if (value instanceof Type || value instanceof Kind || value instanceof Name || value instanceof TypeDesc)
			return true;
		Class<?> klass = value.getClass();
		return klass.isArray() && componentCode(klass.getComponentType()) >= 0;
	}

	/** The tag of {@code klass}, by exact match so a subclass is not aliased to its parent. */
	private static int componentCode(Class<?> klass) {
		// An exact match, so an array whose component class is not listed is refused even if that
		// class is a subtype of a listed one.
		for (int i = 0; i < COMPONENTS.length; i++)
			if (COMPONENTS[i] == klass)
				return i;
		return -1;
	}
}
