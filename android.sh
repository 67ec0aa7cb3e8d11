#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the libraries of target/libs into target/classes, links
# the app's resources with Capacitor's and the AARs' by Debian's aapt, writes the libraries' R
# classes, and tells Robolectric where the resource APK, manifest and assets are.
set -euo pipefail
T=target C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets
mkdir -p $T/aar $T/classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/libs/*.jar; do unzip -qo "$f" -d $T/classes; done
for f in $T/libs/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
done
# What the Android 10 aapt can't link: <id name=".."/>, core-splashscreen's API 31 styles, android:lStar.
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' $T/aar/*/res/values/values.xml
rm -rf $T/aar/core-splashscreen-*/res/values-v31
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $T/aar/core-1.*/res/values/values.xml
cp -r $C/assets/. src/main/assets/. $T/assets/
res=(-S src/main/res -S $C/res)
for d in $T/aar/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  -F $T/resources.ap_ -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.splashscreen:androidx.fragment:androidx.coordinatorlayout:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.startup
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=kr.eltenix.items
END
