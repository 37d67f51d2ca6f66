#!/usr/bin/env bash
# Starts NFC Tools for Desktop against the stand-ins of stubs/: two readers (an NTAG213 on the
# first, a MIFARE Classic 1k on the second, images in tags/) and the update server.
#   bash start.sh          the update server knows a newer version than the program's
#   bash start.sh 1.0.0    the update server knows the program's own version: no update
#   bash start.sh none     no update server: no answer
set -e
cd "$(dirname "$0")"
NEWEST_VERSION="${1:-9.0.0}"

mvn -B -q -DskipTests test-compile
CLASSPATH="target/classes:target/test-classes:$(cat target/classpath.txt)"

# fresh copies of the blank tag images, when the working folder has none
if [ ! -d tags ]; then
    mkdir tags
    cp stubs/ntag213.bin stubs/classic1k.bin tags/
fi

UPDATE_URL="http://127.0.0.1:9/version"
if [ "$NEWEST_VERSION" != "none" ]; then
    coproc UPDATE_SERVER { exec java -cp "$CLASSPATH" updateserver.UpdateServer "$NEWEST_VERSION"; }
    trap 'kill $UPDATE_SERVER_PID 2>/dev/null' EXIT
    read -r PORT <&"${UPDATE_SERVER[0]}"
    UPDATE_URL="http://127.0.0.1:$PORT/version"
fi

java -Djava.security.properties=stubs/reader.security \
     -Djavax.smartcardio.TerminalFactory.DefaultType=NfcStub \
     -Dnfcstub.tags="tags/ntag213.bin:tags/classic1k.bin" \
     -Dnfctools.update.url="$UPDATE_URL" \
     -cp "$CLASSPATH" com.zendeno.nfctools.NFCTools
