#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): explodes the AndroidX AARs that
# Maven copied to target/aar, puts their classes on the class paths, compiles all resources with
# Debian's aapt and writes the file through which Robolectric finds them.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aar/main/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # AAR classes go where javac and the tests already look: the output directory.
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests use (Robolectric brings androidx.test:monitor).
for aar in "$t"/aar/test/*.aar; do
    if [ -f "$t/aar/main/$(basename "$aar")" ]; then continue; fi
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm -f "$t/generated-sources/r/com/dorlalia/ventilationSystem/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorlalia.ventilationSystem
EOF
