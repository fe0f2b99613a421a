#!/bin/bash
# Unpacks the AARs, compiles res/ with theirs into R classes and a resource apk for Robolectric.
set -e
cd "$(dirname "$0")"
A=target/aars
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
S=""; P="com.customer.fastfasta"
for f in $A/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$f")")
    [ -f "$d/classes.jar" ] && (mkdir -p target/aar-classes && cd target/aar-classes && jar xf "../../$d/classes.jar")
  fi
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && P="$P:$p"
done
find target/aar-classes/META-INF -type f ! -name "*.kotlin_module" -delete 2>/dev/null || true
aapt package -f -m --auto-add-overlay --extra-packages "$P" \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
