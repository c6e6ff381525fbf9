#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resource package with aapt.
set -euo pipefail
target="$1"
aar="$target/aar"
res=()
packages=()
unpack() { # $1: folder of .aar files, $2: class output folder
    mkdir -p "$2"
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d="${f%.aar}"
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$2" && jar xf "$j")
        done
        rm -rf "$2/META-INF"
        if [ "$1" = "$aar/main" ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$aar/main" "$target/classes"
unpack "$aar/test" "$target/test-aar-classes"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/app.ap_"
