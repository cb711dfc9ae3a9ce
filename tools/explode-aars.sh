#!/usr/bin/env bash
# Explodes every <dir>/NAME.aar into <dir>/NAME/ (AndroidManifest.xml, classes.jar, res/, libs/ ...).
set -euo pipefail
dir=$1
shopt -s nullglob
for f in "$dir"/*.aar; do
  out=${f%.aar}
  rm -rf "$out"; mkdir -p "$out"
  (cd "$out" && jar xf "$f")
done
