<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - Change password</title></head>
<body>
<h1>Change password for <c:out value="${usernamepasswordchange}"/></h1>
<p>The password must have at least 8 characters, with a letter, a digit and a punctuation mark or symbol,
and must not have been used in the last 12 months.</p>
<p id="result"></p>
<form id="change" method="post" action="${pageContext.request.contextPath}/changePasswordSave">
    <input type="hidden" name="usernamepasswordchange" value="<c:out value="${usernamepasswordchange}"/>">
    <label>Old password <input type="password" name="oldPassword"></label><br>
    <label>New password <input type="password" name="newPassword"></label><br>
    <button type="submit">Change</button>
</form>
<p><a href="${pageContext.request.contextPath}/login/">Log in</a></p>
<p><small>CAH ${version}, ${releaseDate}</small></p>
<script>
var form = document.getElementById('change');
form.onsubmit = function () {
    fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))}).then(function (r) {
        if (r.ok) {
            location.href = '${pageContext.request.contextPath}/login/';
        } else {
            r.json().then(function (answer) { document.getElementById('result').textContent = answer.message; });
        }
    });
    return false;
};
</script>
</body>
</html>
