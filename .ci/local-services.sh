#!/usr/bin/env bash
# Installs and starts the local stand-ins for the cloud services the extractors talk to:
#   Azurite (Azure Blob and Queue storage, from the npm registry) on 127.0.0.2:443 and 127.0.0.3:443,
#   with a self-signed certificate for the account's fixed *.core.windows.net names;
#   s3rver (S3, from the npm registry; keys S3RVER/S3RVER) on 127.0.0.1:4568;
#   ElasticMQ (SQS, from Maven Central) on 127.0.0.1:9324.
# Writes into target/local-services/: hosts (for -Djdk.net.hosts.file), truststore.p12 (for
# -Djavax.net.ssl.trustStore, password "changeit"), and the services' logs.
# Usage: bash .ci/local-services.sh [account]   (default account: devstoreaccount1, Azurite's own)
set -euo pipefail
cd "$(dirname "$0")/.."
ACCOUNT="${1:-devstoreaccount1}"
DIR="$PWD/target/local-services"
mkdir -p "$DIR"

if [ ! -x "$DIR/node_modules/.bin/azurite-blob" ]; then
  (cd "$DIR" && npm install --silent --no-audit --no-fund azurite@3.35.0 s3rver@3.7.1 >/dev/null)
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
  nohup "$DIR/node_modules/.bin/azurite-blob" --blobHost 127.0.0.2 --blobPort 443 --cert "$DIR/cert.pem" --key "$DIR/key.pem" --oauth basic \
    --location "$DIR/azurite" --disableTelemetry --loose --skipApiVersionCheck > "$DIR/azurite-blob.log" 2>&1 &
  nohup "$DIR/node_modules/.bin/azurite-queue" --queueHost 127.0.0.3 --queuePort 443 --cert "$DIR/cert.pem" --key "$DIR/key.pem" --oauth basic \
    --location "$DIR/azurite" --disableTelemetry --loose --skipApiVersionCheck > "$DIR/azurite-queue.log" 2>&1 &
  for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.3/443) 2>/dev/null && break
    sleep 0.5
  done
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null; then
  mkdir -p "$DIR/s3rver"
  # the legacy provider gives Node 20's OpenSSL 3 the cipher of s3rver's ListObjectsV2 continuation tokens
  NODE_OPTIONS=--openssl-legacy-provider nohup "$DIR/node_modules/.bin/s3rver" --address 127.0.0.1 --port 4568 --directory "$DIR/s3rver" \
    --allow-mismatched-signatures --silent > "$DIR/s3rver.log" 2>&1 &
fi

EMQ="$DIR/elasticmq"
if [ ! -f "$EMQ/classpath.txt" ]; then
  mkdir -p "$EMQ"
  cat > "$EMQ/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>elasticmq-runner</artifactId><version>1</version>
  <dependencies><dependency><groupId>org.elasticmq</groupId><artifactId>elasticmq-server_2.13</artifactId><version>1.7.1</version></dependency></dependencies>
</project>
POM
  printf '%s\n' 'include classpath("application.conf")' \
    'node-address { protocol = http, host = "127.0.0.1", port = 9324, context-path = "" }' \
    'rest-sqs { enabled = true, bind-port = 9324, bind-hostname = "127.0.0.1" }' > "$EMQ/elasticmq.conf"
  mvn -B -q -f "$EMQ/pom.xml" dependency:build-classpath -Dmdep.outputFile="$EMQ/classpath.txt" >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/9324) 2>/dev/null; then
  nohup java -Dconfig.file="$EMQ/elasticmq.conf" -cp "$(cat "$EMQ/classpath.txt")" org.elasticmq.server.Main > "$DIR/elasticmq.log" 2>&1 &
fi
for _ in $(seq 1 60); do
  (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/9324) 2>/dev/null && break
  sleep 0.5
done

echo "S3 (s3rver): http://127.0.0.1:4568  SQS (ElasticMQ): http://127.0.0.1:9324"
echo "Azurite: https://$BLOB_HOST and https://$QUEUE_HOST (hosts file and trust store in $DIR)"
