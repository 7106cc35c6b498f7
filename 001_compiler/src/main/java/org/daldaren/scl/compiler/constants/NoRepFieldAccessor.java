/*
 * A function constant whose exact application runs the code for its single argument, throws away
 * the resulting value, and reports the declared return type without pushing any value of that
 * type.
 */
package org.daldaren.scl.compiler.constants;

import org.daldaren.scl.compiler.internal.codegen.references.Val;
import org.daldaren.scl.compiler.internal.codegen.utils.MethodBuilder;
import org.daldaren.scl.compiler.types.TVar;
import org.daldaren.scl.compiler.types.Type;
import org.daldaren.scl.compiler.types.Types;

public class NoRepFieldAccessor extends FunctionValue {
    
    public NoRepFieldAccessor(TVar[] typeVariables, Type argumentType, Type returnType) {
        super(typeVariables, Types.NO_EFFECTS, returnType, argumentType);
    }

    @Override
    public Type applyExact(MethodBuilder mb, Val[] parameters) {  
        // Only the first parameter is used, and pushing it emits the code that evaluates it.
        parameters[0].push(mb);
        mb.pop(); // the argument is evaluated but its value is discarded
        return getReturnType();
    }    
    
    @Override
    public String toString() {
        return "noRepFieldAccessor";
    }
    
}
