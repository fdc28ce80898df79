<%-- Stand-in page of the infohome (stubs/installation). --%>
index orig
