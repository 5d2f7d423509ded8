#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put
# every AAR into target/aars (main) and target/test-aars (test only). Needs aapt, unzip and
# android-framework-res (Debian). Explodes the AARs, puts their classes on the class path, runs aapt
# (R.java and the resource apk) and writes Robolectric's test_config.properties.
set -euo pipefail
BASEDIR=${1:?basedir}; TARGET=${2:?build dir}; APP_PACKAGE=${3:?app package}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars; TEST_AARS=$TARGET/test-aars; EXPL=$TARGET/aars-exploded
GEN=$TARGET/generated-sources/r
mkdir -p "$EXPL" "$GEN" "$TARGET/native" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

explode() { # aar-file classes-dir
  local d=$EXPL/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$1" -d "$d"
    # aapt (v1) does not know the <id name=".."/> shorthand of aapt2-built AARs
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" '*.class' -d "$2" 2>/dev/null || true
  done
}
for f in "$AARS"/*.aar; do explode "$f" "$TARGET/classes"; done
if [ -d "$TEST_AARS" ]; then
  for f in "$TEST_AARS"/*.aar; do
    [ -f "$AARS/$(basename "$f")" ] || explode "$f" "$TARGET/test-classes"
  done
fi

RES_ARGS=(); PKGS=()
for f in "$AARS"/*.aar; do
  d=$EXPL/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS
