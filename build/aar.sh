#!/usr/bin/env bash
# Run by Maven in process-sources (exec-maven-plugin), with the build directory as $1.
# Unpacks the AARs that maven-dependency-plugin copied, merges their classes.jar into
# target/classes, has Debian's aapt build the app's resources with theirs (resources.apk and
# the R classes of the app and of each AAR's package), compiles R, and tells Robolectric
# where the resources are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.apk"
javac -nowarn -d "$target/classes" $(find "$gen" -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
