<%@ include file="header.jspf" %>
<h1>Terminal master keys</h1>
<form data-url="/api/tmk" data-method="GET" data-table="tmks" data-auto>
  <input name="keyId" placeholder="Key id">
  <input name="sn" placeholder="Serial number">
  <input name="tid" placeholder="TID">
  <input name="kcv" placeholder="KCV" size="6">
  <input name="type" placeholder="Type">
  <select name="status"><option value="">any status</option><option>READY</option><option>LOADED_IN_POS</option><option>COMPROMISED</option><option>EXPIRED</option><option>LOADED_IN_TWO</option><option>CANCELLED</option></select>
  <select name="twoStatus"><option value="">any TWO status</option><option>READY</option><option>LOADED</option><option>LOAD_ERROR</option></select>
  <input name="page" value="1" size="3">
  <button>Show</button>
</form>
<table id="tmks" border="1"></table>
<form data-url="/api/tmk/types" data-method="GET"><button>Key types</button></form>
<form method="get" action="${ctx}/api/tmk/export/">
  <input type="hidden" name="columns" value="id,sn,tid,kcv,type,index,status,two_status,createTime,expire_time,zmk">
  <button>Export to Excel</button>
</form>
<h2>Change status</h2>
<form data-url="/api/tmk">
  <input name="id" placeholder="TMK id" size="6">
  <select name="status"><option>READY</option><option>COMPROMISED</option><option>EXPIRED</option><option>CANCELLED</option></select>
  <button>Change</button>
</form>
<h2>Status history</h2>
<form data-url="/api/tmk/history" data-method="GET" data-table="history">
  <input name="id" placeholder="TMK id" size="6"><button>Show</button>
</form>
<table id="history" border="1"></table>
<form method="get" onsubmit="this.action = '${ctx}/api/tmk/' + this.elements.id.value + '/history/export'">
  <input name="id" placeholder="TMK id" size="6"><button>Export history</button>
</form>
<h2>Upload</h2>
<form data-url="/api/tmk/upload">TMK file (XML) <input type="file" name="tmks"><button>Upload</button></form>
<div data-partial="operation"></div>
<%@ include file="footer.jspf" %>
