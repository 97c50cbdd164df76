#!/bin/bash
# Makes the stand-ins' self-signed certificate for every name in stubs/hosts:
# standins.p12 (key, for the stand-in server) and truststore.p12 (certificate, for the app's JVM).
set -e
D=$(cd "$(dirname "$0")" && pwd)
SAN=$(grep -v '^#' $D/../hosts | tr -s ' ' '\n' | grep -v '^127' | grep . | sort -u | sed 's/^/dns:/' | paste -sd,)
rm -f $D/standins.p12 $D/truststore.p12 $D/standins.crt
keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 36500 -dname CN=standins \
  -ext "san=$SAN" -storetype PKCS12 -keystore $D/standins.p12 -storepass standins -keypass standins
keytool -exportcert -alias standins -keystore $D/standins.p12 -storepass standins -file $D/standins.crt
keytool -importcert -noprompt -alias standins -file $D/standins.crt -storetype PKCS12 -keystore $D/truststore.p12 -storepass standins
rm $D/standins.crt
