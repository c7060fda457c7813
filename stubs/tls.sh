#!/usr/bin/env bash
# Stand-in TLS: a self-signed certificate for localhost, made with keytool, for the stand-in
# backend (localhost.p12) and a trust store holding it for the JVMs that call it (truststore.p12).
# Usage: stubs/tls.sh DIR   (does nothing when DIR already holds both files)
set -euo pipefail
dir=${1:?usage: tls.sh DIR}
pass=normevik
mkdir -p "$dir"
[[ -f $dir/localhost.p12 && -f $dir/truststore.p12 ]] && exit 0
rm -f "$dir/localhost.p12" "$dir/truststore.p12" "$dir/localhost.crt"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore "$dir/localhost.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
keytool -exportcert -alias localhost -keystore "$dir/localhost.p12" -storepass "$pass" \
    -rfc -file "$dir/localhost.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
