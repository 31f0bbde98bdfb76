#!/usr/bin/env bash
# Android resource step for the Maven build (run by maven-antrun-plugin in generate-sources).
# Needs Debian's `aapt` and `android-framework-res` (see setup.sh).
#  - unpacks the AARs and puts every classes.jar and libs/*.jar into target/classes (the compile/test class path)
#  - runs aapt over src/main/res + every AAR's res/ -> R.java for the app and for each AAR package
#    (into target/src-included, the compile source root) and the resource package target/android/resources.ap_
#  - writes com/android/tools/test_config.properties so Robolectric finds the manifest and the .ap_
set -euo pipefail
BASE=$1; T=$2
AARS=$T/aars OUT=$T/android SRC=$T/src-included
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1
fi
rm -rf "$OUT" "$AARS"; mkdir -p "$SRC" "$AARS" "$OUT/assets" "$T/classes" "$T/test-classes/com/android/tools"
# maven-dependency-plugin copied the resolved AARs to target/aar-files (it cannot unpack type aar)
for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"; done
# aapt 1 rejects a format on a reference to a framework attr (constraintlayout 2.x: <attr format="float" name="android:alpha"/>)
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$AARS"/*/res/values*/*.xml
rm -rf "$T/aar-files"   # so a changed dependency version leaves no stale AAR behind
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

res=(-S "$BASE/src/main/res")   # first -S wins on conflicts: the app overrides its libraries
pkgs=()
for d in "$AARS"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
    # kotlinc finds a library's top-level functions (bundleOf, viewModels) through its META-INF/*.kotlin_module
    [ -f "$j" ] && unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
  done
  [ -d "${d}res" ] && res+=(-S "${d}res")
  [ -d "${d}assets" ] && cp -r "${d}assets/." "$OUT/assets/"
  # an AAR whose R.txt is non-empty has classes that use <its package>.R
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${res[@]}" -A "$OUT/assets" \
  --extra-packages "$extra" -J "$SRC" -F "$OUT/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
