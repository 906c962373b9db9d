#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every
# AAR dependency to target/aar/<groupId>.<artifactId>-<version>.aar. It
#  1. puts each AAR's classes on the class path: unzips its classes.jar (and libs/*.jar) into
#     target/classes, which is on every class path Maven builds (the Kotlin compiler writes elsewhere, see pom.xml);
#  2. compiles the app's and all libraries' resources with aapt into target/resources.ap_ (which
#     Robolectric loads) and writes R.java for the app package and for every library package that
#     has resources into target/generated-sources/aapt.
set -euo pipefail
APP_PACKAGE=$1
MANIFEST_PACKAGE=$2   # the manifest's package gets an R with the same ids
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt.sh: installing Debian's aapt and android-framework-res" >&2
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# target/classes is rebuilt from scratch (the compilers refill it), so no class of an older library version or of a
# deleted source file lingers
rm -rf $T/classes $T/kotlin-classes $T/generated-sources/aapt
mkdir -p $T/classes $T/generated-sources/aapt

# Resources in AARs (and written for Android Studio) are meant for aapt2 and a newer android.jar;
# drop folders for API 30+ (framework-res.apk is API 29, so aapt can't resolve them; Robolectric
# falls back to the older variants) and rewrite what aapt (v1) rejects:
#   <id name="x"/>                          -> <item type="id" name="x"/>
#   <attr format="f" name="android:a"/>      -> <attr name="android:a"/>  (re-declared framework attr)
#   <dimen name="x">30%</dimen>            -> <item name="x" type="dimen" format="fraction">30%</item>
#   "@id/x" used before its "@+id/x" in a layout/xml/menu file -> "@+id/x"
fix_for_aapt1() {
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' \
    -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
}

# 1. libraries: classes into target/classes, res/ folders for aapt
res=(); pkgs=()
for aar in $(ls $T/aar/*.aar | sort); do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then fix_for_aapt1 "$d/res"; res+=(-S "$d/res"); fi
  # a library with resources (its R.txt lists them) gets its own R class in its package
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
rm -f $T/classes/module-info.class

# 2. the app's resources. aapt (v1) has no "navigation" resource type: each res/navigation/X.xml
#    becomes res/xml/X.xml plus an alias navigation/X -> @xml/X, so R.navigation.X and
#    @navigation/X keep working.
rm -rf $T/app-res; cp -r src/main/res $T/app-res
if [ -d $T/app-res/navigation ]; then
  mkdir -p $T/app-res/xml $T/app-res/values
  { echo '<resources>'
    for f in $T/app-res/navigation/*.xml; do
      n=$(basename "$f" .xml); mv "$f" $T/app-res/xml/"$n".xml
      echo "  <item type=\"navigation\" name=\"$n\">@xml/$n</item>"
    done
    echo '</resources>'; } > $T/app-res/values/navigation_aliases.xml
  rmdir $T/app-res/navigation
fi
fix_for_aapt1 $T/app-res
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "$MANIFEST_PACKAGE:${pkgs[*]}")
# -S: the app's res first (it wins), then every library's; --auto-add-overlay: take resources only a later -S defines.
# -F: the binary resource table + compiled XML that Robolectric reads; -J/--extra-packages: one R.java per package.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S $T/app-res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --custom-package "$APP_PACKAGE" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/resources.ap_
