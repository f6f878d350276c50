// 替身（stand-in）：Flutter 的 FlutterLoader，资源键与真实引擎一样位于 APK 的 flutter_assets/ 下。
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
