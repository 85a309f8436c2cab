// Stand-in for Flutter's FlutterEngine (the engine is not rebuilt): it holds the Dart executor whose
// messenger carries method channel calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
