package tv.renvalio.android.ocher.view;

import android.os.Bundle;

/**
 * Result callback of OpenFileDialog. The bundle holds the chosen path under "path".
 */
public interface CallbackBundle {
    void callback(Bundle bundle);
}
