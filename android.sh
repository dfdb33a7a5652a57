#!/usr/bin/env bash
# Maven runs this at generate-sources: it puts the androidx libraries, which plain Maven can't
# resolve, into target/classes and makes R and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target/androidx
rm -rf $T && mkdir -p $T/aar target/classes target/r
deps=
for c in compose.runtime:runtime-android:1.7.5 compose.runtime:runtime-saveable-android:1.7.5 \
    compose.ui:ui-android:1.7.5 compose.ui:ui-geometry-android:1.7.5 compose.ui:ui-graphics-android:1.7.5 \
    compose.ui:ui-text-android:1.7.5 compose.ui:ui-unit-android:1.7.5 compose.ui:ui-util-android:1.7.5 \
    compose.foundation:foundation-android:1.7.5 compose.foundation:foundation-layout-android:1.7.5 \
    compose.animation:animation-android:1.7.5 compose.animation:animation-core-android:1.7.5 \
    activity:activity:1.9.3 activity:activity-compose:1.9.3 core:core:1.13.1 core:core-ktx:1.13.1 \
    lifecycle:lifecycle-runtime-android:2.8.3 lifecycle:lifecycle-runtime-compose-android:2.8.3 \
    lifecycle:lifecycle-viewmodel-android:2.8.3 lifecycle:lifecycle-viewmodel-savedstate:2.8.3 \
    lifecycle:lifecycle-livedata-core:2.8.3 savedstate:savedstate:1.2.1 arch.core:core-runtime:2.2.0 \
    autofill:autofill:1.0.0 emoji2:emoji2:1.3.0 customview:customview-poolingcontainer:1.0.0 \
    graphics:graphics-path:1.0.1 profileinstaller:profileinstaller:1.3.1 startup:startup-runtime:1.1.1 \
    tracing:tracing:1.0.0 annotation:annotation-experimental:1.4.1 versionedparcelable:versionedparcelable:1.1.1 \
    test:monitor:1.8.0 test.espresso:espresso-idling-resource:3.7.0 \
    jar:collection:collection-jvm:1.4.4 jar:annotation:annotation-jvm:1.8.1 jar:arch.core:core-common:2.2.0 \
    jar:lifecycle:lifecycle-common-jvm:2.8.3 jar:concurrent:concurrent-futures:1.1.0; do
  IFS=: read -r t g a v <<<"$(case $c in jar:*) echo "$c";; *) echo "aar:$c";; esac)"
  deps+="<dependency><groupId>androidx.$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" >$T/pom.xml
mvn -B -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
res=() pkgs=()
for f in $T/lib/*; do
  case $f in
    *.jar) unzip -qo "$f" -d target/classes ;;
    *.aar) d=$T/aar/$(basename "$f" .aar)
      unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
      [ -d "$d/res" ] && res+=(-S "$d/res") ;;
  esac
done
# aapt 1 reads no <id name="x"/>, and Android 10's framework has no android:lStar.
find $T/aar -path '*/res/*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#; /android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads this attribute on API 31 and later.
sed -i -E "s#(int ColorStateListItem_lStar = [0-9]+;)#\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#" target/r/androidx/core/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
