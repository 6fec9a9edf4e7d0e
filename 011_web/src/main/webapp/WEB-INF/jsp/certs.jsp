<%@ include file="header.jspf" %>
<h1>Certificates</h1>
<form data-url="/api/certs" data-method="GET"><button>Show tree</button></form>
<form data-url="/api/certs/csr" data-method="GET"><button>Show requests (CSR)</button></form>
<h2>Import</h2>
<form data-url="/api/certs" data-method="PUT">
  <textarea name="certificate" rows="6" cols="70" placeholder="Certificate (PEM)"></textarea><button>Import certificate</button>
</form>
<form data-url="/api/certs/crl" data-method="PUT">
  <textarea name="crl" rows="6" cols="70" placeholder="CRL (PEM)"></textarea><button>Import CRL</button>
</form>
<h2>KDH key</h2>
<form data-url="/api/certs/doKDHRequest"><button>Generate request (CSR)</button></form>
<form data-url="/api/certs/doRegenRSA"><button>Regenerate RSA key pair</button></form>
<h2>Export and delete</h2>
<form onsubmit="this.setAttribute('data-url', '/api/certs/' + this.what.value + '/' + this.certId.value)" data-url="/api/certs/exportCertificate/0">
  <select name="what"><option>exportCertificate</option><option>exportCrl</option><option>exportCsr</option></select>
  <input name="certId" placeholder="Id" size="4"><button>Export</button>
</form>
<form data-method="DELETE" onsubmit="this.setAttribute('data-url', '/api/certs/' + this.what.value + '/' + this.certId.value)" data-url="/api/certs/deleteCertificate/0">
  <select name="what"><option>deleteCertificate</option><option>deleteCsr</option></select>
  <input name="certId" placeholder="Id" size="4"><button>Delete</button>
</form>
<%@ include file="footer.jspf" %>
