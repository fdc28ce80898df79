#!/bin/sh
# Stand-in server script of the infohome (stubs/installation).
java -classpath "lib/a.jar:lib/b.jar" Main
java -classpath lib/a.jar Other
