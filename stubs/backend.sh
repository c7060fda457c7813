#!/usr/bin/env bash
# Stand-in moderation backend for running NormeVik on this machine: makes the localhost
# certificate (stubs/tls.sh) and starts the backend jar on 127.0.0.1. Lines typed here are sent
# as they are to the connected plug-in.
# Usage: stubs/backend.sh <https-port> <ws-port> <credential> [--chunk-bytes N]
# Build first: mvn -q -f stubs/pom.xml install -DskipTests
set -euo pipefail
if [[ $# -lt 3 ]]; then
    echo "uso: stubs/backend.sh <https-port> <ws-port> <credential> [--chunk-bytes N]" >&2
    exit 2
fi
https_port=$1 ws_port=$2 credential=$3
shift 3
cd "$(dirname "$0")/.."
jar=stubs/backend/target/standin-backend-1.0.0-all.jar
if [[ ! -f $jar ]]; then
    echo "falta $jar; compila con: mvn -q -f stubs/pom.xml install -DskipTests" >&2
    exit 1
fi
bash stubs/tls.sh stubs/run/tls
exec java -jar "$jar" --https-port "$https_port" --ws-port "$ws_port" --credential "$credential" \
    --keystore stubs/run/tls/localhost.p12 --dir stubs/run/backend "$@"
