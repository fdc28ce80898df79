<%-- Stand-in fix-pack page (stubs/payload). --%>
fp2
