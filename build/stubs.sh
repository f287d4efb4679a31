#!/usr/bin/env bash
# Builds what the stand-ins of stubs/ need besides Java code (called by exec-maven-plugin):
# libcore.so, the JNI stand-in of the app's native library, and the stand-in servers' own TLS
# certificate (for every host name in stubs/hosts) with a trust store that holds it.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native" "$out/stubs"
if [ ! "$out/native/libcore.so" -nt "$root/stubs/native/core.c" ]; then
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$out/native/libcore.so" "$root/stubs/native/core.c"
fi
ks=$out/stubs/stand-in.p12 ts=$out/stubs/truststore.p12
if [ ! "$ks" -nt "$root/stubs/hosts" ]; then
  rm -f "$ks" "$ts" "$out/stubs/stand-in.crt"
  san=$(grep -v '^#' "$root/stubs/hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
  keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "san=${san}ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -keystore "$ks" -storepass changeit -alias stand-in -file "$out/stubs/stand-in.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$ts" -storetype PKCS12 -storepass changeit \
    -alias stand-in -file "$out/stubs/stand-in.crt" >/dev/null 2>&1
fi
