#!/bin/bash
# Does what the Android build does before javac: fetches the Android libraries (tools/android-libs.xml), puts their
# classes in target/prep/android-libs.jar, makes the raw data and key stores, and links the resources with aapt
# into target/prep/app.ap_ and the R classes in target/prep/gen. Then `mvn test` compiles and tests.
set -euo pipefail
cd "$(dirname "$0")/.."
P=target/prep
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $P

if [ ! -f $P/android-libs.jar ] || [ tools/android-libs.xml -nt $P/android-libs.jar ]; then
    rm -rf $P/libs $P/aars $P/classes
    mvn -q -f tools/android-libs.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=$PWD/$P/libs
    mkdir -p $P/aars $P/classes
    for f in $P/libs/*; do
        name=$(basename "$f"); name=${name%.*}
        case "$f" in
            *.aar)
                mkdir -p $P/aars/$name && unzip -q -o "$f" -d $P/aars/$name
                for j in $P/aars/$name/classes.jar $P/aars/$name/libs/*.jar; do
                    if [ -f "$j" ]; then unzip -q -o "$j" -d $P/classes; fi
                done ;;
            *.jar) unzip -q -o "$f" -d $P/classes ;;
        esac
    done
    rm -rf $P/classes/META-INF
    (cd $P/classes && jar cf ../android-libs.jar .)
    rm -rf $P/classes
fi

# library packages that have resources, but not those whose R is in src/main/java
EXTRA=""
for d in $P/aars/*/; do
    [ -d "$d/res" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -f "src/main/java/${pkg//.//}/R.java" ] && continue
    EXTRA="$EXTRA:$pkg"
done
EXTRA="$EXTRA:dl.bible_quiz:d.fad7:d.cheap:dl.ad_settings:dl.app_messages:dla.admob"

rm -rf $P/res && mkdir -p $P/res/raw
python3 tools/make-raw.py $P/res
bash stubs/server/make-keys.sh $P

RES="-S src/main/res -S $P/res"
for d in $P/aars/*/res; do RES="$RES -S $d"; done
rm -rf $P/gen && mkdir -p $P/gen
aapt package -f -m --auto-add-overlay -J $P/gen -M src/main/AndroidManifest.xml $RES -A src/main/assets \
    --custom-package app --extra-packages "${EXTRA#:}" -I $FRAMEWORK -F $P/app.ap_ > $P/aapt.log 2>&1 \
    || { cat $P/aapt.log; exit 1; }

mkdir -p $P/test-config/com/android/tools
cat > $P/test-config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$P/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=app
EOF
