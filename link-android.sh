#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aar, puts their classes
# where the compiler and the tests find them (target/classes), links their resources with the
# app's through Debian's aapt into target/app.ap_ with an R class for every package, and tells
# Robolectric where that is.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=() packages=()
for aar in $t/aar/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # Debian's aapt takes ids only in the <item type="id"> form.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf '%s\n' android_merged_manifest=src/main/AndroidManifest.xml android_resource_apk=$t/app.ap_ \
    android_custom_package=com.zennonix.shareme > $t/test-classes/com/android/tools/test_config.properties
