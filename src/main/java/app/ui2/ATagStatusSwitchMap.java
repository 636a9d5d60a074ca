/*
 * Builds a lookup table from each ATagStatus constant's ordinal to a fixed case number from 1 to
 * 5, so a switch can branch on the table entry instead of on the enum itself. The array is sized
 * to the enum's current constant count, and slots for constants not listed below stay 0.
 */
package app.ui2;

import info.evromex.atag.data.model.ATagStatus;

/** @noinspection ALL*/
public abstract class ATagStatusSwitchMap {
    // Maps ATagStatus ordinals to the case labels of switches over ATagStatus.
    public static final int[] $SwitchMap$info$evromex$atag$data$model$ATagStatus = new int[ATagStatus.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError for that slot alone; that slot keeps 0 and the remaining slots are
        // still filled.
        try {
            $SwitchMap$info$evromex$atag$data$model$ATagStatus[ATagStatus.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$info$evromex$atag$data$model$ATagStatus[ATagStatus.NOT_VALID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$info$evromex$atag$data$model$ATagStatus[ATagStatus.NOT_ALIVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$info$evromex$atag$data$model$ATagStatus[ATagStatus.VERIFIED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$info$evromex$atag$data$model$ATagStatus[ATagStatus.DOUBLE_VERIFIED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
