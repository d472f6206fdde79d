#!/usr/bin/env bash
# Starts the stand-ins for the app's servers (ASR WebSocket, token refresh, TTS); see README.
# Usage: stubs/run.sh [--port 8765]
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" stubs.StubServers "$@"
