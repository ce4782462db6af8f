#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the .aar libraries onto the
# class path, makes R with Debian's aapt from the app's and the libraries' resources, writes
# BuildConfig, and tells Robolectric where the resources are.
# Usage: build/android.sh <target dir> <API base URL>
set -euo pipefail
T=$1
API_URL=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aars" "$T/android/gen" "$T/android/assets" "$T/test-classes/com/android/tools"

# Attributes the API-29 framework knows; library styleables that name a newer one get a local attr.
[ -s "$T/android/framework-attrs.txt" ] ||
  aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\).*/\1/p' \
    | sort -u > "$T/android/framework-attrs.txt"

res_args=(-S "$BASE/src/main/res")
packages=()
for aar in "$T"/aar-files/*.aar; do
  dir="$T/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$T/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/android/assets/"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads <item type="id"> but not <id>, and does not know android:lStar (API 31).
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
      while read -r attr; do
        [ -n "$attr" ] || continue
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e "s#<attr name=\"android:$attr\"\s*/>#<attr name=\"android_$attr\" format=\"reference|color|float|dimension|integer|string|boolean\"/>#g" \
          -e "/<item name=\"android:$attr\">/d" -e "s# android:$attr=\"[^\"]*\"##g" {} +
      done < <(grep -rhoE 'android:[A-Za-z_]+' "$dir/res" | sed 's/android://' | sort -u | comm -23 - "$T/android/framework-attrs.txt")
    fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$FRAMEWORK" -J "$T/android/gen" -F "$T/android/resources.ap_"

# BuildConfig carries the API base URL, the one setting that points the app at its server.
mkdir -p "$T/android/gen/com/example/xfim"
cat > "$T/android/gen/com/example/xfim/BuildConfig.java" <<EOF
package com.example.xfim;

public final class BuildConfig {
    public static final String API_BASE_URL = "$API_URL";
}
EOF
find "$T/android/gen" -name '*.java' > "$T/android/sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/android/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.example.xfim
EOF
