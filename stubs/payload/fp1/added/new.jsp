<%-- Stand-in fix-pack page (stubs/payload). --%>
added fp1
