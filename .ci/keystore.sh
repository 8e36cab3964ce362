#!/usr/bin/env bash
# Makes the TLS key of the backend stand-in for the https hosts in stubs/hosts; the tests trust it.
set -euo pipefail
cd "$(dirname "$0")/.."
ks=target/stub-keystore.jks
[ -f "$ks" ] && exit 0
mkdir -p target
san=$(awk '$1=="127.0.0.1"{printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext "SAN=$san" -keystore "$ks" -storetype JKS -storepass changeit -keypass changeit >/dev/null 2>&1
