#!/usr/bin/env bash
# Maven runs this at generate-sources (pom.xml). It puts the AARs' classes where compile and tests
# see them, and links the app's, Capacitor's and every AAR's resources with Debian's aapt into
# target/resources.apk (read by Robolectric) and the R classes under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/classes $out/generated-sources/r
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 cannot read the short <id name="x"/> form.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $cap/assets \
  -m -J $out/generated-sources/r --extra-packages "$packages" -F $out/resources.apk
# The app keeps its own R.java (src/main/java), whose ids res/values/public.xml pins.
rm -f $out/generated-sources/r/com/torlavel/app/R.java
