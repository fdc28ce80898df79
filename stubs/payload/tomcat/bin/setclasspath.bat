@rem Stand-in setclasspath.bat of the new servlet engine (stubs/payload).
set JRE_HOME=__INFOHOME__\tools\jre
