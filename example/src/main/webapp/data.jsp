<%@ page contentType="text/html; charset=UTF-8" import="ro.dalviro.utils.reportengine.generic.ReportEngineOperator" %>
<!DOCTYPE html>
<html>
<head>
<title>Employees (data report)</title>
<link rel="stylesheet" href="reportEngine/reportEngine.css">
<script src="reportEngine/reportEngine.js"></script>
</head>
<body>
<p><a href="index.jsp">Employees (JDBC report)</a> | <b>Employees</b> (data report)</p>
<%= ReportEngineOperator.getInstance(request, "staff.xml").drawReport(request) %>
</body>
</html>
