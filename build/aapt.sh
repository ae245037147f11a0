#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, resources beside them) and links the
# app's resources with Debian's aapt into target/resources.ap_ and R.java sources.
set -e
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/generated-sources/r $T/classes
S=""; P=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d
  unzip -q -o $a -d $d 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x "META-INF/*" 2>/dev/null || true
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
mkdir -p $T/test-classes
for a in $T/aar-test/*.aar; do unzip -q -o -p $a classes.jar > $T/aar-x/t.jar && unzip -q -o $T/aar-x/t.jar -d $T/test-classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -A src/main/assets -F $T/resources.ap_ \
  --extra-packages "im.xingzhe.record$P"
