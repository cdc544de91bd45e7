#!/bin/bash
# Run by exec-maven-plugin (generate-sources) in the project dir, after dependency:copy-dependencies
# copied the AARs to target/aar/main (compile scope) and target/aar/test (all scopes).
# 1) unzip each AAR; classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test-only)
# 2) one aapt run over app res + all AAR res -> R.java for the app and each library package + resources apk
# 3) com/android/tools/test_config.properties, which points Robolectric at the manifest and that apk
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/aar/x
unaar() { # $1 = .aar, $2 = where its classes go; prints the unpacked dir (unpacks once per target/)
  local d=$T/aar/x/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  fi
  echo "$d"
}
res=(-S src/main/res); pkgs=()     # first -S wins: the app's res override the libraries'
for a in $T/aar/main/*.aar; do
  d=$(unaar "$a" $T/classes)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # an R class for each library whose R.txt is not empty (classes.jar ships no R classes)
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $T/aar/test/*.aar; do   # test-only AARs, e.g. androidx.test:monitor that Robolectric needs
  [ -f "$T/aar/main/$(basename "$a")" ] || unaar "$a" $T/test-classes >/dev/null
done
opt=(); [ -d src/main/assets ] && opt+=(-A src/main/assets)
[ ${#pkgs[@]} -gt 0 ] && opt+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${opt[@]}" \
  -I $FW -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
P
