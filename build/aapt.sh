#!/usr/bin/env bash
# aapt.sh BUILD_DIR: unpacks each AAR that Maven copied to BUILD_DIR/aar-files (its classes.jar into
# BUILD_DIR/classes, so they are on the compile and test class path), then makes R.java (for the app and for each unpacked AAR that has resources) and the
# binary resource table Robolectric reads, with Debian's aapt, from src/main and the AARs' res folders.
set -eu
out=$1; aapt=${AAPT:-aapt}; fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
mkdir -p "$out/aars" "$out/classes"
for a in "$out"/aar-files/*.aar; do
  d=$out/aars/$(basename "$a" .aar)
  [ "$d/AndroidManifest.xml" -nt "$a" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$out/classes" && jar xf "$d/classes.jar")
  touch "$d/AndroidManifest.xml"
done
gen=$out/generated-sources/r; mkdir -p "$gen" "$out/test-classes/com/android/tools"
res=(-S src/main/res); extra=()
for d in "$out"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"$aapt" package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$fw" --custom-package com.dortatix.diagnostics --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dortatix.diagnostics
P
