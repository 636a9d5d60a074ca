/*
 * Routes every arithmetic call to one of two Evaluator targets, chosen per call from the context.
 * All three operations go through pick, so combine, unary and unaryOther always agree on the
 * target for the same context.
 */
package X;

import com.upokecenter.numbers.EContext;

import w2.Evaluator;

/**
 * Picks the arithmetic by context, as PeterO Numbers' package-private ExtendedOrSimpleRadixMath:
 * inverse (the simplified arithmetic, an OptionsHolder of kind 11) for a simplified context,
 * resolver (the full arithmetic, a w2.Resolver) otherwise.
 */
public class ItemLongClickListener implements Evaluator {
    public Object inverse;
    public Object resolver;

    private Evaluator pick(EContext context) {
        // A null context counts as not simplified and goes to resolver. Both fields must hold
        // Evaluator instances before the first call, or the cast throws.
        return (Evaluator) (context != null && context.isSimplified() ? this.inverse : this.resolver);
    }

    @Override
    public Object combine(Object first, Object second, EContext context) {
        return pick(context).combine(first, second, context);
    }

    @Override
    public Object unary(Object value, EContext context) {
        return pick(context).unary(value, context);
    }

    @Override
    public Object unaryOther(Object value, EContext context) {
        return pick(context).unaryOther(value, context);
    }
}
