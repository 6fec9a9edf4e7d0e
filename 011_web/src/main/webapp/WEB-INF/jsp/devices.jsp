<%@ include file="header.jspf" %>
<h1>Devices</h1>
<form data-url="/api/devices" data-method="GET" data-table="devices" data-auto>
  <input name="serialNumber" placeholder="Serial number">
  <select name="deviceStatus"><option value="">any status</option><option>NEW</option><option>READY</option><option>DELETED</option></select>
  <input name="timeAddedFrom" placeholder="added from dd.MM.yyyy">
  <input name="timeAddedTo" placeholder="added to dd.MM.yyyy">
  <input name="vendor" placeholder="Vendor">
  <input name="model" placeholder="Model">
  <input name="page" value="1" size="3">
  <button>Show</button>
</form>
<table id="devices" border="1"></table>
<form method="get" action="${ctx}/api/devices/export/">
  <input type="hidden" name="columns" value="sn,status,keys,timeAdded,lastRequest,vendor,model">
  <button>Export to Excel</button>
</form>
<h2>Change status</h2>
<form data-url="/api/devices/updateStatus">
  <input name="id" placeholder="Device id" size="6">
  <select name="status"><option>NEW</option><option>READY</option><option>DELETED</option></select>
  <button>Change</button>
</form>
<h2>Status history</h2>
<form data-url="/api/devices/history" data-method="GET" data-table="history">
  <input name="id" placeholder="Device id" size="6"><button>Show</button>
</form>
<table id="history" border="1"></table>
<form method="get" onsubmit="this.action = '${ctx}/api/devices/' + this.elements.id.value + '/history/export'">
  <input name="id" placeholder="Device id" size="6"><button>Export history</button>
</form>
<h2>Uploads</h2>
<form data-url="/api/devices/upload">Device list (DTS) <input type="file" name="devices"><button>Upload</button></form>
<form data-url="/api/devices/upload/keys">Key layout (UCMS XML) <input type="file" name="deviceKeys"><button>Upload</button></form>
<form data-url="/api/devices/upload/statuses">Key statuses (TWO) <input type="file" name="deviceStatuses"><button>Upload</button></form>
<div data-partial="operation"></div>
<%@ include file="footer.jspf" %>
