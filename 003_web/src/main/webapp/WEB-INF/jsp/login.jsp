<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - Login</title></head>
<body>
<h1>CAH</h1>
<% if (request.getParameter("error") != null) { %><p>Wrong login or password, or the account is locked.</p><% } %>
<% if (request.getParameter("logout") != null) { %><p>You have been logged out.</p><% } %>
<form method="post" action="${pageContext.request.contextPath}/login/">
    <label>Login <input type="text" name="username" autofocus></label><br>
    <label>Password <input type="password" name="password"></label><br>
    <button type="submit">Log in</button>
</form>
<p><small>CAH ${version}, ${releaseDate}</small></p>
</body>
</html>
