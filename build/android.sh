#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources):
# unpacks the AARs Maven fetched, puts their classes on the class paths (the AARs of the main code
# into target/classes, Robolectric's into target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into R.java and a resource apk, and tells Robolectric where they are.
set -euo pipefail
out=$1 fw=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # $1: folder of .aar files, $2: class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$out/aar/$(basename "$aar" .aar)
    [ "$d/.done" -nt "$aar" ] && [ -d "$2" ] && [ "$2/.aars" -nt "$aar" ] && continue
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d" classes.jar 'res/*' AndroidManifest.xml R.txt 'libs/*' >/dev/null 2>&1 || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
    touch "$d/.done"
  done
  touch "$2/.aars"
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

res=() pkgs=()
for aar in "$out"/aars/main/*.aar; do
  d=$out/aar/$(basename "$aar" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
appres=()
[ -d "$root/src/main/res" ] && appres=(-S "$root/src/main/res")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${appres[@]}" "${res[@]}" "${assets[@]}" \
  -I "$fw" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.melrerex.media_uploader
PROPS
