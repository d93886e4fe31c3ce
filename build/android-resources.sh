#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): opens every AAR into target/aar/<group.artifact>,
# puts its classes on the class path (target/classes, or target/test-classes for test AARs), then lets
# Debian's aapt make R.java for the app and each library package, and the resources apk that
# Robolectric loads (named in target/test-classes/com/android/tools/test_config.properties).
# Arguments: the local Maven repository, framework-res.apk, the main AARs and the test AARs (one
# path a line each).
set -euo pipefail
repo=$1 framework=$2 main_aars=$3 test_aars=$4
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

open_aar() { # aar, where its classes go
    local aar=$1 classes=$2 name
    name=$(dirname "$(dirname "${aar#"$repo"/}")") # group/path/artifact
    name=${name//\//.}
    mkdir -p "$target/aar/$name"
    unzip -qo "$aar" -d "$target/aar/$name"
    for jar in "$target/aar/$name/classes.jar" "$target/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    echo "$target/aar/$name"
}

res_args=() packages=()
while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    dir=$(open_aar "$aar" "$target/classes")
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done <<< "$main_aars"
while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    open_aar "$aar" "$target/test-classes" > /dev/null
done <<< "$test_aars"

extra=$(IFS=:; echo "${packages[*]}")
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
        -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
        -J "$target/generated-sources/aapt" -F "$target/resources.ap_" 2> "$target/aapt.log"; then
    cat "$target/aapt.log" >&2
    exit 1
fi
echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
