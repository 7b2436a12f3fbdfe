#!/bin/sh
# Starts the upgrade program in the install folder: upgrade.sh <upgrade folder> <main program's process id>
exec java -jar upgrade.jar "$1" "$2" > upgrade.log 2>&1
