// Stand-in for Flutter's embedding: the native view handed to view-destroy listeners.
package io.flutter.view;

/**
 * Empty here; Flutter's FlutterNativeView has members and needs a Context.
 */
public class FlutterNativeView {
}
