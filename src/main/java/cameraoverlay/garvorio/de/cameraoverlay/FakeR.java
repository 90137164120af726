package cameraoverlay.garvorio.de.cameraoverlay;

import android.content.Context;

/**
 * Finds the app's resources by type and name in the context's own package, so the screens work
 * whatever package the host app's R class has.
 */
public class FakeR {

    private final Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
