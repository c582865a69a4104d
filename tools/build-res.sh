#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that the copy step left in target/,
# links the app's and the AARs' resources with Debian's aapt into R and target/resources.ap_,
# points Robolectric at that package and makes the web stand-in's certificate.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/r-src

if [ ! -f $T/aar/.done ]; then
    for f in $T/aars/* $T/test-aars/*; do
        name=$(basename "$f"); name=${name%.*}
        case "$f" in */test-aars/*) out=$T/test-classes;; *) out=$T/classes;; esac
        case "$f" in
            *.jar) (cd $out && jar xf "$OLDPWD/$f");;
            *.aar)
                mkdir -p $T/aar/$name
                (cd $T/aar/$name && jar xf "$OLDPWD/$f")
                for j in $T/aar/$name/classes.jar $T/aar/$name/libs/*.jar; do
                    [ -f "$j" ] && (cd $out && jar xf "$OLDPWD/$j")
                done
                ;;
        esac
    done
    rm -rf $T/classes/META-INF $T/test-classes/META-INF
    # aapt v1 rejects some newer resource syntax of these AARs
    find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    touch $T/aar/.done
fi

res_args=(); packages=()
for d in $T/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" -I $FRAMEWORK --extra-packages "$extra" -J $T/r-src -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.raldelio.app
EOF

if [ ! -f $T/stub-keystore.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.ip-service.example -ext SAN=dns:www.ip-service.example \
        -keystore $T/stub-keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
