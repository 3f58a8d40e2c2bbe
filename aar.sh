#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and target/aar-test, puts their classes into
# target/classes and target/test-classes, and runs aapt over the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for pair in aar:classes aar-test:test-classes; do
  for aar in "${pair%%:*}"/*.aar; do
    out=unpacked/$(basename "$aar" .aar)
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "${pair#*:}"; fi
    done
    [ "${pair%%:*}" = aar ] && [ -d "$out/res" ] || continue
    find "$out/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | cut -d'"' -f2)"); fi
  done
done
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/aapt -F resources.apk
