#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class paths and links the app's res/ with theirs through
# Debian's aapt, which writes R for the app and for each library package, and the resource APK
# that Robolectric loads. Called by Maven in generate-sources: resources.sh TARGET FRAMEWORK_APK
set -euo pipefail
framework=$2
mkdir -p "$1/classes" "$1/test-classes" "$1/generated-sources/r"
target=$(realpath "$1")

# Each AAR is a zip: unpacked into a folder of its own name
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -e "$file" ] || continue
    rm -rf "${file%.aar}" && mkdir "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
done

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar")
    [ -d "$aar/res" ] || continue
    # aapt (v1) knows no <id name="x"/>, an aapt2-only tag
    find "$aar/res" -name '*.xml' -path '*values*' \
        -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/test-classes" && jar xf "$aar/classes.jar")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.apk"
