#!/bin/bash
# Run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes, test ones into target/test-classes), then one aapt run makes
# R for the app and every AAR package, the resource apk and Robolectric's test_config.properties.
set -euo pipefail
B=$(pwd) T=$(pwd)/target
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aars-$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -e "$out/.${d##*/}" ]; then
      rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then (cd "$out" && jar xf "$j"); fi
      done
      touch "$out/.${d##*/}"
    fi
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p "$T/generated-sources/r" "$T/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$T/generated-sources/r" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jallaza.remotec\n' \
  "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" > "$T/test-config/com/android/tools/test_config.properties"
