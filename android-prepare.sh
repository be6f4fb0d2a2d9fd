#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): explodes the AARs that maven-dependency-plugin
# copied to target/aars, unzips their classes onto the class paths (the app's into target/classes,
# Robolectric's own into target/test-classes) and runs Debian's aapt to make R for the app and every
# library package, plus target/resources.ap_, which Robolectric reads.
#   usage: android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
exploded=$target/exploded
rm -rf "$exploded" "$target/generated-sources/r"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for kind in main test; do
    [ -d "$target/aars/$kind" ] || continue
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-classes
    for aar in $(cd "$target/aars/$kind" && find . -name '*.aar' | sort); do
        dir=$exploded/$kind/$(echo "${aar#./}" | tr '/' '_')
        mkdir -p "$dir"
        unzip -q -o "$target/aars/$kind/$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
        done
        if [ "$kind" = main ]; then
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
            fi
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
