#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class paths and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.apk, writing the R classes of Capacitor and the AARs.
# Usage: link-resources.sh <capacitor src/main> <target dir>
set -euo pipefail
cap=$1
t=$2
framework=/usr/share/android-framework-res/framework-res.apk
x=$t/aar/x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$x/$name
  unzip -q -o "$aar" -d "$dir"
  # AARs only the tests use go to the test class path.
  classes=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && classes=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$t/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> tag.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Attributes newer than framework-res.apk (API 29), with android.R.attr's values in android-all 15.
ext=$x/framework-ext
mkdir -p "$ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$ext/AndroidManifest.xml"
cat > "$ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/>
    <flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/>
    <flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/>
    <flag name="microphone" value="0x80"/>
    <flag name="health" value="0x100"/>
    <flag name="remoteMessaging" value="0x200"/>
    <flag name="systemExempted" value="0x400"/>
    <flag name="shortService" value="0x800"/>
    <flag name="specialUse" value="0x40000000"/>
  </attr>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/ext.apk"

extra=$(IFS=:; echo "${packages[*]}")
# Two framework packages make aapt warn about every framework type; its log shows only on failure.
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$ext/ext.apk" -I "$framework" "${res[@]}" -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.apk" 2> "$x/aapt.log"; then
  cat "$x/aapt.log" >&2
  exit 1
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.quamerix.app
PROPS
