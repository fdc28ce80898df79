#!/bin/sh
# Stand-in for the Windows command interpreter (stubs/windows). The installer writes batch files
# (service.bat, newShortcut.bat) into its working folder and runs them by name; found on PATH under
# those names, this script appends the batch's lines to cmd.log in that folder instead of running them.
name=$(basename "$0")
{ echo "== $name"; tr -d '\r' < "$name"; echo; } >> cmd.log
