#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (each into its own folder), puts their classes on the class
# path (the app's in target/classes, the tests' in target/test-classes), and builds the app's
# resources with Debian's aapt: R.java for the app and for each library package with resources
# (androidx.core's R is committed), and the resource package that Robolectric loads.
set -euo pipefail
aars=$1
target=$2
res=(-S src/main/res)
packages=()

# unpack AAR CLASSES: unzips the AAR into its own folder, left in dir, and its classes into CLASSES.
unpack() {
    dir=${1%.aar}
    rm -rf "$dir"
    unzip -q -o "$1" -d "$dir"
    mkdir -p "$2"
    unzip -q -o "$dir/classes.jar" -d "$2"
}

for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$target/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.core ]; then packages+=("$package"); fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
