#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml and src/main/res, with the resources of the unpacked AARs (target/aars), into
# the R classes (target/generated-sources/r) and the resources apk that Robolectric loads (target/aapt/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
OUT=$T/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/libres" "$T/generated-sources/r" "$T/aars"
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || python3 -m zipfile -e "$f" "$d"
done
args=()
pkgs=()
for aar in "$T"/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$aar/res" ] || continue
  [ -n "$(ls -A "$aar/res")" ] || continue
  dst="$OUT/libres/$name"
  if [ ! -d "$dst" ] || [ "$aar/res" -nt "$dst" ]; then
    rm -rf "$dst"; cp -r "$aar/res" "$dst"
    # aapt 1 reads ids declared as <item type="id">, not <id>; drop attributes that a styleable declares twice.
    find "$dst" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    python3 build/dedupe_attrs.py "$dst"
    # values for API 31 and later name framework attributes that the API 29 framework-res.apk lacks
    rm -rf "$dst"/values-v3[1-9]* "$dst"/values-v[4-9][0-9]*
  fi
  args+=(-S "$dst")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.selnenia.vivabahrain$' | sort -u | paste -sd: -)
# the chat code reads its resources through its own R (com.daldario.cloud.ui.R)
extra="$extra:com.daldario.cloud.ui"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$OUT/resources.ap_"
