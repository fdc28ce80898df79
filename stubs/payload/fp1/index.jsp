<%-- Stand-in fix-pack page (stubs/payload). --%>
index fp1
