#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied into target/aar-files, puts their classes on the class paths,
# then runs Debian's aapt once to write R.java for the app and every library package, and the resource APK
# that Robolectric reads (target/resources.ap_, named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/aar-classes/main" "$T/aar-classes/test" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  out=$T/aar-classes/$kind
  for aar in "$T"/aar-files/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
      [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
    fi
  done
done
cp -r "$T/aar-classes/main/." "$T/classes/"
cp -r "$T/aar-classes/test/." "$T/test-classes/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
P=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/$T/assets
android_resource_apk=$P/$T/resources.ap_
android_custom_package=com.torberex.gma.core
PROPS
