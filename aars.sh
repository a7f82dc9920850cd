#!/bin/sh
# Unpacks the classes of every AAR in target/aars.txt into target/classes and links the
# project's resources with the AARs' into R classes and target/app.ap_ (read by Robolectric).
set -e
cd target
mkdir -p aar classes generated-sources/r
res= pkgs=
for aar in $(tr ':' ' ' < aars.txt)
do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar
    do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -s "$dir/R.txt" ] && pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F app.ap_
