#!/usr/bin/env bash
# Stand-in for Alibaba Cloud's servers: starts stubs/aliyun/server.py on 127.0.0.1, points the
# program at it, runs the command it is given (for example: stubs/aliyun/run.sh mvn -B test) and
# stops the stand-in. The access keys the program uses are the ones the stand-in accepts.
set -euo pipefail
dir=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
trap 'kill "${pid:-}" 2>/dev/null; rm -rf "$work"' EXIT

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost -keyout "$work/key.pem" \
    -out "$work/cert.pem" -addext "subjectAltName=DNS:*.aliyuncs.com,DNS:localhost,IP:127.0.0.1" 2>/dev/null
# The JDK's own CAs stay trusted, so Maven's downloads still work under JAVA_TOOL_OPTIONS.
cp "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$work/trust.p12"
chmod u+w "$work/trust.p12"
keytool -importcert -noprompt -storepass changeit -alias stand-in -file "$work/cert.pem" \
    -keystore "$work/trust.p12" >/dev/null

export ALIBABA_CLOUD_ACCESS_KEY_ID=${ALIBABA_CLOUD_ACCESS_KEY_ID:-stand-in-$RANDOM$RANDOM}
export ALIBABA_CLOUD_ACCESS_KEY_SECRET=${ALIBABA_CLOUD_ACCESS_KEY_SECRET:-$(openssl rand -hex 16)}
python3 "$dir/server.py" "$work" > "$work/port" &
pid=$!
until [ -s "$work/port" ]; do kill -0 "$pid"; sleep 0.1; done
port=$(cat "$work/port")

export HTTP_PROXY=http://127.0.0.1:$port HTTPS_PROXY=http://127.0.0.1:$port
export SERVICE_ALIYUN_VOICE_MSG_ENDPOINT=localhost:$port
export JAVA_TOOL_OPTIONS="-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
"$@"
