// Stand-in for Flutter's embedding: what a plug-in is given by its host.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import io.flutter.view.FlutterNativeView;

/**
 * Declares only a few Registrar members here, while Flutter's Registrar has more.
 */
public interface PluginRegistry {
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        String lookupKeyForAsset(String asset, String packageName);

        void addViewDestroyListener(ViewDestroyListener listener);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(FlutterNativeView view);
    }
}
