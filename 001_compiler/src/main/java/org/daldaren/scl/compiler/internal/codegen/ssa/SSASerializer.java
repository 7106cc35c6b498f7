/*
 * Serialises SSA functions and the stored definitions of SCL constants to an object stream, and
 * rebuilds them on reading. Writing takes two passes: Writer.number walks the whole function tree,
 * including nested local functions, and gives every bound variable and continuation an index.
 * Writer.write then emits the variable types and the continuation table before the function
 * bodies, so bodies can refer to any variable or block by index, even ones that come later. Reader
 * recreates both tables first and then rebuilds the bodies against them, rejecting stream input
 * whose indices, tags or object classes do not fit. Finally it checks that every variable got a
 * definition and every continuation was placed exactly once.
 */
package org.daldaren.scl.compiler.internal.codegen.ssa;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.cojen.classfile.TypeDesc;
import org.daldaren.scl.compiler.constants.Constant;
import org.daldaren.scl.compiler.constants.SCLConstant;
import org.daldaren.scl.compiler.internal.codegen.continuations.BranchRef;
import org.daldaren.scl.compiler.internal.codegen.continuations.Cont;
import org.daldaren.scl.compiler.internal.codegen.continuations.ContRef;
import org.daldaren.scl.compiler.internal.codegen.continuations.ReturnCont;
import org.daldaren.scl.compiler.internal.codegen.references.BoundVar;
import org.daldaren.scl.compiler.internal.codegen.references.Val;
import org.daldaren.scl.compiler.internal.codegen.references.ValRef;
import org.daldaren.scl.compiler.internal.codegen.ssa.exits.If;
import org.daldaren.scl.compiler.internal.codegen.ssa.exits.Jump;
import org.daldaren.scl.compiler.internal.codegen.ssa.exits.Switch;
import org.daldaren.scl.compiler.internal.codegen.ssa.exits.Throw;
import org.daldaren.scl.compiler.internal.codegen.ssa.exits.Throw2;
import org.daldaren.scl.compiler.internal.codegen.ssa.statements.LetApply;
import org.daldaren.scl.compiler.internal.codegen.ssa.statements.LetFunctions;
import org.daldaren.scl.compiler.types.TVar;
import org.daldaren.scl.compiler.types.Type;

/**
 * A simple serialisation tool for SSA functions (and constants).
 * <p>
 * Only the function definitions of constants are serialised.
 */
public final class SSASerializer {
	/**
	 * Statement tags, written as one byte before each statement; the same numbers are reused by
	 * the other tag groups, since each group is read only at its own position in the stream.
	 */
	private static final int LET_APPLY = 0;
	private static final int LET_FUNCTIONS = 1;
	
	/**
	 * Exit tags, written as a byte just before the exit's line number.
	 */
	private static final int JUMP = 0;
	private static final int IF = 1;
	private static final int SWITCH = 2;
	private static final int THROW = 3;
	private static final int THROW2 = 4;
	
	/**
	 * Tags telling whether a value reference names a local variable by index or carries a constant
	 * object.
	 */
	private static final int VARIABLE = 0;
	private static final int CONSTANT = 1;
	
	
	/**
	 * Tags of the continuation table: a block with its parameter indices, or a return continuation
	 * with its type.
	 */
	private static final int BLOCK = 0;
	private static final int RETURN = 1;
	
	/**
	 * A checked exception that states that an SSA value cannot be
	 * serialised.
	 */
	public static final class Unwritable extends IOException {
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new exception with the given explanation message.
		 * 
		 * @param reason     why the SSA value cannot be serialised
		 */
		public Unwritable(String reason) {
			super(reason);
		}
	}
	
	private SSASerializer() {
		// This prevents instantiation atop of making the class final.
	}
	
	/**
	 * Tells if {@link #writeDefinitions(ObjectOutput, SCLConstant)} can be
	 * used to store the definition of a given constant.
	 * 
	 * @param constant  the constant
	 * @return  if the constant is of a kind that can be written
	 */
	public static boolean hasStoredDefinitions(SCLConstant constant) {
		// A constant qualifies only if it is inlinable at all, meaning its inline arity is below
		// Integer.MAX_VALUE, and it is either public or private but still referenced somewhere.
		return constant.inlineArity < Integer.MAX_VALUE &&
				(!constant.isPrivate || !constant.hasNoOccurences());
	}
	
	/**
	 * Writes the stored definition of a given constant. The latter is an
	 * inlinable SSA function and, if the constant has inline arity 0 or is
	 * private, also its final definition.
	 * 
	 * @param out       where to write 
	 * @param constant  the constant
	 * @throws IOException  if writing fails
	 * @throws Unwritable   if the constant is of a kind whose definition this
	 *                      class cannot serialise
	 */
	public static void writeDefinitions(ObjectOutput out, SCLConstant constant)
			throws IOException {
		SSAFunction inlinable = constant.inlinableDefinition;
		if(inlinable == null)
			throw new Unwritable("can be inlined but has no inlinable definition");
		// Example: a public constant of inline arity 2 stores only the inlinable function, while a
		// private one, or one of arity 0, also stores its final definition right after it.
		boolean withFinal = constant.inlineArity == 0 || constant.isPrivate;
		out.writeBoolean(withFinal);
		// The inlinable definition is written with a null target, so it must not be the definition
		// of any value.
		write(out, inlinable, null);
		
		if(withFinal) {
			if(constant.definition == null)
				throw new Unwritable("has no definition");
			// The final definition is written with the constant as its target, which write accepts
			// only if the function's own target is null or is this constant.
			write(out, constant.definition, constant);
		}
	}
	
	/**
	 * Reads back the stored constant definition(s) written by
	 * {@link #writeDefinitions(ObjectOutput, SCLConstant)}.
	 * 
	 * @param in        where to read the definitions from
	 * @param constant  the constant
	 * @throws IOException  on IO errors, or if the definition contains bad
	 *                      references or the constant cannot take them
	 */
	public static void readDefinitions(ObjectInput in, SCLConstant constant)
			throws IOException, ClassNotFoundException {
		// Reading fills empty fields only; a constant that is not inlinable, or that already holds
		// either definition, is refused instead of being overwritten.
		if(constant.inlineArity == Integer.MAX_VALUE ||
		   constant.inlinableDefinition != null      ||
		   constant.definition != null)
			throw new InvalidObjectException("definitions for " + constant.getName() +
					", which cannot be inlined or already has them");
		boolean withFinal = in.readBoolean();
		constant.inlinableDefinition = read(in, null);
		// The flag read here was written by writeDefinitions and tells whether a second function
		// follows in the stream.
		if(withFinal)
			constant.definition = read(in, constant);
		else if(constant.isPrivate || constant.inlineArity == 0)
			throw new InvalidObjectException("no final definition for " + constant.getName());
		else
			constant.definition = constant.inlinableDefinition;
	}
	
	/**
	 * Writes an SSA value to a stream.
	 * 
	 * @param out     where to serialise the function 
	 * @param target  what the function is a definition of, if anything
	 * @throws IOException  if writing fails
	 * @throws Unwritable   if the function, for certain,
	 *                      cannot be read back
	 */
	public static void write(ObjectOutput out, SSAFunction function, Val target)
			throws IOException {
		Val actual = function.getTarget();
		// A function can be the definition of one value only; if it already belongs to something
		// other than the requested target, reading it back could not restore that link.
		if(actual != null && actual != target)
			throw new Unwritable("is the definition of " + actual + " too");
		// The flag lets read tell whether to attach the caller's target to the rebuilt function.
		out.writeBoolean(actual != null);
		new Writer(out).write(function);
	}
	
	/**
	 * Reads back an SSA function. The latter must have been written by
	 * {@link #write(ObjectOutput, SSAFunction, Val)}.
	 * 
	 * @param in      where to read the function from
	 * @param target  what, if anything, the function is a definition of
	 * @throws IOException     on IO error, or if the function contains
	 *                         bad references
	 */
	public static SSAFunction read(ObjectInput in, Val target)
			throws IOException, ClassNotFoundException {
		boolean hasTarget = in.readBoolean();
		// A stored target can only be restored onto a value the caller supplies.
		if(hasTarget && target == null)
			throw new InvalidObjectException("a function with a target where none is expected");
		SSAFunction function = new Reader(in).read();
		if(hasTarget)
			function.setTarget(target);
		return function;
	}
	
	/**
	 * Writes one function tree; its maps and lists live only for that one write call, so indices
	 * are local to one serialised function.
	 */
	private static final class Writer {
		final ObjectOutput out;
		
		/**
		 * Identity maps are used so that distinct variables that compare equal still get separate
		 * indices; the index of an entry is its position in varList.
		 */
		final IdentityHashMap<BoundVar, Integer> vars = new IdentityHashMap<>();
		final ArrayList<BoundVar> varList = new ArrayList<>();
		
		/**
		 * Continuations are numbered like variables: the map gives the index, and the list gives
		 * the order in which the table is written.
		 */
		final IdentityHashMap<Cont, Integer> conts = new IdentityHashMap<>();
		final ArrayList<Cont> contList = new ArrayList<>();
		
		Writer(ObjectOutput out) {
			this.out = out;
		}
		
		/**
		 * The whole tree is numbered before anything is written, so the type and continuation
		 * tables are complete before any body refers to them.
		 */
		void write(SSAFunction function) throws IOException {
			number(function);
			out.writeInt(varList.size());
			for(BoundVar var : varList)
				out.writeObject(var.getType());
			out.writeInt(contList.size());
			for(Cont cont : contList)
				if(cont instanceof SSABlock) {
					BoundVar[] parameters = ((SSABlock)cont).parameters;
					out.writeByte(BLOCK);
					out.writeInt(parameters.length);
					// Parameter indices are always found here, because number defines each block's
					// parameters right after the block itself.
					for(BoundVar parameter : parameters)
						out.writeInt(vars.get(parameter));
				}
				else {
					out.writeByte(RETURN);
					out.writeObject(((ReturnCont)cont).getType());
				}
			function(function);
		}
		
		/*
		 * Give consecutive numbers to variables and continuations. Also,
		 * make sure that blocks, statements and exits belong to their
		 * parents, so that the links can be reconstructed on reading.
		 */
		void number(SSAFunction function) throws Unwritable {
			// The return continuation is numbered before the blocks; a function with two blocks
			// gives index 0 to its return continuation and 1 and 2 to the blocks.
			define(function.returnCont);
			if(function.firstBlock == null)
				throw new Unwritable("has a function without blocks");
			for(SSABlock block = function.firstBlock; block != null;
					block = block.next) {
				// Each block must point back to this function, and its exit must point back to the
				// block; otherwise rebuilding the links on reading would give a different tree.
				if(block.parent != function ||
				   block.exit == null ||
				   block.exit.parent != block)
					throw new Unwritable("has a block that is not its own");
				define(block);
				
				for(BoundVar parameter : block.parameters)
					define(parameter);
				
				for(SSAStatement statement = block.firstStatement; statement != null;
						statement = statement.next) {
					if(statement.parent != block)
						throw new Unwritable("has a statement that is not its own");
					
					// Classes are compared exactly, so subclasses of LetApply or LetFunctions are
					// refused rather than being written as their base kind.
					if(statement.getClass() == LetApply.class)
						define(((LetApply)statement).getTarget());
					else if(statement.getClass() == LetFunctions.class) {
						for(SSAClosure closure =
								((LetFunctions)statement).getFirstClosure();
								closure != null; closure = closure.getNext()) {
							// Only plain SSAFunction closures can be written, since function casts
							// each closure to SSAFunction and Reader rebuilds only that class.
							if(closure.getClass() != SSAFunction.class)
								throw new Unwritable("holds a closure of class " +
										closure.getClass().getName());
							if(!(closure.getTarget() instanceof BoundVar))
								throw new Unwritable("holds a local function " +
										"whose target is not a variable");
							define((BoundVar)closure.getTarget());
							// The nested function is numbered into the same tables as its parent,
							// so its variables and blocks share one index space with the enclosing
							// function.
							number((SSAFunction)closure);
						}
					}
					else
						throw new Unwritable("holds a statement of class " +
								statement.getClass().getName());
				}
			}
		}
		
		/*
		 * Number a bound variable or a continuation.
		 */
		void define(BoundVar var) throws Unwritable {
			// putIfAbsent returns the index already stored for a repeated variable, which means
			// the tree binds it in two places.
			if(vars.putIfAbsent(var, varList.size()) != null)
				throw new Unwritable("defines a variable twice");
			varList.add(var);
		}
		
		void define(Cont cont) throws Unwritable {
			if(conts.putIfAbsent(cont, contList.size()) != null)
				throw new Unwritable("defines a continuation twice");
			contList.add(cont);
		}
		
		/*
		 * Write a function, including blocks but not including
		 * parameter variables and return continuations.
		 */
		void function(SSAFunction function) throws IOException {
			// The reader expects the type parameters as a TVar[] and the effect as a Type, in this
			// order.
			out.writeObject(function.typeParameters);
			out.writeObject(function.effect);
			out.writeInt(conts.get(function.returnCont));
			// Blocks are counted first, because the reader needs the count before it reads the
			// first block.
			int blockCount = 0;
			for(SSABlock block = function.firstBlock; block != null;
					block = block.next)
				++blockCount;
			out.writeInt(blockCount);
			for(SSABlock block = function.firstBlock; block != null;
					block = block.next) {
				// The block's table index is written instead of its contents, which sit in the
				// continuation table.
				out.writeInt(conts.get(block));
				
				out.writeInt(block.getStatementCount());
				for(SSAStatement statement = block.firstStatement; statement != null;
						statement = statement.next)
					statement(statement);
				
				exit(block.exit);
			}
		}
		
		/*
		 * Write a statement.
		 */
		void statement(SSAStatement statement) throws IOException {
			// Any statement other than LetApply is a LetFunctions here, because number has already
			// refused every other class.
			if(!(statement instanceof LetApply apply)) {
				out.writeByte(LET_FUNCTIONS);
				int closureCount = 0;
				for(SSAClosure closure =
						((LetFunctions)statement).getFirstClosure(); closure != null;
						closure = closure.getNext())
					++closureCount;
				out.writeInt(closureCount);
				/*
				 * Write the functions as closures.
				 */
				for(SSAClosure closure =
						((LetFunctions)statement).getFirstClosure(); closure != null;
						closure = closure.getNext()) {
					// The closure's target is a BoundVar numbered in number, so this lookup finds
					// its index.
					out.writeInt(vars.get(closure.getTarget()));
					function((SSAFunction)closure);
				}
			}
			else {
				out.writeByte(LET_APPLY);
				out.writeInt(vars.get(apply.getTarget()));
				out.writeObject(apply.getEffect());
				valRef(apply.getFunction());
				valRefs(apply.getParameters());
			}
		}
		
		/*
		 * Write an exit.
		 */
		void exit(SSAExit exit) throws IOException {
			// Exits are matched by exact class, like statements; any other class, including a
			// subclass, makes the write fail.
			Class<?> c = exit.getClass();
			if(c == Jump.class) {
				Jump jump = (Jump)exit;
				out.writeByte(JUMP);
				out.writeInt(jump.lineNumber);
				// A jump writes its target's index followed by its argument references.
				contRef(jump.getTarget());
				valRefs(jump.getParameters());
			}
			else if(c == If.class) {
				If ifExit = (If)exit;
				out.writeByte(IF);
				out.writeInt(ifExit.lineNumber);
				valRef(ifExit.getCondition());
				contRef(ifExit.getThenTarget());
				contRef(ifExit.getElseTarget());
			}
			else if(c == Switch.class) {
				Switch switchExit = (Switch)exit;
				out.writeByte(SWITCH);
				out.writeInt(switchExit.lineNumber);
				valRef(switchExit.getScrutinee());
				
				// The branch count comes first, then a constructor and target index for each
				// branch; the reader accepts a null constructor.
				BranchRef[] branches = switchExit.getBranches();
				out.writeInt(branches.length);
				for(BranchRef branch : branches) {
					out.writeObject(branch.constructor);
					contRef(branch.cont);
				}
			}
			else if(c == Throw.class) {
				Throw throwExit = (Throw)exit;
				out.writeByte(THROW);
				out.writeInt(throwExit.lineNumber);
				out.writeObject(throwExit.getExceptionClass());
				out.writeObject(throwExit.getDescription());
			}
			else if(c == Throw2.class) {
				Throw2 throwExit = (Throw2)exit;
				out.writeByte(THROW2);
				out.writeInt(throwExit.lineNumber);
				valRef(throwExit.getException());
			}
			else
				throw new Unwritable("has an exit of class " + c.getName());
		}
		
		void valRefs(ValRef[] refs) throws IOException {
			out.writeInt(refs.length);
			for(ValRef ref : refs)
				valRef(ref);
		}
		
		void valRef(ValRef ref) throws IOException {
			Val binding = ref.getBinding();
			// The lookup covers every variable in the whole tree, so a nested function may refer
			// to a variable of an enclosing function.
			if(binding instanceof BoundVar) {
				Integer id = vars.get(binding);
				if(id == null)
					throw new Unwritable("refers to a variable that it does not define");
				out.writeByte(VARIABLE);
				out.writeInt(id);
			}
			else if(binding instanceof Constant) {
				out.writeByte(CONSTANT);
				// Constants are written as objects in their own right, so they must be writable by
				// the ObjectOutput.
				out.writeObject(binding);
			}
			else
				throw new Unwritable("refers to a value of class " +
						(binding == null ? "null" : binding.getClass().getName()));
			// Type parameters follow the binding for both tags, and the reader expects a Type[].
			out.writeObject(ref.getTypeParameters());
		}
		
		void contRef(ContRef ref) throws IOException {
			// A jump target outside the numbered tree has no index, so the exit could not be
			// rebuilt.
			Integer id = conts.get(ref.getBinding());
			if(id == null)
				throw new Unwritable("jumps to a continuation that it does not define");
			out.writeInt(id);
		}
	}
	
	/**
	 * Rebuilds one function tree written by Writer; it reads fields in the same order Writer wrote
	 * them and checks each index, tag and object class as it goes.
	 */
	private static final class Reader {
		final ObjectInput in;
		
		final ArrayList<BoundVar > vars  = new ArrayList<>();
		final ArrayList<Cont>      conts = new ArrayList<>();
		/**
		 * placed[i] becomes true once continuation i is attached as a return continuation or a
		 * block, which stops it being used twice and lets read check that none was left out.
		 */
		boolean[] placed;
		
		Reader(ObjectInput in) {
			this.in = in;
		}
		
		SSAFunction read() throws IOException, ClassNotFoundException {
			int varCount = in.readInt();
			// All variables are created up front from their types, so later statements can resolve
			// any index regardless of where it is defined.
			for(int i=0; i<varCount; i++)
				vars.add(new BoundVar(type(in.readObject())));
			
			int contCount = in.readInt();
			for(int i=0; i<contCount; i++) {
				int tag = in.readUnsignedByte();
				if(tag == BLOCK) {
					int parameterCount = in.readInt();
					if(parameterCount < 0)
						throw new InvalidObjectException("a negative parameter count");
					// The array is capped at the number of variables, so a huge count read from
					// the stream cannot cause a huge allocation. Example: a count of 1,000,000
					// with 5 variables gives an array of 5, the lengths differ, and reading stops.
					BoundVar[] parameters = new
							BoundVar[Math.min(parameterCount, vars.size())];
					if(parameters.length != parameterCount)
						throw new InvalidObjectException(
								"more block parameters than variables");
					// undefinedVar treats a variable with a parent as already defined, but the
					// variables of this array are only given to the block after the loop, so
					// repeats within one block are found by comparing with the earlier entries.
					for(int j=0; j<parameterCount; j++) {
						parameters[j] = undefinedVar(in.readInt());
						for(int k=0; k<j; k++)
							if(parameters[k] == parameters[j])
								throw new InvalidObjectException(
										"a variable defined twice");
					}
					conts.add(new SSABlock(parameters));
				}
				else if(tag == RETURN)
					conts.add(new ReturnCont(type(in.readObject())));
				else
					throw new InvalidObjectException(
							"an unknown continuation tag " + tag);
			}
			
			// Sized only now, once the continuation table is complete.
			placed = new boolean[conts.size()];
			SSAFunction function = function();
			// A variable still without a parent was listed in the table but never bound by any
			// block parameter, statement or closure in the stream.
			for(BoundVar var : vars)
				if(var.parent == null)
					throw new InvalidObjectException("a variable with no definition");
			// Each continuation must have been used by place exactly once, as a return
			// continuation or as a block.
			for(boolean p : placed)
				if(!p)
					throw new InvalidObjectException("a continuation with no place");
			return function;
		}
		
		SSAFunction function() throws IOException, ClassNotFoundException {
			Object typeParameters = in.readObject();
			if(!(typeParameters instanceof TVar[] tvars))
				throw new InvalidObjectException("type parameters that are not a TVar[]");
			Type effect = type(in.readObject());
			// The return continuation index must name a ReturnCont that no other function has
			// claimed.
			SSAFunction function = new SSAFunction(tvars, effect,
					place(in.readInt(), ReturnCont.class));
			int blockCount = in.readInt();
			// The writer refuses functions without blocks, so a count of zero or less can only
			// come from bad input.
			if(blockCount <= 0)
				throw new InvalidObjectException("a function without blocks");
			for(int i=0; i<blockCount; i++) {
				// Blocks are looked up and claimed by index; the same index cannot be claimed by a
				// second function.
				SSABlock block = place(in.readInt(), SSABlock.class);
				function.addBlock(block);
				int statementCount = in.readInt();
				for(int j=0; j<statementCount; j++)
					block.addStatement(statement());
				block.setExit(exit());
			}
			return function;
		}
		
		SSAStatement statement() throws IOException, ClassNotFoundException {
			int tag = in.readUnsignedByte();
			if(tag == LET_APPLY) {
				// The target is read before the effect and the references, matching the order in
				// which the writer emitted them.
				BoundVar target = undefinedVar(in.readInt());
				Type effect = type(in.readObject());
				ValRef function = valRef();
				return new LetApply(target, effect, function, valRefs());
			}
			if(tag == LET_FUNCTIONS) {
				int closureCount = in.readInt();
				// Zero closures is refused, since the writer writes a LetFunctions only with
				// closures that number walked.
				if(closureCount <= 0)
					throw new InvalidObjectException("a LetFunctions without functions");
				ArrayList<SSAFunction> closures = new ArrayList<>();
				for(int i=0; i<closureCount; i++) {
					BoundVar target = undefinedVar(in.readInt());
					SSAFunction closure = function();
					closure.setTarget(target);
					closures.add(closure);
				}
				LetFunctions result = new LetFunctions();
				for(int i = closures.size() - 1; i >= 0; i--)
					result.addClosure(closures.get(i));
				return result;
			}
			throw new InvalidObjectException("an unknown statement tag " + tag);
		}
		
		SSAExit exit() throws IOException, ClassNotFoundException {
			int tag = in.readUnsignedByte();
			// Every exit kind writes its line number right after the tag, so it is read once
			// before branching on the tag.
			int lineNumber = in.readInt();
			switch(tag) {
			case JUMP:
				ContRef target = contRef();
				return new Jump(lineNumber, target, valRefs());
			case IF:
				ValRef condition = valRef();
				ContRef thenTarget = contRef();
				return new If(lineNumber, condition, thenTarget, contRef());
			case SWITCH:
				ValRef scrutinee = valRef();
				int branchCount = in.readInt();
				if(branchCount < 0)
					throw new InvalidObjectException("a negative branch count");
				ArrayList<BranchRef> branches = new ArrayList<>();
				for(int i=0; i<branchCount; i++) {
					Object constructor = in.readObject();
					// A null constructor is let through, as the writer may store one; anything
					// else must be a Constant.
					if(constructor != null && !(constructor instanceof Constant))
						throw new InvalidObjectException(
								"a constructor that is not a constant");
					branches.add(new BranchRef((Constant)constructor, contRef()));
				}
				return new Switch(lineNumber, scrutinee,
						branches.toArray(new BranchRef[branches.size()]));
			case THROW:
				Object exceptionClass = in.readObject();
				Object description = in.readObject();
				if(!(exceptionClass instanceof TypeDesc &&
					(description == null || description instanceof String)))
					throw new InvalidObjectException(
							"a Throw of something else than a class and a message");
				return new Throw(lineNumber, (TypeDesc)exceptionClass,
						(String)description);
			default:
				// THROW2 is checked in the default branch; any other tag makes the stream invalid.
				if(tag == THROW2)
					return new Throw2(lineNumber, valRef());
				throw new InvalidObjectException("an unknown exit tag " + tag);
			}
		}
		
		ValRef[] valRefs() throws IOException, ClassNotFoundException {
			int count = in.readInt();
			if(count < 0)
				throw new InvalidObjectException("a negative reference count");
			// An empty list gives the shared empty array instead of a new one.
			if(count == 0)
				return ValRef.EMPTY_ARRAY;
			ArrayList<ValRef> refs = new ArrayList<>();
			for(int i=0; i<count; i++)
				refs.add(valRef());
			return refs.toArray(new ValRef[count]);
		}
		
		ValRef valRef() throws IOException, ClassNotFoundException {
			Val binding;
			int tag = in.readUnsignedByte();
			// Uses var rather than undefinedVar, because a reference only uses a variable, and it
			// may name one whose definition is read later.
			if(tag == VARIABLE)
				binding = var(in.readInt());
			else if(tag == CONSTANT) {
				Object constant = in.readObject();
				if(!(constant instanceof Constant))
					throw new InvalidObjectException("a constant that is not a Constant");
				binding = (Constant)constant;
			}
			else
				throw new InvalidObjectException("an unknown reference tag " + tag);
			Object typeParameters = in.readObject();
			if(!(typeParameters instanceof Type[] types))
				throw new InvalidObjectException("type parameters that are not a Type[]");
			// The occurrence is made from the resolved binding together with its type parameters,
			// as the writer stored them.
			return binding.createOccurrence(types);
		}
		
		ContRef contRef() throws IOException {
			int id = in.readInt();
			// Indices out of range are refused before the list is accessed, so a bad stream gives
			// an InvalidObjectException rather than an index exception.
			if(id < 0 || id >= conts.size())
				throw new InvalidObjectException(
						"a continuation " + id + " of " + conts.size());
			return conts.get(id).createOccurrence();
		}
		
		BoundVar var(int id) throws InvalidObjectException {
			if(id < 0 || id >= vars.size())
				throw new InvalidObjectException(
						"a variable " + id + " of " + vars.size());
			return vars.get(id);
		}
		
		/**
		 * Used wherever a variable is defined, so a second definition of the same index is
		 * refused.
		 */
		BoundVar undefinedVar(int id) throws InvalidObjectException {
			BoundVar var = var(id);
			if(var.parent != null)
				throw new InvalidObjectException("a variable defined twice");
			return var;
		}
		
		<T extends Cont> T place(int id, Class<T> kind)
				throws InvalidObjectException {
			// The continuation must exist, be of the requested kind and not yet be placed; for
			// example, a block index given as a return continuation fails the isInstance test.
			if(id < 0 || id >= conts.size() || !kind.isInstance(conts.get(id)) ||
			   placed[id])
				throw new InvalidObjectException("a " + kind.getSimpleName() +
					" " + id + " that is not one, or placed twice");
			placed[id] = true;
			return kind.cast(conts.get(id));
		}
		
		/**
		 * Checks that an object read from the stream is a Type before it is used as one.
		 */
		static Type type(Object type) throws InvalidObjectException {
			if(!(type instanceof Type))
				throw new InvalidObjectException("a type that is not a Type");
			return (Type)type;
		}
	}
}
