#!/usr/bin/env bash
# Stand-in for the real mail server: GreenMail (com.icegreen:greenmail-standalone), in the foreground on
# 127.0.0.1, SMTP on 3025 and POP3 on 3110, any login accepted. Run from the project's root.
set -e
v=2.1.13
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$v -DoutputDirectory=target
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled \
    -Dgreenmail.hostname=127.0.0.1 -jar target/greenmail-standalone-$v.jar
