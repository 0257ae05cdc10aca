# Unpacks the AARs in $1 into target/classes and links all resources with aapt; run by pom.xml.
set -e
t=$PWD/target g=$t/generated-sources/r s=node_modules/react-native-splash-screen/android/src/main
mkdir -p $t/classes/com/android/tools $g $t/aar/splash
cp -r $s/java/. $g
# Its refs.xml would alias launch_screen over the app's layout.
cp -r $s/res $t/aar/splash && rm $t/aar/splash/res/values/refs.xml
S="-S $t/aar/splash/res" P=org.devio.rn.splashscreen
for a in $(echo "$1" | tr : ' '); do
    d=$t/aar/$(basename $a .aar)
    mkdir -p $d && (cd $d && jar xf $a) && (cd $t/classes && jar xf $d/classes.jar)
    [ -d $d/res ] && S="$S -S $d/res"
    P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P -J $g -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dranorel.uar4\n' \
    $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/classes/com/android/tools/test_config.properties
