#!/usr/bin/env bash
# Makes the app's R classes (and one R class for each AAR package, since AAR classes read their own R),
# and the resource package that Robolectric reads, with Debian's aapt. Called by the Maven build
# (initialize phase) from the project root, after the AARs are copied into target/aar-files and
# target/aar-test; it unpacks each into a folder of its own under target/aar.
# Usage: build-tools/resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar" "$target/aar-res" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar "$target"/aar-test/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    [[ $file == */aar-test/* ]] && dir="$target/aar/test/$(basename "$file" .aar)"
    python3 -m zipfile -e "$file" "$dir"
done
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$target"/aar/*/; do
    [ -f "$aar/AndroidManifest.xml" ] || continue
    name=$(basename "$aar")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$aar/res" ] || continue
    # Android 10's aapt reads neither <id name="x"/> nor android:lStar (API 31): rewrite copies.
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>//g' \
        -e 's/ android:lStar="[^"]*"//g' \
        -e '/<item name="android:lStar">/d' {} +
    overlays+=(-S "$target/aar-res/$name")
done

# The test assets go in too: this package is only read by Robolectric.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -A src/test/assets \
    -F "$target/resources.ap_"

# Robolectric's binary resource mode finds the app's manifest and resources through this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.belsavex.medmwt.diary
PROPS
