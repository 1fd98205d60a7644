#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml and shared BUILD-NOTES): unpacks the AARs onto the class paths,
# runs Debian's aapt for the R classes and the resource apk, and writes Robolectric's test config.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
target=target
x=$target/aar/x
mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1 = folder of AARs, $2 = class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$x/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -oq "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -oq "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

rm -f "$target/resources.ap_"
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework_res" "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

top=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.ellevel
EOF
