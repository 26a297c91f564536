#!/usr/bin/env bash
# Installs and starts the local stand-ins for the cloud services the extractors talk to:
#   Azurite (Azure Blob and Queue storage, from the npm registry) on 127.0.0.2:443 and 127.0.0.3:443,
#   with a self-signed certificate for the account's fixed *.core.windows.net names.
# Writes into target/local-services/: hosts (for -Djdk.net.hosts.file), truststore.p12 (for
# -Djavax.net.ssl.trustStore, password "changeit"), and the services' logs.
# Usage: bash .ci/local-services.sh [account]   (default account: devstoreaccount1, Azurite's own)
set -euo pipefail
cd "$(dirname "$0")/.."
ACCOUNT="${1:-devstoreaccount1}"
DIR="$PWD/target/local-services"
mkdir -p "$DIR"

if [ ! -x "$DIR/node_modules/.bin/azurite-blob" ]; then
  (cd "$DIR" && npm install --silent --no-audit --no-fund azurite@3.35.0 >/dev/null)
fi

BLOB_HOST="$ACCOUNT.blob.core.windows.net"
QUEUE_HOST="$ACCOUNT.queue.core.windows.net"
if [ ! -f "$DIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$BLOB_HOST" \
    -addext "subjectAltName=DNS:$BLOB_HOST,DNS:$QUEUE_HOST" \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias azurite -file "$DIR/cert.pem" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
printf '127.0.0.1 localhost %s\n127.0.0.2 %s\n127.0.0.3 %s\n' "$(hostname)" "$BLOB_HOST" "$QUEUE_HOST" > "$DIR/hosts"

# 127.0.0.2 and 127.0.0.3 are loopback addresses; port 443 needs root, as CI runs
if ! (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null; then
  nohup "$DIR/node_modules/.bin/azurite-blob" --blobHost 127.0.0.2 --blobPort 443 --cert "$DIR/cert.pem" --key "$DIR/key.pem" \
    --location "$DIR/azurite" --disableTelemetry --loose --skipApiVersionCheck > "$DIR/azurite-blob.log" 2>&1 &
  nohup "$DIR/node_modules/.bin/azurite-queue" --queueHost 127.0.0.3 --queuePort 443 --cert "$DIR/cert.pem" --key "$DIR/key.pem" \
    --location "$DIR/azurite" --disableTelemetry --loose --skipApiVersionCheck > "$DIR/azurite-queue.log" 2>&1 &
  for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.3/443) 2>/dev/null && break
    sleep 0.5
  done
fi
echo "Azurite: https://$BLOB_HOST and https://$QUEUE_HOST (hosts file and trust store in $DIR)"
