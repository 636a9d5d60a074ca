/*
 * Lets callers apply one binary and two unary operations, under a given EContext, to values passed
 * as Object without knowing their type.
 */
package w2;

import com.upokecenter.numbers.EContext;

/**
 * Arithmetic on numbers of one radix under an EContext, as PeterO Numbers' package-private
 * IRadixMath: a binary operation and two unary ones.
 */
public interface Evaluator {
    Object combine(Object first, Object second, EContext context);

    Object unary(Object value, EContext context);

    Object unaryOther(Object value, EContext context);
}
