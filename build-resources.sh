#!/bin/bash
# Does for `mvn test` what the Android build would: unpacks the libraries' AARs (copied to
# target/aars by pom.xml) and puts their classes in target/classes, compiles and links the app's
# and the libraries' resources with aapt2 into target/resources.ap_, which Robolectric reads, and
# writes the libraries' R classes to target/r. The two checked-in R classes are compiled instead
# of generated ones, so every id that they name is kept through --stable-ids.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/flat $t/r
mkdir -p $t/aar $t/classes $t/flat $t/r $t/assets $t/classes/com/android/tools
packages=
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$t/flat/$(basename "$d").zip"; fi
    packages=$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt2 compile --dir src/main/res -o $t/app.zip

# A line per resource, e.g. "com.dorlatra.ghostbox:drawable/hand = 0x7f0800c2"; in style names
# "_" stands for ".".
awk '/static final class/ { type = $5 }
     $3 == "int" && type != "styleable" {
         name = $4; if (type == "style") gsub("_", ".", name)
         printf "com.dorlatra.ghostbox:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/dorlatra/ghostbox/R.java src/main/java/androidx/recyclerview/R.java > $t/stable-ids.txt

aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java $t/r --extra-packages "${packages#:}" \
    --auto-add-overlay $(for f in $t/flat/*.zip; do echo -R "$f"; done) -R $t/app.zip \
    --stable-ids $t/stable-ids.txt -0 wav -o $t/resources.ap_
rm -rf $t/r/com/dorlatra $t/r/androidx/recyclerview

cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dorlatra.ghostbox
EOF
