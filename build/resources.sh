#!/usr/bin/env bash
# Unpacks the aars and turns them into classes and resources: their classes go to target/classes, and
# Debian's aapt makes R (for the app, com.lib.base and each library) and the resource apk.
set -euo pipefail
framework=$1
asm=$2
out=target
pkgs=com.lib.base
res=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    case "$dir" in */refresh-*) java -cp "$asm" build/Jetify.java "$dir/classes.jar" "$dir/jetified.jar" && mv "$dir/jetified.jar" "$dir/classes.jar";; esac
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) doesn't read aapt2's <id name="x"/> form.
    grep -rlZ '<id name=' "$dir/res" --include='*.xml' | xargs -0r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs="$pkgs:$pkg"; fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$pkgs" -F "$out/app.apk"
