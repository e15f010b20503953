#!/bin/bash
# Stand-in keys (not the real services' keys): makes, with openssl and keytool, the throw-away keys and certificates
# of the stand-in servers (stubs/server) and the key stores the app loads to trust them.
#   <outdir>/res/raw/ks__api3      PKCS12 the app's dl.ad_settings.SyncService loads (its pass KEYSTORE_PASSWORD_PLACEHOLDER)
#   <outdir>/res/raw/d_cheap__key  PKCS12 the app's d.cheap.Api loads (its pass CERT_PASSPHRASE)
#   <outdir>/res/raw/cert          PKCS12 of App.RAW_CERT_ID (its pass RAW_CERT_PASSPHRASE_PLACEHOLDER)
#   <outdir>/keys/*.p12            the servers' keys (pass stand-in); keys/trust.p12 is the trust store for
#                                  javax.net.ssl.trustStore (the test CA that signed web.p12: IP 127.0.0.1, DNS localhost)
# Usage: bash stubs/server/make-keys.sh <outdir>
set -euo pipefail
OUT=$1
K=$OUT/keys
PASS=stand-in
rm -rf "$K" "$OUT/res/raw/ks__api3" "$OUT/res/raw/d_cheap__key" "$OUT/res/raw/cert"
mkdir -p "$K" "$OUT/res/raw"

# $1 name, $2 serial, $3 subject: a self-signed key and certificate, kept as keys/<name>.p12
self_signed() {
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -set_serial "$2" -subj "$3" \
        -keyout "$K/$1.key" -out "$K/$1.pem" 2>/dev/null
    openssl pkcs12 -export -name "$1" -inkey "$K/$1.key" -in "$K/$1.pem" -passout pass:$PASS -out "$K/$1.p12"
}
# $1 certificate, $2 store, $3 pass: a PKCS12 store that trusts the certificate
trust_store() {
    keytool -J-Dkeystore.pkcs12.legacy -importcert -noprompt -alias server -file "$1" \
        -storetype PKCS12 -keystore "$2" -storepass "$3" >/dev/null 2>&1
}

# the test CA and the HTTPS server of media, country service and clock (the client checks the host name)
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -set_serial 1 -subj "/CN=Stand-in test CA" \
    -addext basicConstraints=critical,CA:true -addext keyUsage=critical,keyCertSign,cRLSign \
    -keyout "$K/ca.key" -out "$K/ca.pem" 2>/dev/null
openssl req -new -newkey rsa:2048 -nodes -sha256 -subj "/CN=localhost" -keyout "$K/web.key" -out "$K/web.csr" 2>/dev/null
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\n' > "$K/web.ext"
openssl x509 -req -sha256 -days 3650 -set_serial 2 -in "$K/web.csr" -CA "$K/ca.pem" -CAkey "$K/ca.key" \
    -extfile "$K/web.ext" -out "$K/web.pem" 2>/dev/null
openssl pkcs12 -export -name web -inkey "$K/web.key" -in "$K/web.pem" -certfile "$K/ca.pem" -passout pass:$PASS -out "$K/web.p12"
trust_store "$K/ca.pem" "$K/trust.p12" $PASS
# App.RAW_CERT_ID: the same trust, in the raw store with the pass App.RAW_CERT_PASSPHRASE
trust_store "$K/ca.pem" "$OUT/res/raw/cert" RAW_CERT_PASSPHRASE_PLACEHOLDER

# app messages: the client accepts only the serial 0x5f3acc45
self_signed messages 0x5f3acc45 "/CN=localhost"
# ad settings and d.cheap: the client trusts only the certificate in its raw store
self_signed ad_settings 3 "/CN=localhost"
trust_store "$K/ad_settings.pem" "$OUT/res/raw/ks__api3" KEYSTORE_PASSWORD_PLACEHOLDER
self_signed cheap 4 "/CN=localhost"
trust_store "$K/cheap.pem" "$OUT/res/raw/d_cheap__key" CERT_PASSPHRASE
