#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the androidx AARs' classes on the class path, builds the resource table
# with Debian's aapt (checking it against the hand-written R.java), and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen" "$T/assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/gen"
for abi in arm64-v8a armeabi-v7a; do install -D -m 755 stubs/iperf3 "$T/assets/bin/$abi/iperf3"; done
res=() pkgs=()
for a in "$T"/aar-test/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  # AARs only the tests bring (androidx.test monitor) go to the test class path.
  out=$T/classes; [ -f "$T/aar/$n.aar" ] || out=$T/test-classes
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2 | head -1)")
  [ -d "$d/res" ] || continue
  # Debian's aapt is v1: it reads neither aapt2's <id/> form nor android:lStar (API 31).
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A "$T/assets" -J "$T/gen" -F "$T/resources.ap_"
own=$T/gen/com/sysatro/agent/R.java
sed -nE 's/.*int ([A-Za-z_]+) *= *([0-9]+);/\1 \2/p' src/main/java/com/sysatro/agent/R.java | while read -r n v; do
  grep -q "int $n=$(printf '0x%x' "$v");" "$own" || { echo "R.java: $n is not $v in aapt's table" >&2; exit 1; }
done
rm "$own"
sed -i -E 's/(int ColorStateListItem_lStar=([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' "$T/gen/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_merged_assets=$T/assets" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=com.sysatro.agent" \
  > "$T/test-classes/com/android/tools/test_config.properties"
