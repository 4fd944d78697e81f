#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources: unpacks the AARs that Maven copied to
# target/aar (their classes into target/classes), links the app's res with theirs through Debian's
# aapt into target/aapt/resources.ap_, writes the R classes of the library packages, and points
# Robolectric at the manifest and that resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/aapt" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither the short <id name="x"/> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.customview.R is committed; androidx.media3.ui gets the R of every resource.
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.customview ] && [ "$pkg" != androidx.media3.ui ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package androidx.media3.ui --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=br.com.ralratro.tv
PROPS
