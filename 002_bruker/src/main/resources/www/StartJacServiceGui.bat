@echo off
rem Starts the JAC Service GUI from ServiceGui.jar in the folder of this script.
cd /d "%~dp0"
java -jar ServiceGui.jar %*
