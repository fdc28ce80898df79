@rem Stand-in service.bat of the new servlet engine (stubs/payload).
set PR_CLASSPATH=__INFOHOME__\packages;__INFOHOME__\packages\taglibs-i18n.jar
