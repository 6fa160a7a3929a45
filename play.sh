#!/bin/sh
# Builds the game and starts it in MicroEmulator's window (128x128 screen, file record store),
# with the score server stand-in on this machine; the stand-in stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
port=${SCORE_PORT:-8765}
java -cp target/classes ScoreServer scores.tsv "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT INT TERM
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt)" \
    org.microemu.app.Main --resizableDevice 128 128 --rms file --appclasspath target/classes Popstar
