<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - Settings</title></head>
<body>
<p><a href="${pageContext.request.contextPath}/">Home</a> | <a href="${pageContext.request.contextPath}/certs/">CADs</a> | <a href="${pageContext.request.contextPath}/logout/">Log out</a></p>
<h1>Settings</h1>
<form method="post" action="${pageContext.request.contextPath}/settings/">
    <label>Queue size per CAD <input type="text" name="queue_size" value="<c:out value="${queue_size}"/>"></label><br>
    <label>Minimum days before certificate expiry <input type="text" name="minimum_days_exparied" value="<c:out value="${minimum_days_exparied}"/>"></label><br>
    <button type="submit">Save</button>
</form>
<p><small>CAH ${version}, ${releaseDate}</small></p>
</body>
</html>
