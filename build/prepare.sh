#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR or apklib on a class path, so this unpacks the
# ones it copied to target/libs, puts their classes where javac and surefire see them
# (target/classes), links the app's resources with theirs through Debian's aapt (R for the app and
# each library, and the resource apk), and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for lib in "$out"/libs/*.aar "$out"/libs/*.apklib; do
    dir=$out/aar/$(basename "$lib")
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$lib")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -d "$dir/src" ]; then
        # The apklib's source was written against an older SDK, whose LinearLayout had no
        # protected hasDividerBeforeChildAt; its own private one may not narrow that now.
        sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
            "$dir/src/com/viewpagerindicator/IcsLinearLayout.java"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixlenex.adam.instaview
PROPS
