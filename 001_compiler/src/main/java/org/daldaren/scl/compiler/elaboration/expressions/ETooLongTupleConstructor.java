/*
 * An AST node for a tuple that has too many components. Resolving it as an expression or as a
 * pattern logs an error at its location and returns an EError, so elaboration can continue past
 * it.
 */
package org.daldaren.scl.compiler.elaboration.expressions;

import org.daldaren.scl.compiler.elaboration.contexts.TranslationContext;

public class ETooLongTupleConstructor extends ASTExpression {
    
    /**
     * The number of components actually written.
     */
    public final int arity;
    
    public ETooLongTupleConstructor(int arity) {
        this.arity = arity;
    }
    
    public static String errorMessage(int arity) {
        // For example, arity 40 gives "A tuple can have at most 32 components, but this one has
        // 40.".
        return "A tuple can have at most 32 components, but this one has " + arity + ".";
    }
    
    private Expression reportError(TranslationContext context) {
        context.getErrorLog().log(location, errorMessage(arity));
        return new EError(location);
    }

    @Override
    public Expression resolve(TranslationContext context) {
        return reportError(context);
    }

    @Override
    public Expression resolveAsPattern(TranslationContext context) {
        return reportError(context);
    }

    @Override
    public boolean isConstructorApplication() {
        return true;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
    }

    @Override
    public Expression accept(ExpressionTransformer transformer) {
        // Returned unchanged, because the node holds no subexpressions to transform.
        return this;
    }

    
}
