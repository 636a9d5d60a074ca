/*
 * Camera host built from a Context and ApiUtils through CameraHolderBase.
 */
package app.camera;

import holder.CameraHolderBase;

import android.content.Context;

public class CameraHost extends CameraHolderBase {
    public CameraHost(Context context, ApiUtils apiUtils) {
        super(context, apiUtils);
    }
}
