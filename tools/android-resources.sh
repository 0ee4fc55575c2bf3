#!/usr/bin/env bash
# Android build steps for a plain Maven build; run by exec-maven-plugin in generate-sources (see pom.xml).
# Input: target/aars/{main,test}/<groupId>.<artifactId>.aar, copied there by maven-dependency-plugin copy-dependencies.
#  0. installs Debian's aapt + android-framework-res if missing (needs root or sudo)
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) go into target/classes (main) / target/test-classes (test)
#  2. runs aapt (v1) over app res + every library res -> target/aapt/resources.ap_, plus R.java for the app package
#     and for every library package that has resources (--extra-packages), into target/generated-sources/aapt
#  3. writes target/test-classes/com/android/tools/test_config.properties, which Robolectric (binary resources mode)
#     reads to find the manifest and the resource APK
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.veltetix.app

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "[android-resources] installing aapt + android-framework-res (apt)"
  if [ "$(id -u)" = 0 ]; then SUDO=; else SUDO=sudo; fi
  $SUDO apt-get update -qq && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# 1. explode each target/aars/{main,test}/X.aar (copied there by maven-dependency-plugin) into target/aars/{main,test}/X/
for a in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
done

#    and put the AAR classes onto the classpaths
explode() { # $1 = aars dir, $2 = classes dir
  mkdir -p "$2"
  for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode $T/aars/main $T/classes
[ -d $T/aars/test ] && explode $T/aars/test $T/test-classes

# 2. resources
OUT=$T/aapt; GEN=$T/generated-sources/aapt
rm -rf $OUT $GEN; mkdir -p $OUT/libres $GEN
RES_ARGS=(-S src/main/res)
PKGS=()
for d in $T/aars/main/*/ $T/aars/test/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/libres/$name"
    RES_ARGS+=(-S "$OUT/libres/$name")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
# aapt2-era syntax that Debian's aapt v1 rejects -> rewrite in the copied library res
find $OUT/libres -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
# (android:lStar is API 31; Debian's framework-res is API 29. The local attr "android_lStar" yields the same R field
#  name, R.styleable.ColorStateListItem_android_lStar, that androidx.core's code reads.)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# Minimal manifest "merge": copy <activity> elements of the test AARs (ui-test-manifest's androidx.activity.ComponentActivity,
# needed by createComposeRule()) into the manifest that aapt and Robolectric use. Library <provider>/<receiver>
# entries (androidx.startup InitializationProvider etc.) are deliberately NOT merged.
: > $OUT/merged-activities.xml
for m in $T/aars/test/*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  awk '{ line=$0
         if (!f && line ~ /<activity([ \t>]|$)/) { f=1; head=1 }
         if (f) { print line
                  if (head) { if (line ~ /\/>/) { f=0; head=0; next } if (line ~ />/) head=0 }
                  if (!head && line ~ /<\/activity>/) f=0 } }' "$m" >> $OUT/merged-activities.xml
done
awk -v frag=$OUT/merged-activities.xml '/<\/application>/ { while ((getline l < frag) > 0) print l } { print }' \
  src/main/AndroidManifest.xml > $OUT/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $OUT/AndroidManifest.xml "${RES_ARGS[@]}" -I "$FW" \
  -J $GEN --extra-packages "$EXTRA" -F $OUT/resources.ap_

# 3. Robolectric build-system config
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$OUT/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "[android-resources] R classes for: $APP_PKG:$EXTRA"
