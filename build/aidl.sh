#!/usr/bin/env bash
# Compiles the AIDL interfaces (src/main/aidl) to Java with Debian's `aidl`.
# Usage: aidl.sh <aidl source dir> <output dir>
set -euo pipefail
SRC=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
aidl --lang=java -I"$SRC" -o"$OUT" $(find "$SRC" -name '*.aidl' | sort)
