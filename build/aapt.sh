#!/bin/bash
# Makes R.java for the app and for each AAR package that has resources, the resource APK that
# Robolectric loads, and the test_config.properties that points Robolectric at them.
# Usage: aapt.sh <project root> <app module target dir>
set -e
root=$(cd "$1" && pwd)
out=$2
unpacked=$root/build/aar/target/unpacked
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=(-S "$root/src/main/res")
pkgs=()
for d in "$unpacked"/*/; do
    if [ -d "$d/res" ]; then
        args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/res.apk" \
    ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/res.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.elterio.me.hottel
PROPS
