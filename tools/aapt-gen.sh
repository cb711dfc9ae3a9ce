#!/usr/bin/env bash
# Generates R.java (app + every library package) and the resource APK with Debian's aapt.
# usage: aapt-gen.sh <basedir> <builddir>
set -euo pipefail
base=$1; build=$2
aar=$build/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

res_args=(-S "$base/src/main/res")
pkgs=()
# libraries in a fixed order: the ones the app names first, the rest alphabetical
for d in "$aar"/com.android.support.appcompat-v7 "$aar"/com.android.support.recyclerview-v7 $(ls -d "$aar"/*/ | sort); do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  case " ${seen:-} " in *" $d "*) continue;; esac; seen="${seen:-} $d"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case " ${pkgs[*]:-} " in *" $pkg "*) ;; *) [ -n "$pkg" ] && pkgs+=("$pkg");; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

mkdir -p "$build/generated-sources/r" "$build/res"
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$build/generated-sources/r" \
  -F "$build/res/resources.ap_"
