#!/bin/sh
# make-cert.sh OUTDIR
# Writes OUTDIR/server.pem and OUTDIR/server.key (self-signed, SAN for every host the app calls,
# valid ten years) and OUTDIR/truststore.p12 (PKCS12, password "changeit") holding that
# certificate, for a JVM started with
#   -Djavax.net.ssl.trustStore=OUTDIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# Idempotent: existing files are kept; a truststore is rebuilt only when the certificate is new.
set -eu
[ $# -eq 1 ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
out=$1
mkdir -p "$out"
pem="$out/server.pem"; key="$out/server.key"; store="$out/truststore.p12"
names="registry.example api.tagservice.example api.example proof-service.example tags.example atag.example"
san=""
# Runs a command silently, showing its output only when it fails.
quiet() { log=$("$@" 2>&1) || { echo "$log" >&2; echo "failed: $1" >&2; exit 1; }; }
for n in $names; do san="${san:+$san,}DNS:$n"; done

if [ -s "$pem" ] && [ -s "$key" ]; then
    echo "certificate exists: $pem"
else
    rm -f "$pem" "$key" "$store"
    quiet openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
        -keyout "$key" -out "$pem" -subj "/CN=registry.example/O=web service stand-in" \
        -addext "subjectAltName=$san" -addext "extendedKeyUsage=serverAuth"
    chmod 600 "$key"
    echo "wrote $pem and $key"
fi

if [ -s "$store" ]; then
    echo "truststore exists: $store"
else
    quiet keytool -importcert -noprompt -alias webservice-stub -file "$pem" \
        -keystore "$store" -storetype PKCS12 -storepass changeit
    echo "wrote $store"
fi
