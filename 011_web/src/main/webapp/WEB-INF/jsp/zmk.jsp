<%@ include file="header.jspf" %>
<h1>Zone master keys</h1>
<form data-url="/api/zmk" data-method="GET" data-table="zmks" data-auto>
  <input name="kcv" placeholder="KCV" size="6">
  <select name="status"><option value="">any status</option><option>LOADED</option><option>COMPROMISED</option><option>EXPIRED</option><option>CANCELLED</option></select>
  <input name="page" value="1" size="3">
  <button>Show</button>
</form>
<table id="zmks" border="1"></table>
<form method="get" action="${ctx}/api/zmk/export/">
  <input type="hidden" name="columns" value="id,kcv,status,createTime,expire_time,lmk">
  <button>Export to Excel</button>
</form>
<h2>Add ZMK</h2>
<form data-url="/api/zmk" data-method="PUT">
  <input name="id" placeholder="Id" size="6">
  <input name="cryptogramm" placeholder="Cryptogram (hex, under LMK)" size="40">
  <input name="kcv" placeholder="KCV" size="6">
  <input name="hostId" placeholder="Host id" size="4">
  <input name="generationTime" type="hidden">
  <input type="hidden" name="lmkKeyFormat" value="VARIANT">
  <button onclick="this.form.generationTime.value = Date.now()">Add</button>
</form>
<h2>Change status</h2>
<form data-url="/api/zmk">
  <input name="id" placeholder="ZMK id" size="6">
  <select name="status"><option>COMPROMISED</option><option>EXPIRED</option><option>CANCELLED</option></select>
  <button>Change</button>
</form>
<h2>Status history</h2>
<form data-url="/api/zmk/history" data-method="GET" data-table="history">
  <input name="id" placeholder="ZMK id" size="6"><button>Show</button>
</form>
<table id="history" border="1"></table>
<form method="get" onsubmit="this.action = '${ctx}/api/zmk/' + this.elements.id.value + '/history/export'">
  <input name="id" placeholder="ZMK id" size="6"><button>Export history</button>
</form>
<%@ include file="footer.jspf" %>
