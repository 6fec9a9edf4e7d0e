<%@ include file="header.jspf" %>
<h1>KDH</h1>
<h2>Requests</h2>
<form data-url="/statistics/requests/" data-method="GET"><button>Refresh</button></form>
<h2>State</h2>
<form data-url="/statistics/ked_state/" data-method="GET"><button>KED state</button></form>
<form data-url="/statistics/cad_state/" data-method="GET"><button>CAD state</button></form>
<h2>Last requests</h2>
<form data-url="/statistics/log/" data-method="GET" data-table="log" data-auto><button>Refresh</button></form>
<table id="log" border="1"></table>
<h2>Load</h2>
<form data-url="/statistics/rps/" data-method="GET" data-table="rps"><button>Requests per second</button></form>
<table id="rps" border="1"></table>
<form data-url="/statistics/connections/" data-method="GET" data-table="connections"><button>Connections</button></form>
<table id="connections" border="1"></table>
<%@ include file="footer.jspf" %>
