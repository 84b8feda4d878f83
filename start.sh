#!/usr/bin/env bash
# Starts the app under Robolectric: the stand-in backend server, the Application from the manifest,
# the launcher activity with the game's config, which starts the stand-in game activity with it; then
# each call `module func 'json'` goes to AllinSDK.invoke, and the callbacks, the activity on top and
# any dialog, toast or notification are printed.
#   bash start.sh [--config game_config.json] module func '{json}' [module func '{json}' ...]
set -euo pipefail
here=$PWD
cd "$(dirname "$0")"
config=stubs/game_config.json
if [ "${1:-}" = --config ]; then
    config=$2
    shift 2
fi
config=$(realpath "$config")
mvn -B -q install -DskipTests >&2
calls=$(mktemp)
trap 'rm -f "$calls"' EXIT
for arg in "$@"; do
    printf '%s\n' "$arg" >> "$calls"
done
cd app
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=../src/test/resources/backend-hosts \
    -Djavax.net.ssl.trustStore=target/backend/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 -Dallin.backend.keystore=target/backend/server.p12 \
    -Dstart.config="$config" \
    -Dstart.calls="$calls" -Dstart.dir="$here" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/aar/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.ralsatra.pao.game.GameStart
