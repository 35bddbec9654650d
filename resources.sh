#!/bin/bash
# Run by Maven at generate-sources: fetches the AARs, unpacks their classes, links all resources with aapt
# (target/resources.apk and the libraries' R classes) and tells Robolectric where these are.
set -e
cd "$(dirname "$0")"
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
AARS="androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 androidx.core:core:1.15.0
androidx.core:core-ktx:1.13.0 androidx.activity:activity:1.9.2 androidx.fragment:fragment:1.8.4
androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1
androidx.annotation:annotation-experimental:1.4.1 androidx.arch.core:core-runtime:2.2.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0 androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.lifecycle:lifecycle-livedata-core:2.6.2
androidx.lifecycle:lifecycle-livedata:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2 androidx.loader:loader:1.0.0
androidx.savedstate:savedstate:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.2.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0 androidx.test:monitor:1.8.0
androidx.test.espresso:espresso-idling-resource:3.7.0"
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res -S $CAP/res); PKGS=com.getcapacitor.android
for a in $AARS; do
  IFS=: read g n v <<< "$a"; aar=$T/aar/$n-$v.aar; x=$T/aar-x/$n
  [ -f $aar ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a:aar \
    -DoutputDirectory=$T/aar < /dev/null
  mkdir -p $x && unzip -q -o $aar -d $x
  [ -f $x/classes.jar ] && unzip -q -o $x/classes.jar -d $T/classes
  [ -d $x/res ] || continue
  # aapt reads API 29's framework: lStar becomes a local attr; it also lacks <id name=".."/>.
  find $x/res -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  RES+=(-S $x/res)
  [ -s $x/R.txt ] && PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -J $T/generated-sources/r -F $T/resources.apk
rm $T/generated-sources/r/tr/com/jalreza/puantaj/R.java
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=tr.com.jalreza.puantaj\n' \
  "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
