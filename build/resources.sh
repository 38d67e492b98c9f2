#!/bin/bash
# Unpacks the support AARs onto the class path and makes R with Debian's aapt (see README).
set -e
base="$1"; t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"
res_args=(); pkgs=()
for dir in aars test-aars; do
  for aar in "$t/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x="$t/aar-x/$dir/$name"
    if [ "$dir" = test-aars ] && [ -e "$t/aars/$name.aar" ]; then continue; fi
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && unzip -qo "$aar" -d "$x"
      out="$t/classes"; [ "$dir" = test-aars ] && out="$t/test-classes"
      [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
    fi
    if [ "$dir" = aars ] && [ -d "$x/res" ]; then
      res_args+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -I "$fw" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The first commit holds its own Manifest.java.
rm -f "$t/generated-sources/r/com/dortario/mangasanctuary/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dortario.mangasanctuary
P
