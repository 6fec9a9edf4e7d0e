<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAH - Users</title></head>
<body>
<p><a href="${pageContext.request.contextPath}/logout/">Log out</a></p>
<h1>Users</h1>
<p id="result"></p>
<table id="users" border="1"></table>
<h2>Add</h2>
<form data-method="PUT">
    <label>Login <input name="login"></label> <label>Name <input name="name"></label>
    <label>Surname <input name="surname"></label> <label>E-mail <input name="email"></label>
    <label>Password <input name="password" type="password"></label> <label>Role <select name="role_id"></select></label>
    <button type="submit">Add</button>
</form>
<h2>Change</h2>
<p>A password of <code>******</code> keeps the current one.</p>
<form data-method="POST">
    <label>Login <input name="originalLogin"></label> <label>New login <input name="newLogin"></label>
    <label>Name <input name="name"></label> <label>Surname <input name="surname"></label> <label>E-mail <input name="email"></label>
    <label>Password <input name="password" type="password" value="******"></label> <label>Role <select name="role_id"></select></label>
    <button type="submit">Change</button>
</form>
<h2>Delete</h2>
<form data-method="DELETE">
    <label>Login <input name="login"></label>
    <button type="submit">Delete</button>
</form>
<p><small>CAH ${version}, ${releaseDate}</small></p>
<script>
var api = '${pageContext.request.contextPath}/api/users';
function list() {
    fetch(api).then(function (r) { return r.json(); }).then(function (users) {
        var table = document.getElementById('users');
        table.innerHTML = '<tr><th>Login</th><th>Name</th><th>Surname</th><th>E-mail</th><th>Role</th></tr>';
        users.forEach(function (u) {
            var row = table.insertRow();
            [u.login, u.name, u.surname, u.email, u.role ? u.role.name : ''].forEach(function (v) { row.insertCell().textContent = v; });
        });
    });
}
fetch(api + '/roles').then(function (r) { return r.json(); }).then(function (roles) {
    document.querySelectorAll('select[name=role_id]').forEach(function (select) {
        roles.forEach(function (role) { select.add(new Option(role.name, role.id)); });
    });
});
document.querySelectorAll('form[data-method]').forEach(function (form) {
    form.onsubmit = function () {
        fetch(api, {method: form.dataset.method, body: new URLSearchParams(new FormData(form))}).then(function (r) {
            return r.text().then(function (text) {
                if (r.ok && /"redirect": *true/.test(text)) return location.assign('${pageContext.request.contextPath}/login/');
                document.getElementById('result').textContent = (r.ok ? 'Done' : 'Refused') + ' (' + r.status + ') ' + text;
                list();
            });
        });
        return false;
    };
});
list();
</script>
</body>
</html>
