#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (Maven puts no AAR on a class path) and makes every R class
# and the resource package with Debian's aapt. Called by pom.xml in generate-sources.
# Usage: prepare-android.sh <basedir> <target dir>
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
# packages of the project's own code that read an R
own=com.jalrorix.commonlib:jalrorix.booksdk:jalrorix.gensee:com.galveren.flippedjxb.sdk:com.galveren.ienglish.book:com.galveren.ienglish.speech:com.galveren.ienglish.video:com.galveren.ienglish.recorde:com.easemob.easeui:com.zaltero.uiextensions:com.example.evaluation:com.google.android.exoplayer.lib

unpack() { # $1 folder of AARs, $2 where their classes go
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$target/aar-x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # 11: the jar holds nothing outside META-INF
      if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=(-S "$base/src/main/res")
extra=$own
for dir in "$target"/aar-x/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && extra=$extra:$pkg
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$fw" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
