#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs (their classes.jar onto the class path) and the PullToRefresh apklib
# (its src, with pulltorefresh-setrefreshing.patch, is compiled with the app), makes R and the resources apk with Debian's aapt,
# and writes the test_config.properties through which Robolectric finds them.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
here=$(cd "$(dirname "$0")" && pwd)
libs=$target/android-libs

rm -rf "$libs/aar" "$libs/pulltorefresh"
mkdir -p "$libs/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$libs"/*.aar; do
    dir=$libs/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
done
unzip -q -o "$libs"/com.github.chrisbanes.pulltorefresh.library-*.apklib -d "$libs/pulltorefresh"
patch -s -d "$libs/pulltorefresh" -p0 < "$here/pulltorefresh-setrefreshing.patch"

res() { echo "-S $libs/aar/com.android.support.$1-28.0.0/res"; }
aapt package -f -m --auto-add-overlay \
    -M "$here/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$here/src/main/res" \
    $(res appcompat-v7) $(res support-compat) $(res support-media-compat) $(res coordinatorlayout) \
    -S "$libs/pulltorefresh/res" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.handmark.pulltorefresh.library \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvolix.mypharmacy
PROPS
