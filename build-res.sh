#!/usr/bin/env bash
# Unpacks the aars' classes into target/classes, then builds R and the resource package with aapt.
set -e
extra=$1
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d $t/aar-x/$n >/dev/null
  [ -f $t/aar-x/$n/classes.jar ] && unzip -qo $t/aar-x/$n/classes.jar -d $t/classes -x 'META-INF/*' >/dev/null 2>&1 || true
  for j in $t/aar-x/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x "META-INF/*" >/dev/null 2>&1 || true; done
  case $n in utilcode-*|monitor-*|espresso-*) continue;; esac
  [ -d $t/aar-x/$n/res ] && res+=(-S $t/aar-x/$n/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenmevex
P
