/*
 * Acts as one class with several unrelated roles, chosen by the integer kind set at construction
 * and the untyped delegate that each method casts to the type it needs. The roles are: holders for
 * camera quirks, configs and dynamic ranges; a map of "key=value" options; an arithmetic evaluator
 * over EContext that wraps a Resolver or ItemLongClickListener; QR geometry helpers over a
 * BitMatrix; a camera frame analyzer; a StringBuilder appender; a facade over ATag; and a future
 * callback. Each arithmetic entry point checks special operands, calls the resolver, then merges
 * flags back through finishResult. A method only works on an instance whose delegate has the type
 * that method casts to; any other delegate fails with ClassCastException.
 */
package t2;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ReadableConfig;
import androidx.camera.core.impl.Quirks;

import androidx.camera.core.ImageAnalysis;

import androidx.camera.core.ImageProxy;
import K.UiRunnable;

import androidx.camera.core.impl.utils.futures.FutureCallback;

import X.ItemLongClickListener;

import com.google.zxing.NotFoundException;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.media.Image;
import android.os.Build;

import androidx.camera.camera2.internal.compat.quirk.AeFpsRangeLegacyQuirk;
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk;
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk;

import com.google.zxing.common.BitMatrix;

import com.ixrovio.atag.ATag;

import info.evromex.atag.TaggedFilesActivity;
import info.evromex.atag.data.ATagService;
import info.evromex.atag.data.model.ATagStatus;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import com.google.zxing.ResultPoint;

import app.camera.ApiUtils;
import app.camera.CameraCharacteristicsCache;

import androidx.camera.camera2.internal.compat.params.DynamicRangesCompat;
import u.DynamicRanges;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

import V2.ValueOps;

import w2.Bounds;
import com.upokecenter.numbers.EDecimal;
import w2.Evaluator;
import w2.MathUtils;
import com.upokecenter.numbers.EContext;
import w2.Resolver;
import com.upokecenter.numbers.EFloat;
import com.upokecenter.numbers.EInteger;

import app.ui2.FilesFragment;
import app.ui2.TaggedFilesCountUpdater;

import app.camera.analysis.AtagUtils;
import app.camera.analysis.FrameTracker;
import app.media.QrDecoder;
import app.media.ShareUrlParser;

import com.google.zxing.PlanarYUVLuminanceSource;
import info.evromex.atag.ScanQrActivity;
import app.ui2.ImportTask;

public class OptionsHolder implements Evaluator, ReadableConfig, FutureCallback<Object>, ATagService, ImageAnalysis.Analyzer {
    /**
     * Holds whatever the constructor stored for this kind. Nothing checks its type before a method
     * casts it, so the caller must pair each method with the right kind of holder.
     */
    public Object delegate;
    /**
     * Selects the branch taken by the switch-based methods (combine, unary, resolve, postUpdate,
     * onSuccess, onFailure). Methods without a switch ignore it.
     */
    public final int kind;

    /**
     * Stores the given delegate unchanged. fromCharacteristics uses kind 1 with a
     * DynamicRangesCompat delegate.
     */
    public OptionsHolder(int kind_, Object delegate_) {
        this.kind = kind_;
        this.delegate = delegate_;
    }

    public OptionsHolder(int kind_) {
        this.kind = kind_;
        // Kind 13 leaves the delegate null, and kind 25 creates a fresh ATag for the ATagService
        // methods. Every kind other than 7, 13 and 25 falls to the default and looks up
        // SmallDisplaySizeQuirk.
        switch (this.kind) {
            case 7: this.delegate = DeviceQuirks.get(ExtraSupportedSurfaceCombinationsQuirk.class); break;
            case 13: break;
            case 25: this.delegate = new ATag(); break;
            default: this.delegate = DeviceQuirks.get(SmallDisplaySizeQuirk.class); break;
        }
    }

    public OptionsHolder(Quirks quirks, int kind_) {
        this.kind = kind_;
        // Only kinds 8 and 10 store the quirk object itself. Every other kind stores a value taken
        // from the quirk list rather than a quirk.
        switch (this.kind) {
            case 8: this.delegate = quirks.get(CaptureSessionOnClosedNotCalledQuirk.class); break;
            case 10: this.delegate = quirks.get(TorchFlashRequiredFor3aUpdateQuirk.class); break;
            // Stores the quirk's target AE FPS range, or null when the list has no such quirk.
            default: AeFpsRangeLegacyQuirk quirk = quirks.get(AeFpsRangeLegacyQuirk.class); this.delegate = (quirk == null ? null : quirk.getTargetAeFpsRange()); break;
        }
    }

    // Parses "key=value;key=value" options; keys are lower-cased
    public OptionsHolder(String str) {
        // Kind 2 is an option map. An empty string leaves the map empty. For example, "A=1;b=x"
        // gives the keys "a" and "b" with the values "1" and "x".
        this.kind = 2;
        this.delegate = new HashMap();
        if (str.length() <= 0) {
            return;
        }
        String[] strArr = null;
        if (str.length() != 0) {
            ArrayList arrayList = null;
            int start = 0;
            int noSeparator = 1;
            // Splits on each ";" in order. The text after the last separator becomes the final
            // entry, so "a=1;" yields an empty last entry.
            for (int indexOf = str.indexOf(";", 0); indexOf >= 0; indexOf = str.indexOf(";", indexOf + 1)) {
                String substring = str.substring(start, indexOf - start + start);
                if (arrayList == null) arrayList = new ArrayList();
                arrayList.add(substring);
                start = indexOf + 1;
                noSeparator = 0;
            }
            if (noSeparator != 0) {
                strArr = new String[]{str};
            } else {
                if (arrayList == null) arrayList = new ArrayList();
                arrayList.add(str.substring(start));
                strArr = (String[]) arrayList.toArray(new String[0]);
            }
        } else {
            strArr = new String[]{""};
        }
        // Each entry is split at its first '=' only, so "k=a=b" maps "k" to "a=b". An entry with
        // no '=', including an empty one, rejects the whole string. A later duplicate key
        // overwrites the earlier value.
        for (String entry : strArr) {
            int separator = entry.indexOf(61);
            if (separator < 0) {
                throw new IllegalArgumentException("Invalid options String: ".concat(str));
            }
            String lowerAscii = ApiUtils.toLowerAscii(entry.substring(0, separator));
            separator++;
            String substring2 = entry.substring(separator);
            ((HashMap) this.delegate).put(lowerAscii, substring2);
        }
    }

    private final void ignoreFailure(Throwable th) {
    }

    /**
     * Passes null through unchanged. Otherwise it returns a copy with cleared flags, so an inner
     * operation records only its own flags, which finishResult later merges into the caller's
     * context.
     */
    public static EContext copyContext(EContext resolveContext) {
        return resolveContext != null ? resolveContext.WithBlankFlags() : resolveContext;
    }

    /**
     * Builds the holder only on API 33 or later and only when the camera reports dynamic range
     * profiles. In every other case it returns the shared DynamicRanges.UNSPECIFIED holder.
     */
    public static OptionsHolder fromCharacteristics(CameraCharacteristicsCache cameraCharacteristicsCache) {
        int sdkInt = Build.VERSION.SDK_INT;
        OptionsHolder optionsHolder = null;
        if (sdkInt >= 33) {
            DynamicRangeProfiles dynamicRangeProfiles = (DynamicRangeProfiles) cameraCharacteristicsCache.getCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (dynamicRangeProfiles != null) {
                ApiUtils.checkState("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.", sdkInt >= 33);
                optionsHolder = new OptionsHolder(1, DynamicRangesCompat.toDynamicRangesCompat(dynamicRangeProfiles));
            }
        }
        return optionsHolder == null ? DynamicRanges.UNSPECIFIED : optionsHolder;
    }

    /**
     * In kind 11, simplifyBinary first handles operands tagged 0x4 or 0x8. For other operands,
     * each one is refined under a blank-flag copy of the context, the Resolver combines them, and
     * finishResult merges flags and normalises the result. Every other kind runs its
     * ItemLongClickListener under a non-trapping context and then raises any traps on the caller's
     * context, after the result exists.
     */
    @Override
    public Object combine(final Object obj, final Object obj2, EContext resolveContext) {
        EContext context;
        Object result;
        switch (this.kind) {
            case 11:
                result = simplifyBinary(obj, obj2, resolveContext);
                if (result == null) {
                    context = copyContext(resolveContext);
                    Object combined = ((Resolver) this.delegate).combine(refineOperand(obj, context), refineOperand(obj2, context), context);
                    return finishResult(combined, resolveContext, context, true, false);
                } else {
                    return result;
                }
            default:
                if (resolveContext == null) {
                    context = resolveContext;
                } else {
                    context = resolveContext.GetNontrapping();
                }
                result = ((ItemLongClickListener) this.delegate).combine(obj, obj2, context);
                if (resolveContext != null) {
                    resolveContext.TriggerTraps(result, context);
                }
                return result;
        }
    }

    /**
     * The solve flag lets positive and negative values that exceed the context bound be re-solved
     * through MathUtils.solve. The raw flag returns values almost untouched. Flags from
     * innerContext reach resolveContext only when resolveContext tracks flags.
     */
    public Object finishResult(Object value, final EContext resolveContext, final EContext innerContext, final boolean solve, final boolean raw) {
        final Resolver resolver = (Resolver) this.delegate;
        final ValueOps arithmetic = resolver.arithmetic;
        final int flagsOf = arithmetic.flagsOf(value);
        if (resolveContext != null && innerContext != null && resolveContext.getHasFlags()) {
            if (!innerContext.getClampNormalExponents()) {
                // Drops bit 0x20 from the inner flags unless the context clamps normal exponents.
                // The mask 0xFFFFFFDF clears only that bit.
                innerContext.setFlags(innerContext.getFlags() & 0xFFFFFFDF);
            }
            resolveContext.setFlags(resolveContext.getFlags() | innerContext.getFlags());
            // If the inner flags contain 0x4, the caller's context also gets bits 0x1, 0x2, 0x4
            // and 0x8 (0xF).
            if ((innerContext.getFlags() & 0x4) != 0x0) {
                resolveContext.setFlags(resolveContext.getFlags() | 0xF);
            }
        }
        // A value carrying any of bits 0x2, 0x4 or 0x8 is not resolved further. When the caller's
        // context has no flags at all, it becomes a zero value tagged 0x4, and a mutable context
        // is marked with 0x40.
        // A null context passes the value through.
        if ((flagsOf & 0xE) != 0x0) {
            if (resolveContext != null && resolveContext.getFlags() == 0) {
                if (resolveContext.getHasFlags()) {
                    resolveContext.setFlags(resolveContext.getFlags() | 0x40);
                }
                return arithmetic.make(EInteger.FromInt64(0L), EInteger.FromInt64(0L), 4);
            }
            return value;
        }
        else {
            // When the wrapped part is zero, raw mode rebuilds the value with flags 0. Otherwise a
            // plain zero is resolved again: an EFloat zero when the arithmetic's kind is 25, and
            // an EDecimal zero in all other cases.
            final EInteger wrapped = arithmetic.wrapValue(value).get();
            if (wrapped.isZero()) {
                if (raw) {
                    return arithmetic.make(wrapped, arithmetic.unwrap(value), 0);
                }
                return resolver.unary(arithmetic.kind != 25 ? EDecimal.FromInt32(0) : EFloat.FromInt32(0), resolveContext);
            }
            else {
                if (raw) {
                    return value;
                }
                final EInteger unwrapped = arithmetic.unwrap(value);
                // An unwrapped part of exactly zero with a nonzero wrapped part matches neither
                // branch below and is returned as it is.
                if (unwrapped.signum() > 0) {
                    final Bounds bounds = Bounds.of(unwrapped);
                    // With no maximum precision, the value is composed from its own bounds and the
                    // second part is reset to zero, keeping the original flags.
                    if (resolveContext == null || !resolveContext.getHasMaxPrecision()) {
                        return arithmetic.make(arithmetic.compose(wrapped, bounds), EInteger.FromInt64(0L), flagsOf);
                    }
                    // With an exponent range, a value whose unwrapped part falls outside the range
                    // is returned unchanged. With precision 5 and adjustExponent set, an unwrapped
                    // 3 is compared against eMin as 3 + 5 - 1 = 7. With precision 0, only eMax is
                    // checked.
                    final boolean fixed = resolveContext.getHasExponentRange();
                    final EInteger bound = resolveContext.getPrecision();
                    if (fixed) {
                        boolean outside;
                        if (bound.isZero()) {
                            outside = unwrapped.compareTo(resolveContext.getEMax()) > 0;
                        }
                        else {
                            final EInteger adjust = resolveContext.getAdjustExponent() ? unwrapped.Add(bound).Subtract(1) : unwrapped;
                            outside = adjust.compareTo(resolveContext.getEMin()) < 0 || unwrapped.compareTo(resolveContext.getEMax()) > 0;
                        }
                        if (outside) {
                            return value;
                        }
                    }
                    // Takes the precision bound, widens it by the wrapped part's bounds, and
                    // composes directly if the result is non-empty and at least as large as the
                    // value's bounds. Otherwise the value is solved, but only when solve is set.
                    final Bounds contextBounds = Bounds.of(bound);
                    contextBounds.extend(arithmetic.boundsOf(wrapped));
                    if (contextBounds.size() > 0 && contextBounds.compareTo(bounds) >= 0) {
                        return arithmetic.make(arithmetic.compose(wrapped, bounds), EInteger.FromInt64(0L), flagsOf);
                    }
                    if (solve) {
                        value = arithmetic.make(MathUtils.solve(wrapped, bounds, arithmetic.getContext(), null, null, null), bounds.toValue(), flagsOf);
                    }
                }
                else if (solve && unwrapped.signum() < 0) {
                    final Bounds negativeBounds = Bounds.of(unwrapped);
                    value = arithmetic.make(MathUtils.solve(wrapped, negativeBounds, arithmetic.getContext(), null, null, new Bounds(0)), negativeBounds.toValue(), flagsOf);
                }
                return value;
            }
        }
    }

    /**
     * The search window is the estimate plus or minus allowanceFactor × moduleSize, clipped to the
     * matrix, and it must be at least three modules wide and high. With moduleSize 4 and factor 4,
     * the allowance is 16, so estimateX 10 gives left 0 and right 26, a width of 26, which passes
     * the minimum of 12.
     */
    public AlignmentPattern findAlignmentPattern(final float moduleSize, final int estimateX, final int estimateY, final float allowanceFactor) throws NotFoundException {
        final int allowance = (int)(allowanceFactor * moduleSize);
        final int left = Math.max(0, estimateX - allowance);
        final BitMatrix bitMatrix = (BitMatrix)this.delegate;
        final int searchWidth = Math.min(bitMatrix.getWidth() - 1, estimateX + allowance) - left;
        final float minSize = 3.0f * moduleSize;
        if (searchWidth < minSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        final int top = Math.max(0, estimateY - allowance);
        final int searchHeight = Math.min(bitMatrix.getHeight() - 1, estimateY + allowance) - top;
        if (searchHeight < minSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        final AlignmentFinder alignmentFinder = new AlignmentFinder((BitMatrix)this.delegate, left, top, searchWidth, searchHeight, moduleSize);
        final int maxX = alignmentFinder.width + alignmentFinder.startX;
        final int middleY = alignmentFinder.startY + alignmentFinder.height / 2;
        final int[] stateCount = new int[3];
        // Row order from the middle is offset 0, -1, +1, -2, +2, and so on, so rows near the
        // estimated centre are tested first.
        for (int rowIndex = 0; rowIndex < alignmentFinder.height; ++rowIndex) {
            // Search rows outward from the middle
            int offset;
            if ((rowIndex & 0x1) == 0x0) {
                offset = (rowIndex + 1) / 2;
            }
            else {
                offset = -((rowIndex + 1) / 2);
            }
            final int row = middleY + offset;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int x;
            // Skips the leading white pixels, so counting starts on a black pixel. A partial white
            // run at the window edge would distort the ratios.
            for (int scan = x = alignmentFinder.startX; scan < maxX && !alignmentFinder.image.get(scan, row); ++scan) {
                ++x;
            }
            // State 1 counts black pixels, and states 0 and 2 count the white runs around it. When
            // a black pixel ends a state-2 run, the three counts are tested. If they fail, they
            // shift left so the last white run becomes the first.
            for (int state = 0; x < maxX; ++x) {
                if (alignmentFinder.image.get(x, row)) {
                    if (state == 1) {
                        ++stateCount[1];
                    }
                    else if (state == 2) {
                        if (alignmentFinder.isPatternFound(stateCount)) {
                            final AlignmentPattern crossCheck = alignmentFinder.crossCheck(row, x, stateCount);
                            if (crossCheck != null) {
                                return crossCheck;
                            }
                        }
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        state = 1;
                    }
                    else {
                        ++state;
                        ++stateCount[state];
                    }
                }
                else {
                    if (state == 1) {
                        ++state;
                    }
                    ++stateCount[state];
                }
            }
            // A run that ends at the right edge of the window is still tested, using maxX as its
            // end.
            if (alignmentFinder.isPatternFound(stateCount)) {
                final AlignmentPattern crossCheck2 = alignmentFinder.crossCheck(row, maxX, stateCount);
                if (crossCheck2 != null) {
                    return crossCheck2;
                }
            }
        }
        // If no row confirmed a pattern, the finder's first recorded candidate is returned. With
        // no candidate, NotFoundException is thrown.
        final ArrayList possibleCenters = alignmentFinder.possibleCenters;
        if (possibleCenters.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }
        return (AlignmentPattern) possibleCenters.get(0);
    }

    /**
     * Follows the same path as combine for a single operand. The operand is passed twice to
     * simplifyBinary, so only its own 0x8 or 0x4 tag can short-circuit.
     */
    @Override
    public Object unary(Object obj, EContext resolveContext) {
        Object result;
        EContext context;
        switch (this.kind) {
            case 11:
                result = simplifyBinary(obj, obj, resolveContext);
                if (result == null) {
                    context = copyContext(resolveContext);
                    result = ((Resolver) this.delegate).unary(refineOperand(obj, context), context);
                    result = finishResult(result, resolveContext, context, false, false);
                }
                break;
            default:
                if (resolveContext == null) {
                    context = resolveContext;
                } else {
                    context = resolveContext.GetNontrapping();
                }
                result = ((ItemLongClickListener) this.delegate).unary(obj, context);
                if (resolveContext != null) {
                    resolveContext.TriggerTraps(result, context);
                    break;
                }
        }
        return result;
    }

    /**
     * Mirrors unary, but calls the resolver's unaryOther for both the kind-11 path and the
     * listener path.
     */
    @Override
    public Object unaryOther(Object obj, EContext resolveContext) {
        Object result;
        EContext context;
        switch (this.kind) {
            case 11:
                result = simplifyBinary(obj, obj, resolveContext);
                if (result == null) {
                    context = copyContext(resolveContext);
                    result = ((Resolver) this.delegate).unaryOther(refineOperand(obj, context), context);
                    result = finishResult(result, resolveContext, context, false, false);
                }
                break;
            default:
                if (resolveContext == null) {
                    context = resolveContext;
                } else {
                    context = resolveContext.GetNontrapping();
                }
                result = ((ItemLongClickListener) this.delegate).unaryOther(obj, context);
                if (resolveContext != null) {
                    resolveContext.TriggerTraps(result, context);
                    break;
                }
        }
        return result;
    }

    /**
     * In kind 11, the Resolver's resolveOperand runs on the refined operand. In other kinds, a
     * simplified context sends the call to the listener's inverse holder and any other context to
     * its resolver. Traps are then raised on the caller's context.
     */
    public Object resolveValue(Object obj, EContext resolveContext) {
        Object result;
        EContext context;
        switch (this.kind) {
            case 11:
                result = simplifyBinary(obj, obj, resolveContext);
                if (result == null) {
                    context = copyContext(resolveContext);
                    result = ((Resolver) this.delegate).resolveOperand(refineOperand(obj, context), context);
                    result = finishResult(result, resolveContext, context, false, false);
                }
                break;
            default:
                if (resolveContext == null) {
                    context = resolveContext;
                } else {
                    context = resolveContext.GetNontrapping();
                }
                ItemLongClickListener listener = (ItemLongClickListener) this.delegate;
                if (context != null && context.isSimplified()) {
                    result = ((OptionsHolder) listener.inverse).resolveValue(obj, context);
                } else {
                    result = ((Resolver) listener.resolver).resolveOperand(obj, context);
                }
                if (resolveContext != null) {
                    resolveContext.TriggerTraps(result, context);
                    break;
                }
        }
        return result;
    }

    /**
     * Acts only when the context has a maximum precision and the operand has none of the bits 0x2,
     * 0x4 or 0x8. It re-rounds through resolver.unary only when the second split bound exceeds the
     * precision bound.
     */
    public Object refineOperand(final Object operand, final EContext context) {
        final EInteger[] emptyValues = MathUtils.EMPTY_VALUES;
        Object result = operand;
        EContext effective = context;
        if (context != null && context.getHasMaxPrecision()) {
            final Resolver resolver = (Resolver)this.delegate;
            final ValueOps arithmetic = resolver.arithmetic;
            if ((arithmetic.flagsOf(operand) & 0xE) == 0x0) {
                final Bounds bounds = Bounds.of(context.getPrecision());
                final EInteger value = arithmetic.wrapValue(operand).get();
                final Bounds[] split = MathUtils.splitBounds(arithmetic, value);
                if (split[1].compareTo(bounds) > 0) {
                    // If the first split bound also fits, rounding runs on a trap-free blank copy.
                    // Otherwise the caller's own context is used, so its flags are both read and
                    // written below.
                    if (split[0].compareTo(bounds) <= 0) {
                        final Bounds boundsOf = arithmetic.boundsOf(value);
                        final EContext copy = context.WithBlankFlags();
                        // A flag-keeping copy with no traps. If the
                        // operand's own bounds already fit within the context bound, it is
                        // returned untouched.
                        effective = copy.WithTraps(0);
                        if (boundsOf.compareTo(bounds) <= 0) {
                            return operand;
                        }
                    }
                    result = resolver.unary(operand, effective);
                    // Maps the rounding flags onto the caller's context when that context tracks
                    // flags: 0x1 becomes 0x103, 0x2 stays 0x2, and 0x10 becomes 0x113.
                    final boolean mutable = context.getHasFlags();
                    if ((effective.getFlags() & 0x1) != 0x0 && mutable) {
                        context.setFlags(context.getFlags() | 0x103);
                    }
                    if ((effective.getFlags() & 0x2) != 0x0 && mutable) {
                        context.setFlags(context.getFlags() | 0x2);
                    }
                    if ((effective.getFlags() & 0x10) != 0x0 && mutable) {
                        context.setFlags(context.getFlags() | 0x100);
                        context.setFlags(context.getFlags() | 0x13);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Order of precedence: an 0x8 tag on the first operand, then 0x8 on the second, then 0x4 on
     * the first, then 0x4 on the second. The 0x8 cases also set 0x40 on a flag-tracking context. A
     * null return tells the caller to take the normal path.
     */
    public Object simplifyBinary(final Object o, final Object o2, final EContext resolveContext) {
        final ValueOps arithmetic = ((Resolver)this.delegate).arithmetic;
        final int flagsOf = arithmetic.flagsOf(o);
        final int flagsOf2 = arithmetic.flagsOf(o2);
        if ((flagsOf & 0x8) != 0x0) {
            if (resolveContext != null && resolveContext.getHasFlags()) {
                resolveContext.setFlags(resolveContext.getFlags() | 0x40);
            }
            return this.clampToContext(o, resolveContext);
        }
        if ((flagsOf2 & 0x8) != 0x0) {
            if (resolveContext != null && resolveContext.getHasFlags()) {
                resolveContext.setFlags(resolveContext.getFlags() | 0x40);
            }
            return this.clampToContext(o2, resolveContext);
        }
        if ((flagsOf & 0x4) != 0x0) {
            return this.clampToContext(o, resolveContext);
        }
        if ((flagsOf2 & 0x4) != 0x0) {
            return this.clampToContext(o2, resolveContext);
        }
        return null;
    }

    /**
     * The threshold is 1 composed with the precision bounds. A nonzero value at or above the
     * threshold is reduced by it and counts as clamped. The result keeps only bit 0x1 of the
     * original flags and adds 0x4. A value that was not clamped and already carries 0x4 is
     * returned as the same object.
     */
    public Object clampToContext(final Object o, final EContext resolveContext) {
        final ValueOps arithmetic = ((Resolver)this.delegate).arithmetic;
        EInteger value = arithmetic.wrapValue(o).get();
        int clamped;
        if (!value.isZero() && resolveContext != null && resolveContext.getHasMaxPrecision()) {
            final EInteger compose = arithmetic.compose(EInteger.FromInt64(1L), Bounds.of(resolveContext.getPrecision()));
            if (value.compareTo(compose) < 0) {
                clamped = 0;
            }
            else {
                value = value.Subtract(compose);
                clamped = 1;
            }
        }
        else {
            clamped = 0;
        }
        final int flagsOf = arithmetic.flagsOf(o);
        if (clamped == 0 && (flagsOf & 0x4) != 0x0) {
            return o;
        }
        return arithmetic.make(value, EInteger.FromInt64(0L), (flagsOf & 0x1) | 0x4);
    }

    /**
     * Kind 11 resolves a raw value and passes it through finishResult in raw mode, which keeps
     * nonzero values and rebuilds zero ones with flags 0. Other kinds route like resolveValue: to
     * the inverse holder for a simplified context, otherwise to the resolver.
     */
    public Object resolve(final EContext context, final boolean flag) {
        switch (kind) {
            case 11: {
                final EContext contextCopy = copyContext(context);
                return finishResult(((Resolver) this.delegate).resolveRaw(context, flag), context, contextCopy, false, true);
            }
            default: {
                final EContext contextCopy = (context == null) ? context : context.GetNontrapping();
                final ItemLongClickListener listener = (ItemLongClickListener) this.delegate;
                Object value;
                if (contextCopy != null && contextCopy.isSimplified()) {
                    value = ((OptionsHolder) listener.inverse).resolve(contextCopy, flag);
                } else {
                    value = ((Resolver) listener.resolver).resolveRaw(contextCopy, flag);
                }
                if (context != null) {
                    context.TriggerTraps(value, contextCopy);
                }
                return value;
            }
        }
    }

    /**
     * Decodes bytes from index to the end as UTF-8 and appends them to the StringBuilder delegate.
     * The index must lie between 0 and the array length.
     */
    public void appendBytesFrom(int index, byte[] bytes) {
        if ((bytes.length < 0)) {
            throw new IllegalArgumentException("\"index\" (0) is not less or equal to " + bytes.length);
        }
        if ((index < 0)) {
            throw new IllegalArgumentException(" (" + index + ") is not greater or equal to 0");
        }
        if ((index > bytes.length)) {
            throw new IllegalArgumentException(" (" + index + ") is not less or equal to " + bytes.length);
        }
        if ((bytes.length < index)) {
            throw new IllegalArgumentException("\"bytes\" + \"'s length minus \" + index (" + bytes.length + ") is not greater or equal to " + index);
        }
        ApiUtils.decodeUtf8(bytes, index, ((StringBuilder) this.delegate));
    }

    /**
     * Code points below 128 take the fast path. Negative values, values above 0x10FFFF and
     * surrogates 0xD800 to 0xDFFF (which the mask 0xFFF800 matches) are rejected. Supplementary
     * points become a pair of chars: 0x1F600 minus 0x10000 is 0xF600, giving 0xD83D and then
     * 0xDE00.
     */
    public void appendCodePoint(int codePoint) {
        StringBuilder builder = ((StringBuilder) this.delegate);
        if (codePoint >> 7 == 0) {
             builder.append((char) codePoint);
            return;
        }
         else if ((codePoint < 0)) {
            throw new IllegalArgumentException("codePoint(" + codePoint + ") is less than 0");
        }
         else if ((codePoint > 1114111)) {
            throw new IllegalArgumentException("codePoint(" + codePoint + ") is more than 1114111");
        } else if ((0xfff800 & codePoint) == 55296) {
            throw new IllegalArgumentException("ch is a surrogate");
        }

        if (codePoint <= 65535) {
             builder.append((char) codePoint);
        }  else if ((codePoint <= 1114111)) {
            codePoint -= 65536;
             builder.append((char) ((codePoint >> 10 & 1023) | '\ud800')).append((char) (codePoint & 1023 | '\udc00'));
        }
    }

    public void appendString(String text) {
        ((StringBuilder) this.delegate).append(text);
    }

    /**
     * Each span is measured across a finder pattern in both directions, and dividing by 7 turns it
     * into a module size. If one span is NaN, the other alone is divided by 7. Spans of 70 and 72
     * give 142 / 14 ≈ 10.14. If both are NaN, the result is NaN.
     */
    public float averageCrossSpan(ResultPoint from, ResultPoint to) {
          int fromX =  (int) from.getX();
          int fromY =  (int) from.getY();
          int toX =  (int) to.getX();
         int toY =  (int) to.getY();
        float sizeExtreme1 =  this.measureSpan(fromX, fromY, toX, toY);
         float sizeExtreme2 =  this.measureSpan( (int) to.getX(), toY,  (int) from.getX(), fromY);
          float result;
        if (Float.isNaN(sizeExtreme1)) {
            result =  sizeExtreme2 / 7.0f;
         } else if (Float.isNaN(sizeExtreme2)) {
             result = sizeExtreme1 / 7.0f;
         } else {
             result = (sizeExtreme1 + sizeExtreme2) / 14.0f;
         }
         return result;
    }

    /**
     * These three accessors expose an Image.Plane delegate.
     */
    public ByteBuffer getBuffer2() {
        return ((Image.Plane) this.delegate).getBuffer();
    }

    public int getPixelStride2() {
        return ((Image.Plane) this.delegate).getPixelStride();
    }

    public int getRowStride2() {
        return ((Image.Plane) this.delegate).getRowStride();
    }

    /**
     * Kind 16, the QR scanner's analyzer (delegate is the ScanQrActivity). Decoding stops once a
     * result was found, and a frame without a backing image is skipped. The luminance (Y) plane is
     * copied row by row without the row padding, e.g. width 640 with stride 704 keeps 640 of each
     * row's bytes. Only the first frame holding a share link starts ImportTask kind 3 on the UI
     * thread. The frame is closed on every path, including decode failures.
     */
    @Override
    public void analyze(ImageProxy image) {
        ScanQrActivity activity = (ScanQrActivity) this.delegate;
        try {
            if (!activity.scanning.get() && image.getImage() != null) {
                ImageProxy.PlaneProxy plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int rowStride = plane.getRowStride();
                int width = image.getWidth();
                int height = image.getHeight();
                byte[] luminance = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    buffer.position(y * rowStride);
                    buffer.get(luminance, y * width, width);
                }
                String text = QrDecoder.decodeLuminance(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false));
                if (text != null && ShareUrlParser.extractVideoId(text) != null && activity.scanning.compareAndSet(false, true)) {
                    activity.runOnUiThread(new ImportTask(this, 3, text));
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            image.close();
        }
    }

    /**
     * Kind 15 posts a UiRunnable to the fragment's activity UI thread, but only while the fragment
     * binding exists. Every other kind posts a TaggedFilesCountUpdater to the
     * TaggedFilesActivity's main handler.
     */
    public void postUpdate(int aInt, int bInt) {
        switch (kind) {
            case 15:
                FilesFragment fragment = (FilesFragment) this.delegate;
                if (fragment.binding != null) {
                    fragment.requireActivity().runOnUiThread(new UiRunnable(this, aInt, bInt, 1));
                }
                return;
            default:
                ((TaggedFilesActivity) this.delegate).mainHandler.post(new TaggedFilesCountUpdater(this, aInt, bInt, 0));
                return;
        }
    }

    // Walks the line (Bresenham) and measures the black-white-black run length
    public float blackWhiteBlackRun(int fromX, int fromY, int toX, int toY) {
        // For a steep line, x and y are swapped so the loop always steps along the longer axis.
        // The error term starts at -dx/2, which rounds y to the nearest pixel.
        int steep = ((int)Math.abs(toY - fromY) > (int)Math.abs(toX - fromX) ? 1 : 0);
        int startX;
        int startY;
        int endX;
        int endY;
        if (steep != 0) {
            startX = fromY;
            startY = fromX;
            endX = toY;
            endY = toX;
        } else {
            startX = fromX;
            startY = fromY;
            endX = toX;
            endY = toY;
        }
        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        int error = -dx / 2;
        int yStep = -1;
        int xStep;
        if (startX < endX) {
            xStep = 1;
        } else {
            xStep = -1;
        }
        if (startY < endY) {
            yStep = 1;
        }
        int xLimit = endX + xStep;
        int y = startY;
        int state = 0;
        for (int x = startX; x != xLimit; x += xStep) {
            int realX = steep != 0 ? y : x;
            int realY = steep != 0 ? x : y;
            // State 0 is in black looking for white, state 1 is in white looking for black, and
            // state 2 is in black again. The distance returned is the point where state 2 would
            // advance.
            boolean inWhite = state == 1;
            if (inWhite == ((BitMatrix) this.delegate).get(realX, realY)) {
                if (state == 2) {
                    return AtagUtils.distance(x, y, startX, startY);
                }
                state++;
            }
            error += dy;
            if (error > 0) {
                // Stops before y passes the endpoint on the minor axis.
                if (y == endY) {
                    break;
                }
                y += yStep;
                error -= dx;
            }
        }
        // If the line ends while still inside the second black run, the distance to one step past
        // the end is used. Fewer transitions give NaN.
        if (state == 2) {
            return AtagUtils.distance(xLimit, endY, startX, startY);
        }
        return Float.NaN;
    }

    // Measures the run in both directions from the start point, clipped to the image
    public float measureSpan(int fromX, int fromY, int toX, int toY) {
        float firstSpan = this.blackWhiteBlackRun(fromX, fromY, toX, toY);
        // The second run goes the opposite way, toward the mirror of the target around the start
        // point. For a start at x 10 and a target at x 30, the mirror is -10, so the scale is 10 /
        // 20 = 0.5 and the x is clipped to 0.
        int otherToX = fromX - (toX - fromX);
        BitMatrix bitMatrix = (BitMatrix) this.delegate;
        int otherToY = 0;
        float scale;
        if (otherToX < 0) {
            scale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else {
            int width = bitMatrix.getWidth();
            if (otherToX >= width) {
                scale = (float) (width - 1 - fromX) / (otherToX - fromX);
                otherToX = width - 1;
            } else {
                scale = 1.0F;
            }
        }
        float startY = fromY;
        // The y of the mirrored point is projected with the x scale and then clipped. A negative
        // projection keeps otherToY at 0.
        int projectedY = (int) (startY - (toY - fromY) * scale);
        float scaleY;
        if (projectedY < 0) {
            scaleY = startY / (fromY - projectedY);
        } else {
            int height = bitMatrix.getHeight();
            if (projectedY >= height) {
                scaleY = (float) (height - 1 - fromY) / (projectedY - fromY);
                otherToY = height - 1;
            } else {
                otherToY = projectedY;
                scaleY = 1.0F;
            }
        }
        // One is subtracted because the start pixel is counted in both runs.
        return this.blackWhiteBlackRun(fromX, fromY, (int) ((otherToX - fromX) * scaleY + fromX), otherToY) + firstSpan - 1.0F;
    }

    /**
     * Atomically takes and clears the pending count while holding the reference's lock. It drains
     * only when a count was stored and it differs from the tracker's current count.
     */
    public void flushPending() {
        final FrameTracker frameTracker = (FrameTracker)this.delegate;
        final AtomicReference pending = frameTracker.pending;
        synchronized (pending) {
            final Integer pendingCount = (Integer) frameTracker.pending.getAndSet(null);
            if (pendingCount != null && pendingCount.intValue() != frameTracker.getCount()) {
                frameTracker.drain();
            }
        }
    }

    @Override
    public ATagStatus fileProcess(String FilePath, int ByteCopySize, final float[] DeviceAccessData, final float[] latitudeDataSign, final float[] longitudeDataSign,
                                     final float[] DeviceData, float DeviceAccessDataFloat) {
        // When the ATag has a context, the integrity token is sent before processing. The integer
        // result is then mapped to an ATagStatus.
        if (((ATag)this.delegate).context != null) {
            ((ATag)this.delegate).sendIntegrityToken();
        }
        return ATagStatus.fromCode(((ATag) this.delegate).fileProcess(FilePath, ByteCopySize, DeviceAccessData, latitudeDataSign, longitudeDataSign, DeviceData, DeviceAccessDataFloat));
    }

    @Override
    public boolean isTagged(String InputFilePath) {
        return ((ATag) this.delegate).isTagged(InputFilePath);
    }

    @Override
    public ATagStatus removeAllTags(String InputFilePath) {
        return ATagStatus.fromCode(((ATag) this.delegate).removeAllTags(InputFilePath));
    }

    /**
     * Valid only for holders whose delegate is a Config.
     */
    @Override
    public Config getConfig() {
        return (Config) this.delegate;
    }

    /**
     * Keys and values are compared in ASCII lower case. "1", "yes", "on" and "true" mean true, any
     * other stored value means false, and the default is returned only when the key is absent.
     */
    public boolean getBooleanOption(String str, boolean z) {
        String lowerAscii = ApiUtils.toLowerAscii(str);
        HashMap hashMap = (HashMap) this.delegate;
        if (!hashMap.containsKey(lowerAscii)) {
            return z;
        }
        String lowerAscii2 = ApiUtils.toLowerAscii((String) hashMap.get(lowerAscii));
        if (lowerAscii2.equals("1") || lowerAscii2.equals("yes") || lowerAscii2.equals("on") || lowerAscii2.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Kinds 19 and 20 ignore success. Every other kind runs its delegate as a Runnable.
     */
    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 19:
                Void voidR = (Void) obj;
                return;
            case 20:
                Void voidR2 = (Void) obj;
                return;
            default:
                Void voidR3 = (Void) obj;
                ((Runnable) this.delegate).run();
                return;
        }
    }

    /**
     * Kinds 19 and 20 close their delegate on failure, and other kinds do nothing. An exception
     * thrown by close is rethrown without being wrapped.
     */
    @Override
    public void onFailure(Throwable th) {
        try {
            switch (this.kind) {
                case 19:
                    ((AutoCloseable) this.delegate).close();
                    return;
                case 20:
                    ((AutoCloseable) this.delegate).close();
                    return;
                default:
                    return;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean setAppDir(String InputFilePath) {
        return ((ATag) this.delegate).setAppDir(InputFilePath);
    }

    /**
     * Returns NOT_EXIST for an untagged file and FAILED when no tag can be extracted. Otherwise it
     * hashes the file content up to the tag marker and lets ATag compare the digest with the
     * stored tag.
     */
    @Override
    public ATagStatus verify(String filePath) {
        ATag tag = (ATag) this.delegate;
        if (!tag.isTagged(filePath)) {
            return ATagStatus.NOT_EXIST;
        }
        byte[] storedTag = tag.extractTag(filePath);
        if (storedTag == null) {
            return ATagStatus.FAILED;
        }
        byte[] digest = null;
        try {
            File localFile = new File(filePath);
            int length = (int) localFile.length();
            byte[] content = new byte[length];
            try (FileInputStream input = new FileInputStream(localFile)) {
                input.read(content);
            }
            // Only the bytes before the last tag marker are hashed
            byte[] marker = "----ATAG_START----".getBytes();
            // Scans backward from the last position where the 18-byte marker fits, so the last
            // occurrence wins. In a 100-byte file with the marker at offset 80, bytes 0 to 79 are
            // hashed. Without a marker, the whole file is hashed.
            int offset = length - marker.length;
            search:
            while (offset >= 0) {
                for (int i = 0; i < marker.length; i++) {
                    if (content[offset + i] != marker[i]) {
                        offset--;
                        continue search;
                    }
                }
                length = offset;
                break;
            }
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(content, 0, length);
            digest = instance.digest();
        } catch (Exception e) {
            // an unreadable file leaves the digest empty and fails below
        }
        // A missing digest yields FAILED. A valid one sends the integrity token first when the
        // ATag has a context.
        if (digest != null && digest.length != 0) {
            if (tag.context != null) {
                tag.sendIntegrityToken();
            }
            return ATagStatus.fromCode(tag.verify(digest, storedTag));
        }
        return ATagStatus.FAILED;
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable escape as if it were
     * unchecked. The RuntimeException return type lets callers write "throw rethrowUnchecked(...)"
     * so the compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
