#!/bin/sh
# Unpacks the library AARs into the class folders and makes R and the resource apk with Debian's aapt.
set -e
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/aapt
RES="" PKGS="com.ixdadex.busapp"
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    out=$T/classes
    case "$aar" in $T/test-aars/*) out=$T/test-classes ;; esac
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/aapt/resources.ap_
