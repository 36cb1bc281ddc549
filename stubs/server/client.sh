#!/bin/sh
# Starts the client against the stand-in server of stubs/server (start the server first; see README).
# The client reads its server address from the DEST_ADDRESS preference: this writes it into a preference
# store of its own under target/standin/<profile>, which is also the client's home (logs, lock files),
# and the client trusts the stand-in's self-signed certificate.
# Usage: stubs/server/client.sh [port] [profile] [meeting link]   (default 4141 and "client"; a second profile runs a
# second client; what follows the profile goes to the program, as a browser hands it a clicked meeting link)
set -e
[ -n "${DISPLAY:-}" ] || exec xvfb-run -a -s "-screen 0 1280x720x24" "$0" "$@"
cd "$(dirname "$0")/../.."
PORT=${1:-4141}
HOME_DIR="$PWD/target/standin/${2:-client}"
if [ $# -gt 2 ]; then shift 2; else set --; fi
KEYS=target/standin/keystore.p12
[ -f "$KEYS" ] || { echo "No $KEYS yet: start the stand-in server first." >&2; exit 1; }
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/standin/classpath.txt
printf '%s\n' 'var node = java.util.prefs.Preferences.userRoot().node("com.solnetro.conference.Application");' \
    "node.put(\"DEST_ADDRESS\", \"127.0.0.1:$PORT\");" 'node.flush();' '/exit' \
    | jshell -q -R-Djava.util.prefs.userRoot="$HOME_DIR" - >/dev/null 2>&1
exec java -Duser.home="$HOME_DIR" -Djava.util.prefs.userRoot="$HOME_DIR" -Djavax.net.ssl.trustStore="$KEYS" \
    -Djavax.net.ssl.trustStorePassword=changit -Duser.timezone=UTC \
    -cp "target/classes:$(cat target/standin/classpath.txt)" com.solnetro.conference.Launcher "$@"
