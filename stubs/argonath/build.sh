#!/bin/bash
# Builds the Argonath stand-in: bash stubs/argonath/build.sh OUTDIR  ->  OUTDIR/libArgonath.so
set -euo pipefail
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
JDK=${JAVA_HOME:-}
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
    JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -Wextra \
    -I"$JDK/include" -I"$JDK/include/linux" \
    "$HERE/argonath.c" -o "$OUT/libArgonath.so" -lcrypto
echo "built $OUT/libArgonath.so"
