#!/bin/sh
# Stand-in setclasspath.sh of the new servlet engine (stubs/payload).
XXJRE_HOME
XXCLASSPATH
export JRE_HOME CLASSPATH
