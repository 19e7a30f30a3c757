#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (target/aars-test for test scope), puts
# their classes on the class path, and runs aapt over the app's and the AARs' resources: R.java
# for every package, and target/resources.ap_ with the assets, which Robolectric loads through
# com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=() packages=()
for aar in $T/aars/*.aar $T/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    case "$aar" in $T/aars-test/*) [ -e "$T/aars/$name.aar" ] && continue; out=$T/test-classes ;; esac
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name=.../> nor the android:lStar attribute it has no id for.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I $FRAMEWORK -A src/main/assets --extra-packages "$extra" \
    -F $T/resources.ap_
# androidx.core reads the styleable index of android:lStar: it takes that of its own lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
    's/^\(\s*public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1\n    public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
