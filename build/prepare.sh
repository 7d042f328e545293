#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library's AARs, makes R and the resource APK
# with Debian's aapt, and builds the native stand-ins in stubs/native.
# Usage: prepare.sh <project dir> <build dir> <java home>
set -euo pipefail
base=$1 out=$2 jdk=$3
aars=$out/aar framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/native" "$out/test-classes/com/android/tools"

# Each AAR: its classes on the class path (unpacked into the classes folder), its res to aapt.
res_args=() packages=alranix.ufo:ufo.module.view:ufo.module.help:ufo.module.setting:ufo.module.thumbnail
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
rm -rf "$out/classes/META-INF"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" \
    --extra-packages "$packages" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_custom_package=com.alranix.ufo.gz
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
PROPS

# The native stand-ins: one library from each stubs/native/lib*.c.
for src in "$base"/stubs/native/lib*.c; do
    [ -e "$src" ] || continue
    name=$(basename "$src" .c)
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/$name.so" "$src" \
        $(pkg-config --cflags --libs libavcodec libavutil libswscale)
done
