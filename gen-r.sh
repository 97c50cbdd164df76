#!/bin/bash
# Unpacks the AARs and apklibs that maven-dependency-plugin copied to target/aar-files, puts their
# classes into target/classes, and runs aapt once over the app's and the libraries' res: R.java for
# the app, the print SDK and each library package, and target/resources.ap_ that Robolectric reads.
set -e
B=$(cd "$(dirname "$0")" && pwd); T=$B/target; OUT=$T/generated-sources/r
mkdir -p $OUT $T/classes $T/generated-sources/apklib
for f in $T/aar-files/*.aar $T/aar-files/*.apklib; do
  [ -f "$f" ] || continue
  n=$(basename $f); d=$T/aar/${n%.*}; rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o $f)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -q -o "$j" -x 'META-INF/*'); done
  [ -d $d/src ] && cp -r $d/src/. $T/generated-sources/apklib/
done
S=""; P=""
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M $B/src/main/AndroidManifest.xml -S $B/src/main/res $S -A $B/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $OUT -F $T/resources.ap_ --extra-packages ${P#:}:com.elsadex.libs.spa
# the app keeps its own Manifest.java (the C2D permission); aapt's copy would be a second one
rm -f $OUT/com/welretec/android/Manifest.java
# where Robolectric finds the resources and the manifest
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.welretec.android
PROPS
