/*
 * Abstract base for an Evaluator that can also resolve operands and build overflow results;
 * subclasses implement every operation and share the arithmetic field.
 */
package w2;

import V2.ValueOps;

import com.upokecenter.numbers.EContext;

/**
 * The full (non-simplified) arithmetic that OptionsHolder kind 11 wraps, as PeterO Numbers'
 * package-private RadixMath; arithmetic reads and builds its numbers.
 */
public abstract class Resolver implements Evaluator {
    public ValueOps arithmetic;

    public abstract Object resolveOperand(Object value, EContext context);

    /** The overflow result (an infinity or the largest finite value), negative when flag is set. */
    public abstract Object resolveRaw(EContext context, boolean flag);
}
