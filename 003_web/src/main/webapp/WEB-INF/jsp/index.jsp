<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH</title></head>
<body>
<p><a href="${pageContext.request.contextPath}/certs/">CADs</a> | <a href="${pageContext.request.contextPath}/settings/">Settings</a> | <a href="${pageContext.request.contextPath}/logout/">Log out</a></p>
<h1>CAH</h1>
<ul>
    <li><a href="${pageContext.request.contextPath}/api/requests">Issue history</a></li>
    <li><a href="${pageContext.request.contextPath}/api/sam_sn">SAM keys</a></li>
    <li><a href="${pageContext.request.contextPath}/api/cad_status">CAD status</a></li>
</ul>
<h2>Load SAM keys</h2>
<p>CSV rows: SN;CRYPTOGRAM_HEX;...;KCV_ZMK (the KCV of a CAD).</p>
<form method="post" action="${pageContext.request.contextPath}/api/sam" enctype="multipart/form-data">
    <input type="file" name="samFile"> <button type="submit">Load</button>
</form>
<h2>Switch a SAM key on or off</h2>
<form method="post" action="${pageContext.request.contextPath}/api/sam/change_status">
    <label>SAM SN <input type="text" name="samSN"></label> <button type="submit">Change status</button>
</form>
<p><small>CAH ${version}, ${releaseDate}</small></p>
</body>
</html>
