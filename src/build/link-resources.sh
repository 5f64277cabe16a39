#!/bin/bash
# Run by Maven in generate-sources (pom.xml). Unzips the AndroidX AARs that copy-dependencies put
# in target/aars (app) and target/aars-test (test only), puts their classes on those class paths,
# links the app's resources with theirs through aapt into target/resources.ap_ and R classes for
# every package, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")/../.."
t=$PWD/target
for a in "$t"/aars*/*/*.aar; do (cd "${a%/*}" && jar xf "${a##*/}"); done
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for j in "$t"/aars/*/classes.jar; do (cd "$t/classes" && jar xf "$j"); done
for j in "$t"/aars-test/*/classes.jar; do (cd "$t/test-classes" && jar xf "$j"); done
# aapt 1 takes ids only in the long form
sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' "$t"/aars/*/res/values*/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aars/*/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    $(for r in "$t"/aars/*/res; do echo "-S $r"; done) \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$packages" 2>&1
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" com.example.myapplication \
    > "$t/test-classes/com/android/tools/test_config.properties"
