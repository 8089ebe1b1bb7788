#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths, runs Debian's aapt over the app's and the
# libraries' resources (R.java and resources.ap_), and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1 rpkg=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
base=$(pwd)
resdirs=() pkgs=()
for kind in main test; do
  classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/x/$kind/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      resdirs+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -f "$target"/aar/$kind/*.aar
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
res=(); [ -d src/main/res ] && res=(-S src/main/res)
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${resdirs[@]}" "${assets[@]}" \
  -I "$fw" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package "$rpkg" --extra-packages "$extra"
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$cfg/test_config.properties"
