#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the library AARs that Maven copied to target/aar, puts their classes on
# the class path (target/classes), links the app's res with theirs through Debian's aapt into R.java for the app
# and every library package, and into target/resources.ap_, and writes the config Robolectric reads.
set -euo pipefail; shopt -s nullglob
cd "$(dirname "$0")/.."
t=${BUILD_DIR:-$PWD/target}
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt > /dev/null && [ -f $framework ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    # aapt v1 reads no <id name="x"/> in a library's values
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$t"/aar-test/*.aar; do  # Robolectric's own AARs: their classes for the tests
  unzip -q -o -p "$aar" classes.jar > "${aar%.aar}.jar" && unzip -q -o "${aar%.aar}.jar" -d "$t/test-classes" -x 'META-INF/*'
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $framework --auto-add-overlay --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.telvavan.infoviewsims
EOT
