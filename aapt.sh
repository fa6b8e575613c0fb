#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aar, puts their classes on the class path and runs Debian's aapt over the app's and the
# AARs' resources. It writes the R classes to target/generated-sources/r and the compiled
# resources to target/resources.ap_, which Robolectric loads. $1: the framework-res.apk to link to.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
  name=$(basename "$aar" .aar) out=classes
  case "$aar" in aar/test/*) [ -e "aar/main/$name.aar" ] && continue; out=test-classes;; esac
  dir=aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (version 1) reads neither <id name=".."/> nor a format on a framework attr
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$1" --extra-packages "$extra" -J generated-sources/r -F resources.ap_
