#!/usr/bin/env bash
# Builds each stubs/native/<name>.c into <target>/native/lib<name>.so for this machine, the
# stand-ins of native libraries the app loads with System.loadLibrary (tests find them through
# java.library.path, set in pom.xml's surefire argLine). Called by pom.xml in process-classes.
# Usage: native.sh <basedir> <target dir>
set -euo pipefail
base=$1; out=$2/native
mkdir -p "$out"
# the JDK's JNI headers, for the stand-ins that are JNI libraries
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$base"/stubs/native/*.c; do
  [ -e "$src" ] || continue
  lib=$out/lib$(basename "$src" .c).so
  if [ ! -e "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src"
  fi
done
