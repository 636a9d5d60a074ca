/*
 * Animated loading spinner that strokes two vector outlines, a ring and a tail, built from SVG
 * path strings scaled to the view. onSizeChanged parses both paths, measures their lengths and
 * sets the stroke width. startAnimation drives a looping progress value from 0 to 1, which onDraw
 * turns into a dash length, a dash phase and an alpha. Both paints use the same progress each
 * frame, so the two outlines draw in, hold and slide away together. parsePathData is a standalone
 * tokenizer and parser for the path commands the view needs.
 */
package info.evromex.atag.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class EvromexSpinnerView extends View {

    /**
     * Position in the two-second cycle, from 0 to 1; the animator listener writes it and onDraw
     * reads it.
     */
    public float progress = 0f;
    /**
     * Null while stopped; it is kept so that a second start call can be ignored and stop can
     * cancel it.
     */
    public ValueAnimator animator;

    /**
     * Both paths stay null until the first onSizeChanged, and onDraw draws nothing until then.
     */
    public Path ringPath;
    public Path tailPath;
    /**
     * Path lengths in pixels from PathMeasure; they serve as dash and gap sizes so that one dash
     * can cover a whole outline.
     */
    public float ringLength;
    public float tailLength;

    // Chiaro #29ABE2, Scuro #07635A
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EvromexSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colore Anello: Chiaro #29ABE2
        ringPaint.setColor(0xFF29ABE2);
        // Stroke style only; the width is set in onSizeChanged, once the scale is known.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        
        // Colore Coda: Scuro #07635A
        tailPaint.setColor(0xFF07635A);
        tailPaint.setStyle(Paint.Style.STROKE);
        tailPaint.setStrokeCap(Paint.Cap.ROUND);
        tailPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public final void startAnimation() {
        // This guard stops repeated calls from stacking several animators that would all write
        // progress.
        if (animator != null && animator.isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // With RESTART, each cycle eases from 0 to 1 and then jumps back to 0, which starts a new
        // draw-in.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            // invalidate schedules onDraw with the new progress on every animation frame.
            invalidate();
        });
        animator.start();
    }

    public final void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Dropping the reference lets a later startAnimation build a fresh animator instead of
            // returning early.
            animator = null;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Otherwise the infinite animator would keep updating and invalidating the view after it
        // leaves the window.
        stopAnimation();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paths come from onSizeChanged, so before the first layout there is nothing to draw.
        if (ringPath == null || tailPath == null) return;

        float fill;
        float off;
        int alpha;
        float r;
        // Fase 1: il tratto si disegna; fase 2: pieno; fase 3: il tratto scorre via
        if (progress < 0.45f) {
            // In the first 45% of the cycle, r rescales progress to 0..1 and the eased fill grows
            // the visible dash, while alpha rises from 77 to 255. For example, progress 0.225
            // gives r 0.5, fill 0.5 and alpha 166.
            r = progress / 0.45f;
            fill = easeInOut(r);
            alpha = (int) (178f * fill + 77f);
            off = 0f;
        } else if (progress < 0.55f) {
            // Between 0.45 and 0.55 the full outline is held at full opacity.
            fill = 1.0f;
            alpha = 255;
            off = 0f;
        } else {
            // In the last 45%, fill stays at 1 while the eased offset moves the dash along the
            // path and alpha falls back to 77. For example, progress 0.775 gives off 0.5 and alpha
            // 166.
            r = (progress - 0.55f) / 0.45f;
            fill = 1.0f;
            off = easeInOut(r);
            alpha = (int) (255f - 178f * off);
        }

        tailPaint.setAlpha(alpha);
        // The pattern is a dash of length times fill followed by a gap of the full length, so only
        // the fraction fill of the outline is stroked. The phase, length times off, moves the dash
        // start forward, and at off 1 the whole path falls inside the gap. A new effect is built
        // each frame because DashPathEffect has no setters.
        tailPaint.setPathEffect(new DashPathEffect(
                new float[]{tailLength * fill, tailLength}, tailLength * off));
        canvas.drawPath(tailPath, tailPaint);

        // The ring takes the same fill, offset and alpha as the tail, scaled by its own length, so
        // both outlines advance in proportion.
        ringPaint.setAlpha(alpha);
        ringPaint.setPathEffect(new DashPathEffect(
                new float[]{ringLength * fill, ringLength}, ringLength * off));
        canvas.drawPath(ringPath, ringPaint);
    }

    /**
     * Quadratic ease-in-out from 0..1 onto 0..1, slow at both ends and fastest at 0.5. For
     * example, 0.25 gives 0.125, 0.5 gives 0.5 and 0.75 gives 0.875.
     */
    private float easeInOut(float t) {
        if (t < 0.5f) {
            return 2f * t * t;
        } else {
            return -1f + (4f - 2f * t) * t;
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float size = 538f;
        // The scale fits the path coordinates, divided by 538, into the smaller side, so a 1076 by
        // 2000 view gives scale 2.0. Because the scale is built into the parsed coordinates, both
        // paths are parsed again on every size change.
        float scale = Math.min(w, h) / size;

        String ringD = "M235.2,340.32c94.07-3.68,175.28-97.02,143.31-183-15.57-41.88-47.6-79.1-114.65-73.86-64.41,5.03-127.5,68.79-98.57,126.36,18.46,36.73,56.18,61.96,97.79,58.89l8.04-.93c3.04-.49,6.09-1.13,9.16-1.93,38.54-10.09,59.84-46.51,47.58-81.36-9.81-27.88-42.76-43.93-73.59-35.86-24.67,6.46-38.3,29.76-30.46,52.07,6.28,17.84,27.37,28.12,47.11,22.95,15.79-4.13,24.51-19.05,19.49-33.32-3.85-10.93-18.09-17.09-30.38-14.69,8.16-1.35,16.46,3.08,19.04,10.42,3.45,9.79-2.54,20.02-13.37,22.85-13.54,3.54-27.99-3.5-32.3-15.74-5.38-15.3,3.97-31.29,20.88-35.72,21.15-5.54,43.75,5.48,50.48,24.6,8.41,23.9-6.21,48.88-32.64,55.8-33.05,8.65-68.35-8.55-78.87-38.43-13.14-37.35,10.45-73.82,51-87.2,53.78-17.75,98.98,15.33,114.41,66.03,19.62,64.47-70.4,204.01-259.06,94.81,0,0,9.57,9.85,59.07,52.6,3.44,2.97,5.6,33.39,29.12,41.1,36.13,11.86,17.2-.96,22.42,3.32,70.16,57.52,162.29,124.54,245.02,134.42-169.43-75.57-220.04-164.18-220.04-164.18h.01Z";
        String tailD = "M130.47,223.46c-13.79-28.81-29.4-121.58,166.49-188.96C84.91,81.25,73.62,166.4,87.48,225.66c6.93,29.64,58.43,105.83,217.17,55.12-92.6,23.14-155.11-17.51-174.18-57.32h0Z";

        ringPath = parsePathData(ringD, scale);
        tailPath = parsePathData(tailD, scale);

        // One PathMeasure is reused for both paths. getLength measures only the current contour,
        // which here is the first contour each path starts.
        PathMeasure pm = new PathMeasure(ringPath, false);
        ringLength = pm.getLength();
        pm.setPath(tailPath, false);
        tailLength = pm.getLength();

        // The stroke width follows the scale but never drops below 2 pixels; scale 0.125 would
        // give 1, which is raised to 2.
        float strokeWidth = Math.max(2f, 8f * scale);
        ringPaint.setStrokeWidth(strokeWidth);
        tailPaint.setStrokeWidth(strokeWidth);
    }

    public static final int ZERO = 0;

    /**
     * Builds an Android Path from SVG path data and multiplies every coordinate by scale. It
     * handles M, L, H, V, C, S and Z in absolute and relative forms. A malformed number throws
     * NumberFormatException.
     */
    public static Path parsePathData(String pathData, float scale) {
        Path path = new Path();
        // Simple tokenizer: split pathData into command letters and numeric tokens
        java.util.List<String> tokens = new java.util.ArrayList<>();
        // Holds the characters of the number being read; the buffer is flushed to tokens whenever
        // a letter, a separator or a new number begins.
        StringBuilder curr = new StringBuilder();
        for (int i = 0; i < pathData.length(); i++) {
            char c = pathData.charAt(i);
            // Every letter becomes its own one-character command token.
            if (Character.isLetter(c)) {
                if (curr.length() > 0) { tokens.add(curr.toString()); curr.setLength(0); }
                tokens.add(String.valueOf(c));
            } else if (c == ',' || c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                if (curr.length() > 0) { tokens.add(curr.toString()); curr.setLength(0); }
            } else if (c == '-' && curr.length() > 0 && curr.charAt(curr.length()-1) != 'e' && curr.charAt(curr.length()-1) != 'E') {
                // minus sign that starts a new number
                if (curr.length() > 0) { tokens.add(curr.toString()); curr.setLength(0); }
                // A minus after digits ends the previous number, so "15.57-41.88" splits into
                // 15.57 and -41.88. A leading minus with an empty buffer goes to the last branch
                // instead.
                curr.append(c);
            } else if (c == '.' && curr.toString().contains(".")) {
                // second dot means new number (e.g. 17.366666.4444444)
                tokens.add(curr.toString()); curr.setLength(0); curr.append(c);
            } else {
                // Digits, a first dot and a minus at the start of a number all collect here.
                curr.append(c);
            }
        }
        // Flushes the last number when the data ends without a letter or separator.
        if (curr.length() > 0) tokens.add(curr.toString());

        // Now iterate tokens and implement a small SVG path parser for M,L,H,V,C,S,Z and relative lower-case variants
        float curX = 0, curY = 0;
        // The second control point of the last cubic, which S and s reflect to get their first
        // control point.
        float lastC2x = 0, lastC2y = 0;
        // The current command; it stays zero until the first letter is read.
        char cmd = 0;
        int i = 0;
        String[] arr = tokens.toArray(new String[0]);
        // Each outer pass either reads a new command letter or, when a number stands where a
        // letter is expected, keeps the current command.
        while (i < arr.length) {
            // If token is a command letter, update cmd
            if (arr[i].length() == 1 && Character.isLetter(arr[i].charAt(0))) {
                cmd = arr[i].charAt(0);
                i++;
            } else {
                // implicit repetition of previous command for M/L (and their lowercase)
                if (cmd == 'M') cmd = 'L';
                else if (cmd == 'm') cmd = 'l';
            }
            // Runs the current command once per parameter group and repeats while the next token
            // parses as a number.
            while (true) {
                switch (cmd) {
                    case 'M': {
                        // Each read advances i, and values are scaled at once, so curX and curY
                        // always hold view pixels.
                        float x = Float.parseFloat(arr[i++]) * scale;
                        float y = Float.parseFloat(arr[i++]) * scale;
                        curX = x; curY = y;
                        path.moveTo(curX, curY);
                        break;
                    }
                    case 'm': {
                        // Relative offsets are scaled before they are added, which matches the
                        // already scaled current point.
                        float dx = Float.parseFloat(arr[i++]) * scale;
                        float dy = Float.parseFloat(arr[i++]) * scale;
                        curX += dx; curY += dy;
                        path.moveTo(curX, curY);
                        break;
                    }
                    case 'L': {
                        float x = Float.parseFloat(arr[i++]) * scale;
                        float y = Float.parseFloat(arr[i++]) * scale;
                        curX = x; curY = y; path.lineTo(curX, curY);
                        break;
                    }
                    case 'l': {
                        float dx = Float.parseFloat(arr[i++]) * scale;
                        float dy = Float.parseFloat(arr[i++]) * scale;
                        curX += dx; curY += dy; path.lineTo(curX, curY);
                        break;
                    }
                    case 'H': {
                        float x = Float.parseFloat(arr[i++]) * scale;
                        // H changes only x and keeps curY; V below changes only y and keeps curX.
                        curX = x; path.lineTo(curX, curY);
                        break;
                    }
                    case 'h': {
                        float dx = Float.parseFloat(arr[i++]) * scale;
                        curX += dx; path.lineTo(curX, curY);
                        break;
                    }
                    case 'V': {
                        float y = Float.parseFloat(arr[i++]) * scale;
                        curY = y; path.lineTo(curX, curY);
                        break;
                    }
                    case 'v': {
                        float dy = Float.parseFloat(arr[i++]) * scale;
                        curY += dy; path.lineTo(curX, curY);
                        break;
                    }
                    case 'C': {
                        float c1x = Float.parseFloat(arr[i++]) * scale;
                        float c1y = Float.parseFloat(arr[i++]) * scale;
                        float c2x = Float.parseFloat(arr[i++]) * scale;
                        float c2y = Float.parseFloat(arr[i++]) * scale;
                        float ex = Float.parseFloat(arr[i++]) * scale;
                        float ey = Float.parseFloat(arr[i++]) * scale;
                        path.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
                        // Stores the second control point for a following S or s, then moves the
                        // current point to the end of the curve.
                        lastC2x = c2x; lastC2y = c2y; curX = ex; curY = ey;
                        break;
                    }
                    case 'c': {
                        float dc1x = Float.parseFloat(arr[i++]) * scale;
                        float dc1y = Float.parseFloat(arr[i++]) * scale;
                        float dc2x = Float.parseFloat(arr[i++]) * scale;
                        float dc2y = Float.parseFloat(arr[i++]) * scale;
                        float dex = Float.parseFloat(arr[i++]) * scale;
                        float dey = Float.parseFloat(arr[i++]) * scale;
                        // All three relative points are offsets from the same starting point, not
                        // from each other.
                        float c1x = curX + dc1x, c1y = curY + dc1y;
                        float c2x = curX + dc2x, c2y = curY + dc2y;
                        float ex = curX + dex, ey = curY + dey;
                        path.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
                        lastC2x = c2x; lastC2y = c2y; curX = ex; curY = ey;
                        break;
                    }
                    case 'S': {
                        float c2x = Float.parseFloat(arr[i++]) * scale;
                        float c2y = Float.parseFloat(arr[i++]) * scale;
                        float ex = Float.parseFloat(arr[i++]) * scale;
                        float ey = Float.parseFloat(arr[i++]) * scale;
                        // The first control point mirrors the previous second control point
                        // through the current point, so current (10,10) and last (8,6) give
                        // (12,14).
                        float c1x = curX * 2 - lastC2x;
                        float c1y = curY * 2 - lastC2y;
                        path.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
                        lastC2x = c2x; lastC2y = c2y; curX = ex; curY = ey;
                        break;
                    }
                    case 's': {
                        float dc2x = Float.parseFloat(arr[i++]) * scale;
                        float dc2y = Float.parseFloat(arr[i++]) * scale;
                        float dex = Float.parseFloat(arr[i++]) * scale;
                        float dey = Float.parseFloat(arr[i++]) * scale;
                        float c2x = curX + dc2x, c2y = curY + dc2y;
                        float ex = curX + dex, ey = curY + dey;
                        // Same reflection as S, using the current point before it moves to the new
                        // end.
                        float c1x = curX * 2 - lastC2x;
                        float c1y = curY * 2 - lastC2y;
                        path.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
                        lastC2x = c2x; lastC2y = c2y; curX = ex; curY = ey;
                        break;
                    }
                    case 'Z':
                    case 'z': {
                        // close joins back to the start of the subpath, but curX and curY are not
                        // updated here.
                        path.close();
                        break;
                    }
                    default:
                        break;
                }
                // Stops once every token is consumed, which also ends the outer loop.
                if (i >= arr.length) {
                    break;
                }
                // Repeat the current command while numeric parameters follow (Z/z takes none)
                try {
                    // A command letter makes parseFloat throw, which falls through to the break so
                    // that the outer loop reads the letter.
                    Float.parseFloat(arr[i]);
                    if (cmd != 'Z' && cmd != 'z') {
                        // Pairs after a move are implicit line segments.
                        if (cmd == 'M') cmd = 'L';
                        else if (cmd == 'm') cmd = 'l';
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
                break;
            }
        }
        // The path is built at the scaled size and drawn without any further transform.
        return path;
    }
}
