#!/bin/bash
# Unpacks the AARs (classes into target/classes), makes R and the resource apk with Debian's aapt,
# and builds the native stand-in stubs/jni/transcode.c into target/jni. Argument: the build folder.
set -e
T=${1:-target}; rm -rf $T/aarx; mkdir -p $T/aarx $T/classes $T/test-classes $T/generated-sources/r $T/jni
S=(); P=()
for f in $T/aar/*.aar; do
  n=$(basename $f .aar); d=$T/aarx/$n; mkdir -p $d; unzip -q -o $f -d $d
  dest=$T/classes; [[ $n == monitor-* || $n == espresso-* ]] && dest=$T/test-classes
  [ -f $d/classes.jar ] && unzip -qq -o $d/classes.jar -d $dest -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
JH=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o $T/jni/libtranscode.so stubs/jni/transcode.c
