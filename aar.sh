#!/bin/bash
# Makes the AARs that maven-dependency-plugin copied to target/aar/<scope>/ usable on the JVM:
# their classes go to target/classes (test-scope ones to target/test-classes), their resources are
# linked by aapt into one resource table with R classes for every library package, and Robolectric
# is told where that table and the manifest are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target x=$PWD/target/aar-x r=$PWD/target/generated-sources/r
rm -rf "$x" "$r" && mkdir -p "$x" "$r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=$x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt 1 knows neither <id name=".."/> nor attributes newer than its framework-res.apk (API 29).
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$r" -F "$t/resources.ap_"
# Gradle's BuildConfig: this Maven build is the debug build.
mkdir -p "$r/com/ns/tally"
printf 'package com.ns.tally;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = true;\n}\n' > "$r/com/ns/tally/BuildConfig.java"
javac -nowarn -d "$t/classes" $(find "$r" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
PROPS
