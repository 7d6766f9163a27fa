#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path (target/classes), and makes R and the resource
# apk with Debian's aapt, plus the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        if [ -d "$dir/res/values" ]; then
            sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir"/res/values/*.xml
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # These two R classes stand in src/main/java already.
        case "$pkg" in
            androidx.recyclerview|androidx.lifecycle.viewmodel.savedstate) ;;
            *) packages+=("$pkg") ;;
        esac
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/resources.ap_"

base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.stream.player
EOF
