#!/usr/bin/env bash
# Runs a command while a stand-in for Instagram's web server (InstagramStandIn.java) serves a data folder
# as https://www.instagram.com on 127.0.0.1:443, for local runs and tests. It makes, under target/stand-in/,
# a key store, a trust store (truststore.p12, password changeit) and a hosts file for the JVM under test.
# Usage: bash stubs/instagram/with-stand-in.sh <data folder> <command...>
# (the data folder is taken relative to the repository root)
set -euo pipefail

if [ $# -lt 2 ]; then
    echo "usage: bash stubs/instagram/with-stand-in.sh <data folder> <command...>" >&2
    exit 2
fi
cd "$(dirname "$0")/../.."
data=$1
shift
if [ ! -d "$data" ]; then
    echo "no such data folder: $data" >&2
    exit 2
fi

dir=target/stand-in
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/server.crt" ] || [ ! -f "$dir/truststore.p12" ]; then
    rm -f "$dir/server.p12" "$dir/server.crt" "$dir/truststore.p12"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.instagram.com" -ext "SAN=dns:www.instagram.com" \
        -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storetype PKCS12 \
        -storepass changeit -file "$dir/server.crt"
    keytool -importcert -noprompt -alias standin -file "$dir/server.crt" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 www.instagram.com\n127.0.0.1 localhost\n' > "$dir/hosts"

nohup java stubs/instagram/InstagramStandIn.java "$data" "$dir/server.p12" changeit > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null || true; wait "$pid" 2>/dev/null || true' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

for _ in $(seq 1 120); do
    if grep -q '^listening$' "$dir/server.log"; then
        break
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "the Instagram stand-in stopped; its log:" >&2
        cat "$dir/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
if ! grep -q '^listening$' "$dir/server.log"; then
    echo "the Instagram stand-in did not start within 60 s; its log:" >&2
    cat "$dir/server.log" >&2
    exit 1
fi

set +e
"$@"
status=$?
exit $status
