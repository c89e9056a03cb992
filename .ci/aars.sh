#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go onto the class path (the test AARs'
# into test-classes), and aapt links their resources with the app's into R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
declare -A seen
for aar in $t/aars/com.android.support.design.aar $t/aars/com.android.support.appcompat-v7.aar $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -n "${seen[$name]}" ] && continue
  seen[$name]=1
  dir=$t/aar/$name
  case "$name" in androidx.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
