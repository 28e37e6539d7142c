#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt v1 against the unpacked AAR resources.
#  - target/res: src/main/res plus values/public.xml, generated from src/main/java/com/dortedor/app/R.java,
#    so that every resource R.java names keeps the number R.java gives it (anim through retype.py);
#  - target/AndroidManifest.xml: the manifest with ${applicationId} filled in;
#  - target/resources.ap_: the compiled resources; target/generated-sources/aapt: the R classes of the
#    library packages (the committed com.dortedor.app.R stands);
#  - target/test-classes/com/android/tools/test_config.properties: points Robolectric at them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
top=${1:-$(dirname "$app")}
out=${AAPT_OUT:-$app/target}
libs=$top/android-libs/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/res" "$out/generated-sources/aapt"
mkdir -p "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
cp -r "$top/src/main/res" "$out/res"
sed 's/\${applicationId}/com.dortedor.app/g' "$top/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

lib_res=()
for d in "$libs"/aar-res/*/res; do lib_res+=(-S "$d"); done

# Every resource defined under res/ as "type R-name xml-name" (styles with dots as underscores).
  for d in "$out/res" "$libs"/aar-res/*/res; do
    for f in "$d"/*/*; do
      dir=${f%/*}; type=${dir##*/}; type=${type%%-*}
      [[ $type == values ]] && continue
      name=${f##*/}; echo "$type ${name%%.*} ${name%%.*}"
    done
    cat "$d"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|dimen|integer|bool|style|array|string-array|integer-array|plurals)[[:space:]][^>]*name="[^"]+"' |
      sed -E 's/^<([a-z-]+)[^>]*name="([^"]+)"/\1 \2/; s/^(string|integer)-array /array /' | awk '{n=$2; gsub(/\./,"_",n); print $1, n, $2}' || true
  done | sort -u > "$out/defined.txt"

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '
    FNR == NR { xml[$1 " " $2] = $3; next }
    /public static final class/ { type = $5 }
    /public static int/ {
      name = $4; id = $6; sub(/;.*/, "", id)
      hex = sprintf("0x%08x", id)
      if (type == "id") { printf "  <item type=\"id\" name=\"%s\"/>\n  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", name, name, hex }
      else if (type == "anim") { if ((type " " name) in xml) printf "  <public type=\"anim\" name=\"%s\" id=\"0x7f04%s\"/>\n", xml[type " " name], substr(hex, 7) }
      else if ((type " " name) in xml) { printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, xml[type " " name], hex }
    }' "$out/defined.txt" "$top/src/main/java/com/dortedor/app/R.java"
  echo '  <public type="attr" name="colorPrimary" id="0x7f010000"/>'
  echo '</resources>'
} > "$out/res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -S "$out/res" "${lib_res[@]}" -I "$framework" \
  -F "$out/resources.ap_" -J "$out/generated-sources/aapt" \
  --extra-packages "$(paste -sd: "$libs/aar-packages.txt")"
rm -f "$out/generated-sources/aapt/com/dortedor/app/R.java"
python3 "$app/retype.py" "$out/resources.ap_" "$out/generated-sources/aapt"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$out/AndroidManifest.xml
android_custom_package=com.dortedor.app
PROPS
