#!/usr/bin/env bash
# Run by Maven (pom.xml) after the AARs are copied to target/aar: puts their classes on the class
# path, links the app's resources with theirs through Debian's aapt into R and target/resources.ap_
# for Robolectric, and makes the self-signed certificate of the server stand-ins.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case $aar in
        *androidx.test*) unzip -qo "$dir/classes.jar" -d $t/test-classes -x 'META-INF/*'; continue ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=sc.org.mobilelink
END
if [ ! -f $t/stubs-trust.p12 ]; then
    keytool -genkeypair -keystore $t/stubs-key.p12 -storetype PKCS12 -storepass changeit -alias stubs \
        -keyalg RSA -dname CN=topup.example -ext SAN=dns:topup.example,dns:shop-backend.example -validity 3650
    keytool -exportcert -keystore $t/stubs-key.p12 -storepass changeit -alias stubs -file $t/stubs.cer
    keytool -importcert -noprompt -keystore $t/stubs-trust.p12 -storetype PKCS12 -storepass changeit \
        -alias stubs -file $t/stubs.cer
fi
