#!/bin/sh
# Build step that Maven runs (antrun, generate-sources); arguments: out dir, class dir, framework-res.apk.
# Unpacks the AARs that Maven copied to OUT/aar and puts their classes in the class dir, links the app's
# and the libraries' resources with aapt into OUT/resources.ap_ (the libraries' R classes into OUT/gen;
# the app's R.java is committed) and makes the backend stand-in's key pair, OUT/backend.p12.
set -e
out=$1 classes=$2 framework=$3
rm -rf "$out/lib" "$out/gen"
mkdir -p "$out/lib" "$out/gen" "$classes"
res="" packages=""
for aar in "$out"/aar/*.aar; do
  lib="$out/lib/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$lib"
  for jar in "$lib/classes.jar" "$lib"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -d "$lib/res" ]; then
    # aapt v1 refuses <id name="x"/> in values files
    find "$lib/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} +
    res="$res -S $lib/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = androidx.appcompat ] || packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$framework" -J "$out/gen" -F "$out/resources.ap_" \
  --custom-package androidx.appcompat --extra-packages "${packages#:}"
rm -f "$out/backend.p12"
keytool -genkeypair -keystore "$out/backend.p12" -storetype PKCS12 -storepass changeit -alias backend \
  -keyalg RSA -validity 3650 -dname CN=games-backend.example \
  -ext SAN=dns:scratch-games.example,dns:games-backend.example 2>/dev/null
