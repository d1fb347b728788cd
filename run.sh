#!/usr/bin/env bash
# Builds the MIDlet jar and starts MoveIt in the MicroEmulator window, with the handset, the sound
# config and the score server stand-in from stubs/. The score server stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
port=${SCORE_PORT:-8086}
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf \
  java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/emulator.cp):stubs" \
  org.microemu.app.Main --device device/moveit.xml --quit --appclasspath target/moveit.jar MainMidlet
