#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the support libraries' AARs on the class path,
# and makes R and target/resources.ap_ (for Robolectric) with Debian's aapt.
set -e
cd "$(dirname "$0")"
res=()
packages=()
for scope in main test; do
    classes=target/classes
    if [ $scope = test ]; then classes=target/test-classes; fi
    for aar in target/aar/$scope/*.aar; do
        dir=target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
        done
        if [ -n "$(ls -A "$dir"/res 2>/dev/null)" ]; then
            res+=(-S "$dir"/res)
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml)")
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
