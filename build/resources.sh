#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as the Android Gradle plugin would: jetifies the
# AARs built on the old support library, unpacks each AAR's classes onto the class path, hands its
# res/ to aapt (with two fixes that aapt needs), writes R for the app and every library package,
# and tells Robolectric where the linked APK is.
set -euo pipefail
framework=$1
target=${2:-target}
gen=$target/generated-sources/r
libres=$target/libres
rm -rf "$gen" "$libres"
mkdir -p "$gen" "$libres" "$target/classes" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
# Libraries built on the old support library: Jetifier rewrites them to androidx (build/Jetify.java).
jetify=(com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library)
pairs=()
for name in "${jetify[@]}"; do pairs+=("$target/aars/$name.aar" "$target/jetified/$name.aar"); done
java -cp "$target/jetifier/*" build/Jetify.java "${pairs[@]}"
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  [ -f "$target/jetified/$name.aar" ] && file=$target/jetified/$name.aar
  aar=$target/aar/$name
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  classes=$target/classes
  [ "$name" = androidx.test.monitor ] && classes=$target/test-classes
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$libres/$name"
    # aapt knows neither android:lStar (API 31) nor <id name=".."/> without type.
    find "$libres/$name" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$libres/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  --auto-add-overlay -I "$framework" -F "$target/resources.ap_" --extra-packages "$extra"
# androidx.core reads android:lStar's index; it gets that of the app's own lStar attribute.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int\) ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar=\3;/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalnorex.livepsychic
PROPS
