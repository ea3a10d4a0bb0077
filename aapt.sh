#!/usr/bin/env bash
# Unpacks the AARs in target/aar (classes into target/classes) and makes R and target/app.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r x
res=(); pkgs=()
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar)
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name>, a format on a redeclared android: attr, and forward @id/ outside values
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
