#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the androidx AARs that Maven copied to
# target/aars, puts their classes on the class path and links the app's resources with theirs
# through Debian's aapt (packages aapt, android-framework-res), then hands the linked resources to
# Robolectric.
set -euo pipefail
shopt -s nullglob
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T/aars/$kind"/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/> in values, which savedstate and lifecycle write.
      for f in "$d"/res/values*/*.xml; do sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$f"; done
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.apk"
# The committed R.java files hold the code's ids; aapt's copies of them are left out.
rm -f "$T/generated-sources/r/com/telvilix/app/R.java" "$T/generated-sources/r/androidx/recyclerview/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
