// Stand-in for Flutter's engine: it holds only the Dart executor that carries channel messages.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
