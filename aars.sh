#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unzips each AAR that
# maven-dependency-plugin copied: its jars go into target/classes (test-only ones into
# target/test-classes), and aapt makes R for the app and each AAR's package from all their res.
set -eu
t=target
res=() pkgs=()
for aar in $t/aar-main/*.aar $t/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) out=$t/classes
  if [[ $aar == $t/aar-test/* ]]; then
    [ -e "$t/aar-main/$name.aar" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar/$name
  rm -rf "$d" && mkdir -p "$d" "$out" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/instantaarti.ap_
