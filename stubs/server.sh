#!/usr/bin/env bash
# Stand-in server for running NormeVik here: makes the stand-in TLS files, then starts the
# stand-in server with the plug-in jar (target/normevik-1.0.0.jar) and the server folder
# stubs/run/server. Arguments are passed on to the server, e.g. --floodgate or --port 25566.
# Build first: mvn -f stubs/pom.xml install -DskipTests && mvn package -DskipTests
# Then type lines such as: join Alice op | normevik status | chat Alice hola | stop
set -euo pipefail
cd "$(dirname "$0")/.."
jar=stubs/server/target/standin-server-1.0.0-all.jar
plugin=target/normevik-1.0.0.jar
for file in "$jar" "$plugin"; do
    if [[ ! -f $file ]]; then
        echo "Falta $file: compila con 'mvn -f stubs/pom.xml install -DskipTests' y 'mvn package -DskipTests'." >&2
        exit 1
    fi
done
bash stubs/tls.sh stubs/run/tls
exec java -Djavax.net.ssl.trustStore=stubs/run/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=normevik \
    -jar "$jar" --plugin "$plugin" --dir stubs/run/server "$@"
