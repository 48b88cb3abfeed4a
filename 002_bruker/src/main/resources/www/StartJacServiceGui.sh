#!/bin/sh
# Starts the JAC Service GUI from ServiceGui.jar in the folder of this script.
cd "$(dirname "$0")" && exec java -jar ServiceGui.jar "$@"
