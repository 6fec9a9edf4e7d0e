<%@ include file="header.jspf" %>
<h1>Hosts</h1>
<form data-url="/api/hosts" data-method="GET" data-table="hosts" data-auto><button>Refresh</button></form>
<table id="hosts" border="1"></table>
<form data-url="/api/hosts" data-method="PUT">
  <input name="id" placeholder="Id" size="4"> <input name="hostName" placeholder="Name">
  <input name="url" placeholder="URL"> <input name="clerk" placeholder="Clerk"> <input name="password" placeholder="Password">
  <button>Add</button>
</form>
<form data-url="/api/hosts">
  <input name="hostId" placeholder="Id" size="4"> <input name="hostName" placeholder="Name">
  <input name="url" placeholder="URL"> <input name="clerk" placeholder="Clerk"> <input name="password" placeholder="Password">
  <button>Update</button>
</form>
<form data-url="/api/hosts" data-method="DELETE"><input name="hostId" placeholder="Id" size="4"><button>Delete</button></form>
<h1>FIIDs</h1>
<form data-url="/api/fiid" data-method="GET" data-table="fiids" data-auto><button>Refresh</button></form>
<table id="fiids" border="1"></table>
<form data-url="/api/fiid" data-method="PUT">
  <input name="name" placeholder="Name"> <input name="hostId" placeholder="Host id" size="4"><button>Add</button>
</form>
<form data-url="/api/fiid">
  <input name="fiidId" placeholder="Id" size="4"> <input name="name" placeholder="Name">
  <input name="hostId" placeholder="Host id" size="4"><button>Update</button>
</form>
<form data-url="/api/fiid" data-method="DELETE"><input name="fiidId" placeholder="Id" size="4"><button>Delete</button></form>
<%@ include file="footer.jspf" %>
