#!/usr/bin/env bash
# Starts the app (LiveSessionService) under Robolectric, its Android host here; see README.
# Options: --urls URL[,URL…] --refreshUrl URL --refreshToken T --tts JSON --speed X --volume X
#          --mic in.wav --out out.wav --verbose true
set -euo pipefail
cd "$(dirname "$0")"
props=()
while [ $# -ge 2 ]; do
  props+=("-Dapp.${1#--}=$2")
  shift 2
done
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test >&2
exec java -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar:$(cat target/test-cp.txt)" \
  -Drobolectric.usePreinstrumentedJars=false "${props[@]}" org.junit.runner.JUnitCore com.telderio.meetai.AppLauncher
