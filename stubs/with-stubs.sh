#!/usr/bin/env bash
# Runs COMMAND... against the stand-in for DBpedia's and Wikidata's services (StubServer.java).
# Builds it, makes its keystore and hosts file under stubs/target, starts it on 127.0.0.1 ports 80
# and 443 (so it needs root), runs COMMAND with JVM settings that send dbpedia.org,
# query.wikidata.org and www.wikidata.org to it, stops it on exit and exits with COMMAND's status.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
target=$stubs/target
password=stubpass
# built before the settings below are in force, so that Maven still reaches its registry
mvn -B -q -f "$stubs/pom.xml" package
[ -f "$target/stub.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=dbpedia.org -ext SAN=dns:dbpedia.org,dns:query.wikidata.org,dns:www.wikidata.org \
    -storetype PKCS12 -keystore "$target/stub.p12" -storepass "$password" -keypass "$password"
echo "127.0.0.1 dbpedia.org query.wikidata.org www.wikidata.org" > "$target/hosts"
java -cp "$target/classes:$target/lib/*" com.fenrerix.stubs.StubServer "$stubs" "$target/stub.p12" "$password" &
pid=$!
trap 'kill "$pid" 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
for _ in $(seq 150); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    kill -0 "$pid" 2>/dev/null || { echo "stand-in failed to start" >&2; exit 1; }
    sleep 0.2
done
export JAVA_TOOL_OPTIONS="-Djdk.net.hosts.file=$target/hosts -Djavax.net.ssl.trustStore=$target/stub.p12 -Djavax.net.ssl.trustStorePassword=$password"
"$@"
