#!/usr/bin/env bash
# Android steps of the Maven build (called by exec-maven-plugin in generate-sources):
#  1. unpack every AAR dependency (lists written by dependency:build-classpath),
#  2. extract their classes.jar (+ libs/*.jar) into target/classes (compile-scope AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor),
#  3. compile app + AAR resources with Debian's aapt into an .ap_ and R.java files
#     (app package + every AAR package whose classes use their own R),
#  4. write Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <build dir> <app package>
set -euo pipefail
BASE=$1; TARGET=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v "$AAPT" >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs $AAPT, unzip and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
mkdir -p "$AARS" "$TARGET/classes" "$TARGET/test-classes" "$OUT"

aar_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
# .../repository/<group path>/<artifactId>/<version>/<file>.aar -> <last group segment>.<artifactId>-<version>
aar_name() { echo "$1" | awk -F/ '{print $(NF-3) "." $(NF-2) "-" $(NF-1)}'; }
MAIN_AARS=$(aar_list "$TARGET/aar-main.txt")
TEST_AARS=$(aar_list "$TARGET/aar-test.txt" | grep -vxF -f <(echo "$MAIN_AARS") || true)

# unpack one AAR (once per version) and extract its classes into $2
unpack() {
  local aar=$1 classes_dir=$2 name dir
  name=$(aar_name "$aar"); dir=$AARS/$name
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    touch "$dir/.unpacked"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes_dir"
  done
  return 0
}
for a in $MAIN_AARS; do unpack "$a" "$TARGET/classes"; done
for a in $TEST_AARS; do unpack "$a" "$TARGET/test-classes"; done

# library packages that need an R class: those whose classes.jar refers to <package>/R$...
PKGS=()
for a in $MAIN_AARS; do
  dir=$AARS/$(aar_name "$a")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && { unzip -p "$dir/classes.jar" 2>/dev/null || true; } | grep -aqF "${pkg//.//}/R\$"; then PKGS+=("$pkg"); fi
done
# plus the packages of stand-in libraries whose R the code reads (ANDROID_EXTRA_R, colon-separated)
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${ANDROID_EXTRA_R//:/ } | sort -u | paste -sd: -)
A_ARGS=(); [ -d "$ASSETS" ] && A_ARGS=(-A "$ASSETS")
has_res() { [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; }
rm -rf "$GEN"; mkdir -p "$GEN"

if [ "${AAPT##*/}" = aapt2 ]; then
  # aapt2: compile each resource set once, link with overlays (-R: later ones win), app last
  mkdir -p "$OUT/flat"
  R_ARGS=()
  for a in $(echo "$MAIN_AARS" | tac); do
    name=$(aar_name "$a"); dir=$AARS/$name
    has_res "$dir" || continue
    [ -f "$OUT/flat/$name.zip" ] || "$AAPT" compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
    R_ARGS+=(-R "$OUT/flat/$name.zip")
  done
  "$AAPT" compile --dir "$RES" -o "$OUT/flat/app.zip"
  R_ARGS+=(-R "$OUT/flat/app.zip")
  "$AAPT" link -o "$OUT/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$MANIFEST" \
    --auto-add-overlay "${A_ARGS[@]}" --java "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} "${R_ARGS[@]}"
else
  # aapt 1: several -S dirs, the first match wins, so the app's res/ comes first
  S_ARGS=(-S "$RES")
  for a in $MAIN_AARS; do
    dir=$AARS/$(aar_name "$a")
    if has_res "$dir"; then S_ARGS+=(-S "$dir/res"); fi
  done
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" "${S_ARGS[@]}" "${A_ARGS[@]}" \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
    -F "$OUT/resources.ap_"
fi

CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
{
  echo "android_merged_manifest=$MANIFEST"
  [ -d "$ASSETS" ] && echo "android_merged_assets=$ASSETS"
  echo "android_resource_apk=$OUT/resources.ap_"
  echo "android_custom_package=$APP_PKG"
} > "$CFG/test_config.properties"
echo "android-res.sh: $(echo "$MAIN_AARS" | wc -w) AARs ($(echo "$TEST_AARS" | wc -w) test-only), R for $APP_PKG${EXTRA:+:$EXTRA}"
