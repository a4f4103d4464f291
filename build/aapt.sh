#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res/ into aapt),
# writes the merged manifest and runs aapt, which generates R and the resource apk.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
pkg=media.mixer.aap.mp3musicdownloader
res_args=(-S "$root/src/main/res")
packages=()
rm -rf "$target/aar/x"
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$target/aar/x/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" || true
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
manifest=$target/AndroidManifest.xml
sed "s/\${applicationId}/$pkg/g" "$root/src/main/AndroidManifest.xml" > "$manifest"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
