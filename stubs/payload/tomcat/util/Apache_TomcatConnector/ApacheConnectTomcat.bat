@rem Stand-in connector batch file of the new servlet engine (stubs/payload).
copy __INFOHOME__\conf\mod_jk.conf conf
