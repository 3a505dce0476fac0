#!/usr/bin/env bash
# Maven runs this in generate-sources: it unpacks the AARs that copy-dependencies left in target/aar
# and target/aar-test, puts their classes on the class path, and links the app's and the AARs'
# resources with Debian's aapt into R.java and target/resources.apk (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
args=() packages=io.pridevo.sdk
for dir in aar aar-test; do
  out=$T/classes; [ "$dir" = aar-test ] && out=$T/test-classes
  mkdir -p "$out"
  for f in "$T/$dir"/*.aar; do
    [ -f "$f" ] || continue
    [ "$dir" = aar-test ] && [ -f "$T/aar/$(basename "$f")" ] && continue
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
    if [ "$dir" = aar ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      args+=(-S "$d/res")
      packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${args[@]}" -J "$T/generated-sources/r" --extra-packages "$packages" \
  -F "$T/resources.apk"
