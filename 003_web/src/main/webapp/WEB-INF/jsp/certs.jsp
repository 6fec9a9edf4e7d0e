<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - CADs</title></head>
<body>
<p><a href="${pageContext.request.contextPath}/">Home</a> | <a href="${pageContext.request.contextPath}/settings/">Settings</a> | <a href="${pageContext.request.contextPath}/logout/">Log out</a></p>
<h1>CADs</h1>
<table border="1">
    <tr><th>Id</th><th>IP</th><th>Port</th><th>Status</th><th>Default</th><th>KCV ZMK</th><th>Last error</th><th></th></tr>
    <c:forEach items="${cads}" var="cad">
    <tr>
        <td><c:out value="${cad.id}"/></td>
        <td><c:out value="${cad.ip}"/></td>
        <td><c:out value="${cad.port}"/></td>
        <td><c:out value="${cad.status}"/></td>
        <td><c:out value="${cad.defaultCad}"/></td>
        <td><c:out value="${cad.kcvZMK}"/></td>
        <td><c:out value="${cad.lastErrorMessage}"/></td>
        <td>
            <form method="post" action="${pageContext.request.contextPath}/certs/buildTree"><input type="hidden" name="id" value="${cad.id}"><button type="submit">Certificates</button></form>
            <form method="post" action="${pageContext.request.contextPath}/certs/deleteCad"><input type="hidden" name="idCad" value="${cad.id}"><button type="submit">Delete</button></form>
        </td>
    </tr>
    </c:forEach>
</table>
<h2>Add or change a CAD</h2>
<p>Leave the id empty to add a CAD. The certificates are read from the CAD unless "without certificates" is set.</p>
<form method="post" action="${pageContext.request.contextPath}/certs/create" id="cadForm">
    <label>Id <input type="text" name="id"></label><br>
    <label>IP <input type="text" name="ip"></label><br>
    <label>Port <input type="text" name="port"></label><br>
    <label>Status <select name="status"><option>ACTIVE</option><option>SWITCH_OFF</option><option>NO_CONNECTION</option><option>NOT_READY</option></select></label><br>
    <label><input type="checkbox" name="defaultCad" value="true"> Default CAD</label><br>
    <label><input type="checkbox" name="withoutcerts" value="true"> Without certificates</label><br>
    <button type="submit">Add</button>
    <button type="submit" formaction="${pageContext.request.contextPath}/certs/update">Change</button>
</form>
<h2>Certificate</h2>
<form method="post" action="${pageContext.request.contextPath}/certs/certificateInfo">
    <label>Id <input type="text" name="idCert"></label>
    <label>Type <select name="typeCert"><option>X509_ROOT</option><option>X509_RKL</option><option>X509_SSL</option><option>ISL_ROOT</option><option>ISL_CAD</option></select></label>
    <button type="submit">Show</button>
</form>
<p><small>CAH ${version}, ${releaseDate}</small></p>
</body>
</html>
