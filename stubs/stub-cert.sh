#!/usr/bin/env bash
# Stub: makes the stub server's self-signed TLS certificate (PKCS12, also the tests' trust store).
# Usage: stub-cert.sh <java.home> <keystore>; does nothing when the keystore exists.
set -euo pipefail
java_home=$1
store=$2
[ -s "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
hosts=$(sed -e 's/#.*//' "$(dirname "$0")/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | sed '/^$/d')
san=$(printf 'dns:%s,' $hosts)ip:127.0.0.1
"$java_home/bin/keytool" -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=schoolbus.example, O=Local test stub" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$store" -storepass changeit -keypass changeit
"$java_home/bin/keytool" -exportcert -rfc -alias stub -keystore "$store" -storepass changeit -file "${store%.p12}.crt"
