#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# into target/aar (their classes into target/classes), then runs aapt once over the app's and the
# AARs' resources, giving the libraries' R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes generated-sources/r
res=()
pkgs=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> and framework-res predates android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is committed in src/main/java, with ids that res/values/public.xml pins.
rm -f generated-sources/r/com/misabex/musicwall/R.java
