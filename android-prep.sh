#!/bin/bash
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied the AARs.
# Unpacks every AAR and puts its classes.jar (+ libs/*.jar) on the class path (main AARs -> target/classes,
# test AARs -> target/test-classes), then has aapt write R.java (final ids) for the app package, the extra
# packages and each AAR's own package, and the binary resources target/resources.ap_ that Robolectric loads.
set -euo pipefail
EXTRA_PACKAGES="com.weltavan.admin.gpsrojasperu android.support.design"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for pair in aar:classes aar-test:test-classes; do
  src=target/${pair%%:*} dst=target/${pair##*:}
  mkdir -p "$dst"
  for aar in "$src"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$dst"
    done
  done
done
pkgs=$EXTRA_PACKAGES
res=()
for d in target/aar/*/; do
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  -J target/generated-sources/r --extra-packages "$(printf '%s\n' $pkgs | sort -u | paste -sd:)" \
  -F target/resources.ap_
