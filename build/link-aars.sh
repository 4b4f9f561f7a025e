#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of every AAR copied to target/aars
# on the class path (target/classes), has Debian's aapt make R for the app and the libraries and
# the resource package that Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
PKG=com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4
rm -rf target/aar-x target/r-src
mkdir -p target/aar-x target/r-src target/classes target/test-classes/com/android/tools
res=() extra=()
for aar in target/aars/*.aar; do
    d=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$d/res" ]; then
        # aapt (API 29) knows neither <id name=".."/> in values nor the attr android:lStar (API 31).
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
        res+=(-S "$d/res")
    fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
        extra+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r-src -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${extra[*]}")"
javac -nowarn -d target/classes $(find target/r-src -name '*.java')
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$PKG
PROPS
