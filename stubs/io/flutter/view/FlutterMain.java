// Stand-in for Flutter's FlutterMain: there are no native Flutter resources to load here.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    /**
     * Does nothing in this stub, unlike Flutter, which loads its native library here.
     */
    public static void startInitialization(Context applicationContext) {
    }
}
