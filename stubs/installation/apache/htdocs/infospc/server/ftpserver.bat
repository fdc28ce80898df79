@rem Stand-in ftp server batch file of the infohome (stubs/installation).
java -cp ..\packages\ftp.jar FtpServer 2122 start
