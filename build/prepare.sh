#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs, links the resources with aapt2
# (keeping the ids of the committed R.java files) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/res-compiled $T/generated-sources/r
libs=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/res-compiled/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res-compiled/$name.zip
    libs+=(-R $T/res-compiled/$name.zip)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
awk '/static final class/{t=$5} /static final int /{gsub(/;/,""); n=$5; if(t=="style") gsub(/_/,".",n); printf "com.minelix.authservice:%s/%s = 0x%08x\n", t, n, $7}' \
  $(grep -rl "static final class" src/main/java --include=R.java) | grep -v ":styleable/" | sort -u > $T/stable-ids.txt
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link --warn-manifest-validation -I $FW --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $T/res-compiled/app.zip --auto-add-overlay \
  --stable-ids $T/stable-ids.txt --java $T/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.minelix.authservice | paste -sd:)" -o $T/resources.ap_
# the committed R classes are compiled as they are
for r in $(grep -rl "static final class" src/main/java --include=R.java); do rm -f $T/generated-sources/r/${r#src/main/java/}; done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.minelix.authservice
PROPS
