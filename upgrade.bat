@echo off
rem upgrade.bat <upgrade folder> <main program's process id>
java -jar upgrade.jar %1 %2 > upgrade.log 2>&1
