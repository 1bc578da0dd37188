#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources).
# Unpacks each AAR that maven-dependency-plugin copied to BUILD/aar: its classes go into
# BUILD/classes, its res/ is copied aside and adjusted so Debian's aapt (v1) links it. aapt then
# links the app's res/ and assets with every library's res into BUILD/resources.ap_ and writes R
# for the app and each library package; the app keeps its committed R.java (ids pinned in
# res/values/public.xml). Last, Robolectric is told where the manifest and the resource APK are.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
build=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
aar=$build/aar
work=$build/aar-unpacked
gen=$build/generated-sources/r
mkdir -p "$build/classes" "$gen"
rm -rf "$work" && mkdir -p "$work"

res_args=()
packages=()
for f in "$aar"/*.aar; do
    name=$(basename "$f" .aar)
    dir=$work/$name
    unzip -q -o "$f" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows the framework up to API 29: drop folders for API 30 and up.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
        for v in "$dir"/res/values*/*.xml; do
            [ -f "$v" ] || continue
            sed -i -E \
                -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
                "$v"
        done
        for l in "$dir"/res/layout*/*.xml; do
            [ -f "$l" ] && sed -i 's#"@id/#"@+id/#g' "$l"
        done
        res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
done

rm -f "$build/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -m \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
    --extra-packages "$extra" -J "$gen" -F "$build/resources.ap_"
# The app's own R.java (src/main/java) is compiled in place of aapt's copy.
rm -f "$gen/com/solmetix/app/R.java"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.solmetix.app
EOF
