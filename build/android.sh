#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path, links the app's and the libraries' resources
# with Debian's aapt into R.java and a resource apk, writes one R class per library package, and
# tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
rm -rf "$t/aar-unpacked" "$gen" "$t/r"
mkdir -p "$t/aar-unpacked" "$gen" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  # compile and runtime AARs join the app's classes, test AARs the test classes
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=".."/> in values, format= on android: attributes in
    # declare-styleable, and forward @id/ references in layouts
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[^>/]*></id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -J "$gen" --output-text-symbols "$t/r" -F "$t/resources.ap_"

# One R per library package: the names from the AAR's R.txt, the values aapt gave them.
for dir in "$t"/aar-unpacked/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  echo "$pkg $dir/R.txt"
done | sort | awk '{ files[$1] = files[$1] " " $2 } END { for (p in files) print p files[p] }' |
while read -r pkg files; do
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; typeof[key] = $1; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); value[key] = $0; next }
    { key = $2 " " $3; if ((key in value) && !(key in seen)) { seen[key] = 1; names[$2] = names[$2] key "\n" } }
    END {
      print "package " pkg ";\npublic final class R {"
      for (type in names) {
        print "  public static final class " type " {"
        n = split(names[type], keys, "\n")
        for (i = 1; i <= n; i++) if (keys[i] != "") {
          split(keys[i], parts, " ")
          print "    public static " typeof[keys[i]] " " parts[2] " = " value[keys[i]] ";"
        }
        print "  }"
      }
      print "}"
    }' "$t/r/R.txt" $files > "$out"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.smspro
PROPS
