<%@ include file="header.jspf" %>
<h1>Users</h1>
<form data-url="/api/users" data-method="GET" data-table="users" data-auto><button>Refresh</button></form>
<table id="users" border="1"></table>
<form data-url="/api/users" data-method="PUT">
  <input name="login" placeholder="Login"> <input name="name" placeholder="Name"> <input name="surname" placeholder="Surname">
  <input name="email" placeholder="E-mail"> <input name="password" type="password" placeholder="Password">
  <input name="role_id" placeholder="Role id" size="4"><button>Add</button>
</form>
<form data-url="/api/users">
  <input name="originalLogin" placeholder="Login"> <input name="newLogin" placeholder="New login">
  <input name="name" placeholder="Name"> <input name="surname" placeholder="Surname"> <input name="email" placeholder="E-mail">
  <input name="password" value="******"> <input name="role_id" placeholder="Role id" size="4"><button>Update</button>
</form>
<form data-url="/api/users" data-method="DELETE"><input name="login" placeholder="Login"><button>Delete</button></form>
<h1>Roles</h1>
<form data-url="/api/users/roles" data-method="GET" data-table="roles" data-auto><button>Refresh</button></form>
<table id="roles" border="1"></table>
<form data-url="/api/users/privileges/default" data-method="GET"><button>Privileges</button></form>
<form data-url="/api/users/roles" data-method="PUT">
  <input name="label" placeholder="Name"> <input name="privileges" placeholder="canLoadTMK,canViewKeys,..." size="50"><button>Add</button>
</form>
<form data-url="/api/users/roles">
  <input name="id" placeholder="Id" size="4"> <input name="label" placeholder="Name">
  <input name="privileges" placeholder="canLoadTMK,canViewKeys,..." size="50"><button>Update</button>
</form>
<form data-url="/api/users/roles" data-method="DELETE"><input name="id" placeholder="Id" size="4"><button>Delete</button></form>
<%@ include file="footer.jspf" %>
