<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>KDH - Login</title></head>
<body>
<h1>KDH</h1>
<c:if test="${param.error != null}"><p>Wrong login or password.</p></c:if>
<c:if test="${param.logout != null}"><p>You are logged out.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/login/">
  <label>Login <input name="username" autofocus></label>
  <label>Password <input name="password" type="password"></label>
  <button>Log in</button>
</form>
<footer>KDH ${version}, ${releaseDate}</footer>
</body>
</html>
