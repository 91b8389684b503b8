#!/usr/bin/env bash
# Chamado pelo Maven (generate-sources): abre os AARs que o Maven baixou, põe as classes deles em
# target/classes e, com o aapt do Debian, gera os R das bibliotecas e o apk de recursos do app.
set -euo pipefail
cd "$(dirname "$0")"

alvo=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$alvo/aars-abertos" "$alvo/generated-sources/r"
mkdir -p "$alvo/aars-abertos" "$alvo/classes" "$alvo/generated-sources/r" "$alvo/apks-de-teste"

recursos=(-S src/main/res -S "$capacitor/res")
for aar in "$alvo"/aars/*.aar; do
    pasta="$alvo/aars-abertos/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$pasta"
    if [ -f "$pasta/classes.jar" ]; then
        unzip -q -o "$pasta/classes.jar" -d "$alvo/classes"
    fi
    if [ -d "$pasta/res" ]; then
        # o aapt v1 não aceita a forma curta <id name=.../>
        find "$pasta/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        recursos+=(-S "$pasta/res")
    fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${recursos[@]}" \
    -A src/main/assets -A "$capacitor/assets" -F "$alvo/recursos.apk" -m -J "$alvo/generated-sources/r" \
    --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# o R do app é o de src/main/java
rm "$alvo/generated-sources/r/com/zensazo/jogo/R.java"

# APKs só de manifesto que o site de teste entrega como atualização
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android"' \
    'package="com.zensazo.jogo" android:versionCode="7" />' > "$alvo/apks-de-teste/AndroidManifest.xml"
apk() {
    aapt package -f -M "$alvo/apks-de-teste/AndroidManifest.xml" -I "$framework" -F "$alvo/apks-de-teste/$1" "${@:2}"
}
apk nova.apk --version-code 8 --replace-version
apk de-outro.apk --version-code 8 --replace-version --rename-manifest-package com.outro.jogo

# o certificado do site de teste (o servidor HTTPS local que faz o papel de jogo-um.example)
rm -f "$alvo/apks-de-teste/site.p12"
keytool -genkeypair -keystore "$alvo/apks-de-teste/site.p12" -storetype PKCS12 -storepass segredo \
    -alias site -keyalg RSA -keysize 2048 -validity 30 -dname CN=jogo-um.example \
    -ext SAN=dns:jogo-um.example 2>/dev/null
