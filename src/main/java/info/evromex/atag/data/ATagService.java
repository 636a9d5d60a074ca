package info.evromex.atag.data;

import info.evromex.atag.data.model.ATagStatus;

/**
 * Every operation reports its outcome through an ATagStatus or a boolean, and none declares a
 * checked exception.
 */
public interface ATagService {
    ATagStatus fileProcess(String filePath, int version, float[] first, float[] second, float[] third, float[] fourth, float intratoTagMargin);

    /** Verifica i tag */
    ATagStatus verify(String filePath);

    /** Rimuove tutti i tag */
    ATagStatus removeAllTags(String filePath);

    /** Verifica se il file ha tag */
    boolean isTagged(String filePath);

    /** Imposta la dir di base dell'app */
    boolean setAppDir(String dirPath);
}
