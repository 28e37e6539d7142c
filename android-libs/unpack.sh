#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar:
#  - classes.jar and libs/*.jar into target/classes (so this module's jar carries them);
#  - res/ into target/aar-res/<aar>/res, rewritten so that Debian's aapt v1 accepts it;
#  - the manifest package of every AAR with resources into target/aar-packages.txt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res && mkdir -p classes aar-res
: > aar-packages.txt
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  work=aar-res/$name
  mkdir -p "$work"
  unzip -q -o "$aar" -d "$work" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
  done
  rm -rf "$work/classes.jar" "$work/libs"
  if [[ -d $work/res ]] && [[ -n $(ls -A "$work/res") ]]; then
    find "$work/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$work/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> aar-packages.txt
  else
    rm -rf "$work"
  fi
done
