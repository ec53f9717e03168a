#!/bin/bash
# Makes the stand-in CA (ca.jks), the stand-in server's keystore (server.jks, its certificate signed
# by that CA for every HTTPS host the app calls), the truststore for the tests (truststore.jks) and
# the app's pinned certificate (src/main/res/raw/cacert.pem). Run once; the files are committed.
set -e
cd "$(dirname "$0")"
P=changeit
HOSTS=dns:katalogbeta.slub-dresden.de,dns:account-api.example,dns:renewals.example,dns:signup.example,dns:maps.google.com,dns:catalog-updates.example
rm -f ca.jks server.jks truststore.jks
keytool -genkeypair -keystore ca.jks -storepass $P -alias ca -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=Stand-in CA" -ext bc:c
keytool -exportcert -rfc -keystore ca.jks -storepass $P -alias ca > ../../src/main/res/raw/cacert.pem
keytool -genkeypair -keystore server.jks -storepass $P -alias server -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=stand-in server"
keytool -certreq -keystore server.jks -storepass $P -alias server \
    | keytool -gencert -keystore ca.jks -storepass $P -alias ca -validity 36500 -ext SAN=$HOSTS -rfc > server.pem
keytool -importcert -noprompt -keystore server.jks -storepass $P -alias ca -file ../../src/main/res/raw/cacert.pem
keytool -importcert -keystore server.jks -storepass $P -alias server -file server.pem
keytool -importcert -noprompt -keystore truststore.jks -storepass $P -alias ca -file ../../src/main/res/raw/cacert.pem
rm server.pem
