#!/usr/bin/env bash
# The Android build steps that Maven lacks: unpacks each AAR and merges its classes.jar into
# target/classes, compiles the app's and the AARs' resources with Debian's aapt (R.java and a
# resource package), and writes the config that tells Robolectric where they are.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
[ -d src/test/res ] && res+=(-S src/test/res)
pkgs=""
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$aar/classes.jar" && rm -rf META-INF)
  fi
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" 2>/dev/null | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -0 wav \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.Cydelor.Musicofflineeminem
PROPS
