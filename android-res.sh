#!/usr/bin/env bash
# Lo que haría el plugin de Android: abre los AAR que copió Maven (target/aar/main, target/aar/test),
# pone sus clases en el class path y genera R y resources.ap_ con el aapt de Debian.
# Uso (lo llama pom.xml): bash android-res.sh <directorio target>
set -euo pipefail
t=$1
base=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res")
paquetes=()
for tipo in main test; do
    destino=$t/classes
    [ "$tipo" = test ] && destino=$t/test-classes
    mkdir -p "$destino"
    for aar in "$t/aar/$tipo"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/abiertos/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$destino"
        done
        [ "$tipo" = main ] && [ -d "$d/res" ] || continue
        # aapt v1 no acepta el <id name="x"/> de aapt2
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then
            paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=()
[ ${#paquetes[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${paquetes[*]}")")
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk "${extra[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# Robolectric lee de aquí el manifiesto y los recursos binarios
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$base/src/main/AndroidManifest.xml" "$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
