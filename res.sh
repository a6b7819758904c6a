#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries that Maven copied
# to target/libs, puts their classes into target/classes and packs every res/ with Debian's aapt
# into target/app.apk, the resource apk that Robolectric loads, with an R class per library.
set -euo pipefail
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/lstar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/lstar/res/values
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in target/libs/*; do
  name=$(basename "$lib")
  if [[ $lib == *.jar ]]; then
    unzip -qo "$lib" -d target/classes
    continue
  fi
  dir=target/aar/${name%.aar}
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [[ -d $dir/res ]]; then
    # aapt v1 takes an id only as <item type="id">.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions
# android:lStar (API 31) is missing from Debian's framework-res; a tiny "android" package gives it its real id.
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > target/lstar/res/values/lstar.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I "$fw" -I target/lstar/lstar.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/app.apk 2> target/aapt.log || { cat target/aapt.log; exit 1; }
