#!/usr/bin/env bash
# Usage: aapt.sh <basedir> <targetdir> <framework-res.apk>
# Runs after maven-dependency-plugin:copy-dependencies has copied every AAR to <targetdir>/aars/<groupId>.<artifactId>-<version>.aar
#  - unzips each AAR to <targetdir>/aar/<name>/
#  - copies AAR classes.jar (+ libs/*.jar) contents into <targetdir>/classes (so javac + surefire see them)
#  - runs aapt once over app res + all AAR res -> R.java for app + every library package, and resources.ap_
set -euo pipefail
BASE=$1; OUT=$2; FW=$3; AAPT=${AAPT:-aapt}
AARS=$OUT/aar; GEN=$OUT/generated-sources/r; CLASSES=$OUT/classes
# unzip exits 11 when an -x pattern matches nothing; that is fine
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }
rm -rf "$GEN" "$AARS"; mkdir -p "$GEN" "$CLASSES" "$AARS"
for f in "$OUT"/aars/*.aar; do n=$(basename "$f" .aar); uz "$f" -d "$AARS/$n" -x 'jni/*' 'lint.jar' 2>/dev/null; done

# aapt2-only syntax found in AAR values that aapt 1 rejects -> rewrite to equivalent aapt 1 syntax:
#   <id name="x"/>                       -> <item type="id" name="x"/>        (lifecycle 2.3, savedstate 1.1)
#   <attr format="float" name="android:alpha"/> inside declare-styleable -> drop format on android: attrs
#                                            (aapt 1: 'Attribute "android:alpha" has already been defined'; constraintlayout 2.x)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
  s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]*)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]*)"\s+format="[^"]*"}{<attr name="$1"}g;'

# aapt 1 compiles layouts sequentially and rejects forward references ("@id/x" used before "@+id/x",
# e.g. material 1.4 timepicker layouts). Pre-declare every id listed in the AARs' R.txt files.
IDS=$OUT/aar-ids/res/values; mkdir -p "$IDS"
{ echo '<resources>'
  cat "$AARS"/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/aar_ids.xml"

res_args=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # AAR classes onto the classpath (classes.jar + bundled libs/*.jar)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then uz "$j" -x 'META-INF/*' -d "$CLASSES" 2>/dev/null; fi
  done
done
# merged manifest: app + library <application> entries (providers such as FacebookInitProvider,
# androidx.startup InitializationProvider, Firebase/OneSignal components, <meta-data>)
python3 "$BASE/tools/merge_manifests.py" "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "$AARS"/*/AndroidManifest.xml

# -S order = priority: app res first, then libraries (later -S dirs are overlays, first match wins)
# --extra-packages: the web-view library's code reads its strings and styles from com.syrorex.webview.R
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors --extra-packages com.syrorex.webview \
  -M "$OUT/AndroidManifest.xml" -A "$BASE/src/main/assets" \
  -S "$BASE/src/main/res" "${res_args[@]}" -S "$OUT/aar-ids/res" \
  -I "$FW" \
  -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
# R.java for every library package, containing only that library's symbols (see gen_lib_r.py).
# (Simpler but slow alternative: aapt ... --extra-packages pkg1:pkg2:... = full R copy per package.)
python3 "$BASE/tools/gen_lib_r.py" "$OUT/R.txt" "$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)" "$GEN" "$AARS"/*
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $((${#res_args[@]} / 2)) library res dirs"
