/*
 * Immutable record of one window of three-axis sensor readings. The constructor stores count,
 * times, x, y, z and rate in mode, level, flags, primaryValues, secondaryValues and options, in
 * that order. The arrays are kept by reference, not copied, so later writes by whoever built them
 * show through.
 */
package app.media;

/**
 * About one second of motion-sensor readings, in the argument order of ATag.fileProcess and
 * ATag.initializeService: the sample count, the sample times in seconds, the x, y and z axes,
 * and the sampling rate in samples per second.
 */
public class TagParams {
    public final int mode;
    public final float[] level;
    public final float[] flags;
    public final float[] primaryValues;
    public final float[] secondaryValues;
    public final float options;

    public TagParams(int count, float[] times, float[] x, float[] y, float[] z, float rate) {
        this.mode = count;
        this.level = times;
        this.flags = x;
        this.primaryValues = y;
        this.secondaryValues = z;
        this.options = rate;
    }
}
