#!/bin/sh
# Unpacks the AARs (classes onto the class path, test-only androidx.test ones onto the test class
# path; res for aapt), makes R for the app and the library packages and the resource apk with
# Debian's aapt, and tells Robolectric where the manifest and the resource apk are.
# Args: framework-res.apk, AAR folder, target, classes, test-classes.
set -e
fw=$1; aars=$2; target=$3; out=$4; testout=$5
res=""; pkgs=""
for a in "$aars"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  case "$a" in */androidx.*) o=$testout;; *) o=$out;; esac
  [ -f "$d/classes.jar" ] && mkdir -p "$o" && unzip -qo "$d/classes.jar" -d "$o" && rm -rf "$o/META-INF"
  case "$a" in */androidx.*) continue;; esac
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$target/generated-sources/r" "$testout/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$fw" -J "$target/generated-sources/r" --extra-packages "$pkgs" -F "$target/resources.ap_"
cat > "$testout/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvevia.fashow
P
