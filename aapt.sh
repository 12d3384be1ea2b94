#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class path, makes R and the resource package with aapt.
set -e
t=target; a=$t/aar
S=""; P=""; A=""
for f in $a/*.aar; do
  n=${f%.aar}; mkdir -p $n; unzip -q -o $f -d $n
  [ -f $n/classes.jar ] && unzip -q -o $n/classes.jar -d $t/classes -x 'META-INF/*' || [ $? = 11 ]
  [ -d $n/assets ] && A="$A -A $n/assets"
  if [ -d $n/res ]; then S="$S -S $n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)"; fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
[ -d src/main/assets ] && A="-A src/main/assets $A"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages ${P#:}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lorvevan.gmatesmartplus\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
# The audio-jack meter's native library (NativeAudio loads "native-lib" from java.library.path = target/native).
J=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(command -v javac))))}; mkdir -p $t/native
gcc -shared -fPIC -O2 -ffp-contract=off -I$J/include -I$J/include/linux src/main/c/native-lib.c -o $t/native/libnative-lib.so -lm
