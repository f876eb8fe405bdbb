#!/bin/bash
# Run by Maven (generate-sources), after the AARs are copied to target/aar and target/aar-test.
# Unpacks each AAR and puts its classes on the class paths, links the app's resources with every
# AAR's res/ through Debian's aapt against Debian's framework-res.apk into target/resources.ap_
# (the apk that Robolectric loads), and writes R for com.jalnero and for each library package.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf generated-sources/r
mkdir -p generated-sources/r classes test-classes

for file in aar/*.aar aar-test/*.aar; do
    rm -rf "${file%.aar}" && mkdir "${file%.aar}" && (cd "${file%.aar}" && jar xf "../$(basename "$file")")
done

resources=()
packages=()
for aar in aar/*/; do
    if [ -f "$aar/classes.jar" ]; then (cd classes && jar xf "../$aar/classes.jar"); fi
    if [ -d "$aar/res" ]; then
        # aapt knows only the long form of an id declaration.
        find "$aar/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        resources+=(-S "$aar/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # The project keeps its own androidx.viewpager.R.
    if [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done
for aar in aar-test/*/; do
    if [ -f "$aar/classes.jar" ]; then (cd test-classes && jar xf "../$aar/classes.jar"); fi
done

aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
    -I "$framework" -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
