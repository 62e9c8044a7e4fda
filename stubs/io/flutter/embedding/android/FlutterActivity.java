// Stand-in for Flutter's FlutterActivity: no engine is drawn here. onCreate makes a
// FlutterEngine and hands it to configureFlutterEngine, as Flutter does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
