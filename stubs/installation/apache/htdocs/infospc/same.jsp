<%-- Stand-in page of the infohome (stubs/installation). --%>
orig
