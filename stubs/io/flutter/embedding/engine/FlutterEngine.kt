// Stand-in for Flutter's FlutterEngine and its DartExecutor: no Dart runs; the executor's
// messenger keeps the channel handlers for whoever plays the Flutter side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
