#!/usr/bin/env bash
# Runs DarkerIRC as its users run it: IcedTea-Web's javaws loads the applet from a local web
# server, and ngircd on 127.0.0.1:6667 is its IRC server (unless something listens there already).
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8000}

[ -f target/darkerirc.jar ] || mvn -B -q package -DskipTests

# javaws lets unsigned code open sockets only to the code base's own host and port: sign a copy
# with a throwaway key.
web=target/web
rm -rf "$web" && mkdir -p "$web" && cp src/main/web/* "$web"/
[ -f target/throwaway.jks ] || keytool -genkeypair -keystore target/throwaway.jks \
    -storepass darkerirc -keypass darkerirc -alias darkerirc -dname CN=DarkerIRC \
    -keyalg RSA -validity 30 >/dev/null 2>&1
jarsigner -keystore target/throwaway.jks -storepass darkerirc \
    -signedjar "$web/darkerirc.jar" target/darkerirc.jar darkerirc >/dev/null

pids=""
trap 'kill $pids 2>/dev/null' EXIT
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$web" >target/http.log 2>&1 &
pids="$pids $!"

if ! (exec 3<>/dev/tcp/127.0.0.1/6667) 2>/dev/null; then
    cat > target/ngircd.conf <<CONF
[Global]
    Name = irc.darkerirc.test
    Info = DarkerIRC test server
    Listen = 127.0.0.1
    Ports = 6667
    MotdPhrase = Welcome to the DarkerIRC test server
[Limits]
    MaxNickLength = 20
[Options]
    DNS = no
    Ident = no
    PAM = no
CONF
    ngircd -n -f target/ngircd.conf >target/ngircd.log 2>&1 &
    pids="$pids $!"
fi
sleep 1

javaws -Xnofork -Xtrustall "http://127.0.0.1:$PORT/darkerirc.jnlp"
