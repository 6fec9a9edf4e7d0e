<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - Users</title></head>
<body>
<p><a href="${pageContext.request.contextPath}/logout/">Log out</a></p>
<h1>Users</h1>
<p>Users are managed through <code>${pageContext.request.contextPath}/api/users</code>:
GET lists them, PUT adds one (login, name, surname, email, password, role_id),
POST updates one (originalLogin, newLogin, name, surname, email, password, role_id),
DELETE removes one (login).</p>
<ul>
    <li><a href="${pageContext.request.contextPath}/api/users">Users</a></li>
    <li><a href="${pageContext.request.contextPath}/api/users/roles">Roles</a></li>
</ul>
<p><small>CAH ${version}, ${releaseDate}</small></p>
</body>
</html>
