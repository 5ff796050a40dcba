#!/bin/bash
# Unpacks the androidx AARs that maven-dependency-plugin copied to target/aar, puts their classes
# into target/classes, and runs Debian's aapt over the project's and the AARs' resources: it makes
# com.bralavan.ccconsumersdk.R (and the AARs' R classes) and target/resources.ap_, which Robolectric
# reads through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/test-assets"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools" "$target/test-assets/fonts"

# The tests' app assets, packed into resources.ap_ alone (the library ships no font): the font a host
# app would bring, a copy of one the machine has (Debian's fonts-dejavu-core)
font=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
if [ -f "$font" ]; then
    cp "$font" "$target/test-assets/fonts/"
fi

# attrs this project defines itself lose their format in the AARs' copies (aapt v1 rejects a clash)
own_attrs=$( (grep -rhoE '<attr name="[A-Za-z_]+" format=' src/main/res || true) | sed -E 's/<attr name="([^"]+)".*/\1/' | sort -u)
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
            sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' "$values"
            for attr in $own_attrs; do
                sed -i -E "s#<attr format=\"[^\"]+\" name=\"$attr\"/>#<attr name=\"$attr\"/>#g; s#<attr name=\"$attr\" format=\"[^\"]+\"/>#<attr name=\"$attr\"/>#g" "$values"
            done
        fi
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${extra[@]}" -A "$target/test-assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
