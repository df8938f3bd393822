#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# resources with aapt2 into R.java and target/resources.ap_, and lays out the sources to compile
# (src/main/java and stubs/).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/res $T/classes $T/generated

# 1. Each AAR: unpacked once; its classes.jar and libs/*.jar go into target/classes.
extra=video.edit.lib
links=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
    done
    # Debian's framework-res.apk is API 29: resources for later APIs cannot link against it.
    rm -rf "$dir"/res/*-v3[0-9]*
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
    fi
    touch "$dir/.done"
  fi
  [ -f $T/res/$name.zip ] && links+=(-R $T/res/$name.zip)
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && extra="$extra:$pkg"
done

# 2. The sources to compile.
rm -rf $T/build-src
cp -r src/main/java $T/build-src
[ -d stubs ] && cp -r stubs/. $T/build-src/

# 3. The app's resources, linked over the libraries' with the stable ids the code holds.
rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R $T/res/app.zip --stable-ids src/main/stable-ids.txt \
  --java $T/build-src --extra-packages "$extra" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -o $T/resources.ap_

# 4. Where Robolectric finds the linked resources.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kitu.king.picture
PROPS
