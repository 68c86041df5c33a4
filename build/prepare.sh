#!/usr/bin/env bash
# Puts the Android libraries' (AARs') classes on the class path and compiles the resources with
# Debian's aapt into R and the resource package that Robolectric loads.
set -euo pipefail
t=${1:-target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for file in $t/aars/*.aar; do
    name=$(basename "$file" .aar) aar=$t/aars/$(basename "$file" .aar)
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        if [[ $name = androidx.test* ]]; then dest=$t/test-classes; else dest=$t/classes; fi
        unzip -qo "$aar/classes.jar" -d $dest
    fi
    if [[ $name != androidx.test* ]] && [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_custom_package=com.lorveza.animated.alwaysondisplay
EOP
