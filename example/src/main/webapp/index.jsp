<%@ page contentType="text/html; charset=UTF-8" import="ro.dalviro.utils.reportengine.db.PagedReportEngine" %>
<!DOCTYPE html>
<html>
<head>
<title>Employees (JDBC report)</title>
<link rel="stylesheet" href="reportEngine/reportEngine.css">
<script src="reportEngine/reportEngine.js"></script>
</head>
<body>
<p><b>Employees</b> (JDBC report) | <a href="data.jsp">Employees (data report)</a></p>
<%= PagedReportEngine.makeReport(request, "employees.xml") %>
</body>
</html>
