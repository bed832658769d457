#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied, puts their
# classes on the class paths, and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into R.java sources and target/resources.ap_, which Robolectric reads.
set -euo pipefail
target=$1 cap=$2 framework=$3
rm -rf "$target/aars" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res=(-S src/main/res -S "$cap/res")
extra=com.getcapacitor.android
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ "$kind" = main ] || continue
    extra+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    if [ -d "$d/res" ]; then
      # aapt2 writes <id name="x"/>; Debian's aapt reads only <item type="id" name="x"/>.
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
cp -r src/main/assets/. "$cap/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=id.solravel.tahfidz
CONFIG
