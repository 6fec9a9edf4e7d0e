<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - 403</title></head>
<body><h1>403</h1><p>Access denied.</p><p><a href="${pageContext.request.contextPath}/">Home</a></p></body>
</html>
