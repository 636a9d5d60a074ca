package app.cameraimpl;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

import java.util.List;

/** CameraX's Quirks under the name FlashQuirkHelper uses. */
public final class QuirkList extends Quirks {
    public QuirkList(List<Quirk> quirks) {
        super(quirks);
    }
}
