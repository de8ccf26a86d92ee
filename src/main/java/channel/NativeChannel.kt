package channel

typealias NativeChannel = io.flutter.plugin.common.MethodChannel
