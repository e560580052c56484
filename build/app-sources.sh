#!/usr/bin/env bash
# Gathers the main sources the build compiles into one directory: src/main/java plus the stand-ins
# in stubs/ (stubs/robolectric is test scope and stays out).
# Usage: app-sources.sh <basedir> <output dir>
set -euo pipefail
BASE=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -a "$BASE/src/main/java/." "$OUT/"
if [ -d "$BASE/stubs" ]; then
  (cd "$BASE/stubs" && find . -type f \( -name '*.java' -o -name '*.kt' \) ! -path './robolectric/*' -exec cp --parents {} "$OUT/" \;)
fi
