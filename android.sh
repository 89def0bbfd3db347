#!/bin/bash
# Run by the build (generate-sources), after maven-dependency-plugin has copied the AARs into target/aar.
# Maven puts no AAR on a class path: their classes go into target/classes. Debian's aapt links the app's
# resources with the libraries' into target/app.ap_ and writes the R classes; Robolectric reads that apk
# through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x && mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
res=() pkgs=()
for f in aar/*.aar; do
  d=aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -s "$d/R.txt" ]; then
    # aapt (API 29) takes neither <id name=".."/> nor android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
